/*
 * Reads an event-script tree from a binary stream and then runs it one frame at a time against the
 * shared stage. readNode reads a tag byte, creates a node of that type and fills its generic int,
 * text and target slots in the layout for that tag. It reads nested nodes recursively and links
 * each to its parent. Each frame the owner calls update with the current key code on the root.
 * Container nodes drive their children through updateChildren or runBranch, and leaf nodes act on
 * the map, party, dialogs or saved state. A node reports completion through isFinished, and nodes
 * such as 24 and 28 end an ancestor early by setting its finished flag.
 */
package unnamed;

import game.GameMIDlet;
import game.GameScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ScriptNode
{
    /**
     * Tag read from the stream. It selects both the field layout readNode reads and the branch
     * update runs. Only the constructor sets it, and readNode never produces -1.
     */
    private int type = -1;
    /**
     * Slot whose object type depends on the node type: a ScrollDialog for 1, the chosen branch
     * array for 2, a Hero or AnimatedSprite for movement and animation nodes, an int[] of goods
     * for 40, and a title String for 62. Casts in update rely on these pairings.
     */
    private Object target = null;
    /**
     * value, extra, count, param, id, index, kind and mode are general int slots whose meaning
     * changes per type. For type 5, for example, value is tiles, index is speed and extra is the
     * derived frame count. Several types overwrite them while running.
     */
    private int value;
    private int extra;
    private int count;
    private int param;
    private int id;
    private int index;
    private int kind;
    private int mode;
    /**
     * Phase counter within update, starting at 0. Step-0 branches do one-time setup, and reset()
     * returns it to 0 so that setup runs again.
     */
    private int step;
    private ScriptNode[] children;
    /**
     * Position of the child that updateChildren or the type 2 branch is currently running.
     */
    private int childIndex;
    private String text;
    private String label;
    /**
     * 2 means still running and 1 means done. isFinished tests only for 1, and reset() restores 2.
     */
    private int finished;
    /**
     * Enclosing node set by readNode, null for the root. getRoot and findAncestor walk this chain
     * so that end and break nodes can stop outer nodes.
     */
    private ScriptNode parent;
    /**
     * Stage shared by every node. readNode does not set it, yet update dereferences it for many
     * types, so it must be assigned before any script runs.
     */
    public static  StageScreen stage;
    /**
     * Menu labels for type 70. update compares the selected text against these exact strings, so a
     * label must stay equal to the literal it is matched with.
     */
    private static String[] saveOptions;
    /**
     * Menu labels for the type 40 shop. Buy and sell are chosen by comparing the selected text
     * with these same literals.
     */
    private static String[] tradeOptions;
    
    static {
	ScriptNode.stage = null;
	ScriptNode.saveOptions = new String[] { "存档", "返回" };
	ScriptNode.tradeOptions = new String[] { "购买", "卖出", "离开" };
    }
    
    /**
     * Nodes are created only by readNode and buildMoves. Every slot except type starts at zero or
     * null, and finished starts at 2, so a new node counts as running.
     */
    private ScriptNode(final int type) {
	this.value = 0;
	this.extra = 0;
	this.count = 0;
	this.param = 0;
	this.id = 0;
	this.index = 0;
	this.kind = 0;
	this.mode = 0;
	this.step = 0;
	this.children = null;
	this.childIndex = 0;
	this.text = null;
	this.label = null;
	this.finished = 2;
	this.parent = null;
	this.type = type;
    }
    
    /**
     * Builds one node and, recursively, its subtree from the stream. It returns null when the
     * stream is null, when the tag is unknown or when a read throws. A child that fails to read
     * therefore leaves a null entry in its parent's array, and update skips such entries. The
     * parent argument becomes the node's parent link.
     */
    public static ScriptNode readNode(final DataInputStream dataInputStream, final ScriptNode parent) {
	ScriptNode readNode = null;
	if (dataInputStream == null) {
	    return null;
	}
	try {
	    // Each case must consume exactly the bytes its tag owns, in order, or every later node in
	    // the stream is read from the wrong offset.
	    switch (dataInputStream.readByte()) {
		case 1: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(1))).text = dataInputStream.readUTF();
		    // Character id, read unsigned so values 128 to 255 stay positive. update looks the
		    // speaker up by this id.
		    node.index = GameUtils.toUnsignedInt(dataInputStream.readByte());
		    // Bit 0 flags that a name label follows and bit 1 that a portrait kind follows. With
		    // id 3 both are read. The remaining bits go to the dialog as its style.
		    node.id = dataInputStream.readByte();
		    if ((node.id & 0x1) != 0x0) {
			node.label = dataInputStream.readUTF();
		    }
		    if ((node.id & 0x2) != 0x0) {
			node.kind = dataInputStream.readByte();
		    }
		    break;
		}
		case 2: {
		    final ScriptNode node = readNode = new ScriptNode(2);
		    node.text = dataInputStream.readUTF();
		    // Signed byte, so a count above 127 reads as negative and the node gets no children
		    // although their bytes remain in the stream.
		    final byte childCount = dataInputStream.readByte();
		    ScriptNode[] children = null;
		    // Each child is an option node: its text is a menu entry and its own children form the
		    // branch run when that option is chosen.
		    if (childCount > 0) {
			children = new ScriptNode[childCount];
			for (int i = 0; i < childCount; ++i) {
			    children[i] = readNode(dataInputStream, node);
			}
		    }
		    node.children = children;
		    break;
		}
		case 3: {
		    (readNode = new ScriptNode(3)).text = dataInputStream.readUTF();
		    final short childCount;
		    if ((childCount = dataInputStream.readShort()) > 0) {
			readNode.children = new ScriptNode[childCount];
			for (int j = 0; j < childCount; ++j) {
			    readNode.children[j] = readNode(dataInputStream, readNode);
			}
		    }
		    break;
		}
		case 4: {
		    readNode = new ScriptNode(4);
		    // readNodeArray reads a short count and returns null for zero or less, which the
		    // container update paths treat as already complete.
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		case 5: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(5))).id = dataInputStream.readShort();
		    node.kind = dataInputStream.readByte();
		    node.value = dataInputStream.readShort();
		    node.mode = dataInputStream.readByte();
		    node.index = dataInputStream.readShort();
		    break;
		}
		case 6: {
		    final byte kind = dataInputStream.readByte();
		    final byte mode = dataInputStream.readByte();
		    (readNode = new ScriptNode(6)).kind = kind;
		    readNode.mode = mode;
		    break;
		}
		case 7: {
		    (readNode = new ScriptNode(7)).kind = dataInputStream.readByte();
		    // The high nibble of kind selects the camera motion. Only motion 2 carries an extra
		    // speed byte, stored in id.
		    if ((readNode.kind >> 4 & 0xF) == 0x2) {
			readNode.id = dataInputStream.readByte();
		    }
		    // The low nibble selects the destination. Form 1 gives tile coordinates in value and
		    // extra, and form 2 gives a character id in index and a follow flag in mode.
		    switch (readNode.kind & 0xF) {
			case 1: {
			    readNode.value = dataInputStream.readShort();
			    readNode.extra = dataInputStream.readShort();
			    break;
			}
			case 2: {
			    readNode.index = dataInputStream.readShort();
			    readNode.mode = dataInputStream.readByte();
			    break;
			}
		    }
		    break;
		}
		case 8: {
		    final byte kind = dataInputStream.readByte();
		    (readNode = new ScriptNode(8)).kind = kind;
		    break;
		}
		case 9: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(9))).value = dataInputStream.readShort();
		    node.extra = dataInputStream.readByte();
		    // extra 0 means explicit tile coordinates follow in count and param. Otherwise a
		    // marker object id follows and is read unsigned.
		    if (node.extra == 0) {
			node.count = dataInputStream.readShort();
			node.param = dataInputStream.readShort();
			break;
		    }
		    node.id = GameUtils.byteToUnsignedShort(dataInputStream.readByte());
		    break;
		}
		case 10: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(10))).id = dataInputStream.readShort();
		    node.index = dataInputStream.readShort();
		    node.kind = dataInputStream.readByte();
		    node.param = dataInputStream.readShort();
		    // Boolean flags stored as ints: value 1 mirrors the animation, and extra 1 skips
		    // restoring the idle action afterwards.
		    node.value = (dataInputStream.readBoolean() ? 1 : 0);
		    node.extra = (dataInputStream.readBoolean() ? 1 : 0);
		    final short childCount;
		    if ((childCount = dataInputStream.readShort()) > 0) {
			node.children = new ScriptNode[childCount];
			for (int k = 0; k < childCount; ++k) {
			    node.children[k] = readNode(dataInputStream, node);
			}
		    }
		    break;
		}
		case 12: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(12))).kind = GameUtils.toUnsignedInt(dataInputStream.readByte());
		    node.mode = dataInputStream.readByte();
		    node.value = dataInputStream.readByte();
		    break;
		}
		case 14: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(14))).id = dataInputStream.readShort();
		    node.kind = dataInputStream.readByte();
		    node.index = dataInputStream.readShort();
		    node.param = dataInputStream.readShort();
		    node.mode = dataInputStream.readByte();
		    node.count = dataInputStream.readByte();
		    // count is the movement mode. Only mode 1 carries a roaming range, in value and extra.
		    if (node.count == 1) {
			node.value = dataInputStream.readShort();
			node.extra = dataInputStream.readShort();
		    }
		    node.text = dataInputStream.readUTF();
		    // A trailing byte is packed into bits 8 and up of kind and is later read back as the
		    // effect marker for the object.
		    node.kind |= dataInputStream.readByte() << 8;
		    break;
		}
		case 15: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(15))).id = dataInputStream.readShort();
		    node.kind = dataInputStream.readByte();
		    node.index = dataInputStream.readShort();
		    node.mode = dataInputStream.readByte();
		    break;
		}
		case 16: {
		    (readNode = new ScriptNode(16)).kind = dataInputStream.readByte();
		    // Condition source. kind 0 reads only the switch number into mode, and kind 1 also
		    // reads an id first. The comparison operator in count and the operand in value follow
		    // in both cases.
		    switch (readNode.kind) {
			case 0: {
			    readNode.mode = GameUtils.toUnsignedInt(dataInputStream.readByte());
			    break;
			}
			case 1: {
			    readNode.id = dataInputStream.readShort();
			    readNode.mode = GameUtils.toUnsignedInt(dataInputStream.readByte());
			    break;
			}
		    }
		    readNode.count = dataInputStream.readByte();
		    readNode.value = dataInputStream.readShort();
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		case 17: {
		    readNode = new ScriptNode(17);
		    final short childCount;
		    // Unlike readNodeArray, a count of zero gives an empty array instead of null. update
		    // treats the two the same.
		    if ((childCount = dataInputStream.readShort()) >= 0) {
			readNode.children = new ScriptNode[childCount];
			for (int l = 0; l < childCount; ++l) {
			    readNode.children[l] = readNode(dataInputStream, readNode);
			}
		    }
		    break;
		}
		case 18: {
		    readNode = new ScriptNode(18);
		    final short childCount;
		    if ((childCount = dataInputStream.readShort()) >= 0) {
			readNode.children = new ScriptNode[childCount];
			for (int n = 0; n < childCount; ++n) {
			    readNode.children[n] = readNode(dataInputStream, readNode);
			}
		    }
		    break;
		}
		case 19: {
		    readNode = new ScriptNode(19);
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		case 20: {
		    readNode = new ScriptNode(20);
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		case 24: {
		    readNode = new ScriptNode(24);
		    break;
		}
		case 25: {
		    readNode = new ScriptNode(25);
		    readNode.kind = dataInputStream.readByte();
		    final int childCount;
		    // Child count read unsigned, so up to 255 children.
		    if ((childCount = GameUtils.toUnsignedInt(dataInputStream.readByte())) > 0) {
			readNode.children = new ScriptNode[childCount];
			for (int n2 = 0; n2 < childCount; ++n2) {
			    readNode.children[n2] = readNode(dataInputStream, readNode);
			}
		    }
		    break;
		}
		case 26: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(26))).text = dataInputStream.readUTF();
		    node.kind = dataInputStream.readByte();
		    break;
		}
		case 27: {
		    readNode = new ScriptNode(27);
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		case 28: {
		    readNode = new ScriptNode(28);
		    break;
		}
		case 31: {
		    (readNode = new ScriptNode(31)).value = dataInputStream.readByte();
		    // param is built from three bytes into bits 8 to 31, leaving bits 0 to 7 zero. update
		    // splits it back into battle arguments and flag bits.
		    readNode.param = 0;
		    readNode.param |= dataInputStream.readByte() << 8;
		    readNode.param |= dataInputStream.readByte() << 16;
		    readNode.param |= dataInputStream.readByte() << 24;
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		case 32: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(32))).id = dataInputStream.readShort();
		    node.index = dataInputStream.readShort();
		    node.value = dataInputStream.readShort();
		    node.kind = dataInputStream.readByte();
		    node.mode = dataInputStream.readByte();
		    break;
		}
		case 34: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(34))).kind = dataInputStream.readByte();
		    node.mode = dataInputStream.readByte();
		    break;
		}
		case 35: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(35))).kind = dataInputStream.readByte();
		    node.mode = dataInputStream.readByte();
		    break;
		}
		case 36: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(36))).id = dataInputStream.readShort();
		    node.kind = dataInputStream.readByte();
		    node.index = dataInputStream.readShort();
		    break;
		}
		case 37: {
		    readNode = new ScriptNode(37);
		    readNode.kind = dataInputStream.readByte();
		    break;
		}
		case 38: {
		    (readNode = new ScriptNode(38)).id = dataInputStream.readShort();
		    readNode.index = dataInputStream.readShort();
		    readNode.kind = dataInputStream.readByte();
		    break;
		}
		case 39: {
		    (readNode = new ScriptNode(39)).text = dataInputStream.readUTF();
		    readNode.kind = dataInputStream.readByte();
		    readNode.mode = dataInputStream.readByte();
		    readNode.index = dataInputStream.readShort();
		    readNode.value = dataInputStream.readShort();
		    readNode.count = dataInputStream.readByte();
		    break;
		}
		case 40: {
		    readNode = new ScriptNode(40);
		    final short targetCount;
		    // The list of goods ids is kept as an int[] in target and handed to the shop screen. A
		    // non-positive count leaves target null, and the buy option then does nothing.
		    if ((targetCount = dataInputStream.readShort()) > 0) {
			final int[] target = new int[targetCount];
			for (int i = 0; i < targetCount; ++i) {
			    target[i] = dataInputStream.readShort();
			}
			readNode.target = target;
			break;
		    }
		    break;
		}
		case 42: {
		    readNode = new ScriptNode(42);
		    readNode.kind = dataInputStream.readBoolean() ? 1 : 0;
		    break;
		}
		case 43: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(43))).id = dataInputStream.readShort();
		    node.index = dataInputStream.readShort();
		    node.children = readNodeArray(dataInputStream, node);
		    break;
		}
		case 44: {
		    readNode = new ScriptNode(44);
		    break;
		}
		case 45: {
		    readNode = new ScriptNode(45);
		    break;
		}
		case 46: {
		    readNode = new ScriptNode(46);
		    break;
		}
		case 47: {
		    readNode = new ScriptNode(47);
		    break;
		}
		case 48: {
		    readNode = new ScriptNode(48);
		    readNode.id = dataInputStream.readShort();
		    readNode.text = dataInputStream.readUTF();
		    readNode.label = dataInputStream.readUTF();
		    break;
		}
		case 49: {
		    (readNode = new ScriptNode(49)).text = dataInputStream.readUTF();
		    readNode.kind = dataInputStream.readByte();
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		case 50: {
		    readNode = new ScriptNode(50);
		    break;
		}
		case 51: {
		    readNode = new ScriptNode(51);
		    break;
		}
		case 52: {
		    readNode = new ScriptNode(52);
		    break;
		}
		case 53: {
		    (readNode = new ScriptNode(53)).id = dataInputStream.readShort();
		    break;
		}
		case 54: {
		    (readNode = new ScriptNode(54)).kind = dataInputStream.readByte();
		    readNode.mode = dataInputStream.readByte();
		    readNode.count = dataInputStream.readByte();
		    readNode.id = dataInputStream.readByte();
		    break;
		}
		case 55: {
		    (readNode = new ScriptNode(55)).kind = dataInputStream.readByte();
		    readNode.mode = dataInputStream.readByte();
		    readNode.value = dataInputStream.readInt();
		    break;
		}
		case 56: {
		    readNode = new ScriptNode(56);
		    break;
		}
		case 57: {
		    (readNode = new ScriptNode(57)).kind = dataInputStream.readByte();
		    readNode.mode = dataInputStream.readByte();
		    readNode.count = dataInputStream.readByte();
		    break;
		}
		case 58: {
		    readNode = new ScriptNode(58);
		    break;
		}
		case 60: {
		    (readNode = new ScriptNode(60)).kind = dataInputStream.readByte();
		    readNode.mode = dataInputStream.readByte();
		    readNode.count = dataInputStream.readByte();
		    break;
		}
		case 62: {
		    (readNode = new ScriptNode(62)).text = dataInputStream.readUTF();
		    readNode.label = dataInputStream.readUTF();
		    readNode.value = dataInputStream.readByte();
		    // An optional dialog title is stored as a String in target, which update casts back.
		    // value selects image or animation, and only the animation form reads a sequence index
		    // and loop count.
		    readNode.target = dataInputStream.readUTF();
		    readNode.param = dataInputStream.readByte();
		    if (readNode.value == 1) {
			readNode.extra = dataInputStream.readByte();
			readNode.count = dataInputStream.readByte();
			break;
		    }
		    break;
		}
		case 63: {
		    (readNode = new ScriptNode(63)).kind = dataInputStream.readByte();
		    readNode.value = (dataInputStream.readBoolean() ? 1 : 0);
		    break;
		}
		case 64: {
		    (readNode = new ScriptNode(64)).kind = dataInputStream.readByte();
		    readNode.mode = dataInputStream.readByte();
		    readNode.count = dataInputStream.readByte();
		    readNode.id = dataInputStream.readByte();
		    readNode.index = dataInputStream.readByte();
		    readNode.value = dataInputStream.readByte();
		    readNode.param = dataInputStream.readByte();
		    break;
		}
		case 65: {
		    (readNode = new ScriptNode(65)).kind = GameUtils.toUnsignedInt(dataInputStream.readByte());
		    readNode.mode = dataInputStream.readByte();
		    break;
		}
		case 66: {
		    readNode = new ScriptNode(66);
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		case 67: {
		    (readNode = new ScriptNode(67)).id = dataInputStream.readShort();
		    break;
		}
		case 68: {
		    readNode = new ScriptNode(68);
		    break;
		}
		case 69: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(69))).id = dataInputStream.readShort();
		    node.index = dataInputStream.readShort();
		    node.value = dataInputStream.readShort();
		    node.param = dataInputStream.readShort();
		    break;
		}
		case 70: {
		    readNode = new ScriptNode(70);
		    break;
		}
		case 71: {
		    (readNode = new ScriptNode(71)).kind = dataInputStream.readByte();
		    break;
		}
		case 72: {
		    (readNode = new ScriptNode(72)).value = dataInputStream.readByte();
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		case 73: {
		    (readNode = new ScriptNode(73)).value = dataInputStream.readShort();
		    readNode.extra = dataInputStream.readByte();
		    readNode.count = dataInputStream.readByte();
		    break;
		}
		case 74: {
		    readNode = new ScriptNode(74);
		    break;
		}
		case 75: {
		    readNode = new ScriptNode(75);
		    break;
		}
		case 76: {
		    readNode = new ScriptNode(76);
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		case 77: {
		    (readNode = new ScriptNode(77)).value = dataInputStream.readByte();
		    readNode.extra = dataInputStream.readShort();
		    readNode.count = dataInputStream.readShort();
		    readNode.param = dataInputStream.readShort();
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		case 78: {
		    final ScriptNode node;
		    (readNode = (node = new ScriptNode(78))).value = dataInputStream.readByte();
		    node.extra = (dataInputStream.readBoolean() ? 1 : 0);
		    node.text = dataInputStream.readUTF();
		    node.label = dataInputStream.readUTF();
		    break;
		}
		case 79: {
		    (readNode = new ScriptNode(79)).value = dataInputStream.readByte();
		    break;
		}
		case 80: {
		    (readNode = new ScriptNode(80)).value = dataInputStream.readByte();
		    break;
		}
		case 81: {
		    (readNode = new ScriptNode(81)).value = dataInputStream.readByte();
		    readNode.extra = dataInputStream.readShort();
		    readNode.count = dataInputStream.readShort();
		    readNode.param = dataInputStream.readShort();
		    readNode.children = readNodeArray(dataInputStream, readNode);
		    break;
		}
		// An unknown tag yields null without reading any further bytes.
		default: {
		    return null;
		}
	    }
	    // Every successfully built node gets its parent here, including leaves with no children.
	    readNode.parent = parent;
	}
	catch (Exception ex) {
	    // Read errors are printed and swallowed, so callers see only a null node.
	    ex.printStackTrace();
	    return null;
	}
	return readNode;
    }
    
    /**
     * Runs a one-off effect chosen by value. Only value 18 can take more than one update, and
     * every other value marks the node finished at the end.
     */
    private void runSpecialEvent() {
	switch (this.value) {
	    case 3: {
		final Hero heroById;
		(heroById = StageScreen.instance.getHeroById(0)).name = "李四方";
		break;
	    }
	    case 4: {
		final Hero heroById;
		if ((heroById = StageScreen.instance.getHeroById(1)) != null) {
		    for (int i = 0; i < 10; ++i) {
			heroById.levelUp();
		    }
		    break;
		}
		break;
	    }
	    case 2: {
		final Hero heroById;
		if ((heroById = StageScreen.instance.getHeroById(2)) != null) {
		    heroById.spriteName = "a_r2";
		    if (heroById.isEnabled()) {
			heroById.loadSprite();
			heroById.playAction(-1);
			heroById.updateAction(false);
		    }
		    for (int j = 0; j < 8; ++j) {
			heroById.levelUp();
		    }
		}
		// Clears a ServiceScreen flag and persists it as part of this event, whether or not hero 2
		// exists.
		ServiceScreen.beautyUnlocked = false;
		ServiceScreen.saveState();
		break;
	    }
	    case 18: {
		// Without a party there is nothing to gather, so the event ends at once.
		if (ScriptNode.stage.party == null) {
		    this.finished = 1;
		    break;
		}
		// party members walk towards the leader until all share its position
		final Sprite sprite = ScriptNode.stage.party[0];
		// Cleared whenever any follower still differs from the leader, so the event repeats next
		// update.
		boolean finished = true;
		// Followers close the x gap first and then the y gap, 2 pixels per update. A follower 6
		// pixels left of the leader needs three updates to align x, then any y gap.
		for (int k = 1; k < ScriptNode.stage.party.length; ++k) {
		    final Hero hero;
		    if ((hero = ScriptNode.stage.party[k]).offsetX != sprite.offsetX) {
			finished = false;
			final int facing = (hero.offsetX < sprite.offsetX) ? 0 : 1;
			if (hero.getFacing() != facing) {
			    hero.setFacing(facing);
			    hero.updateAction(true);
			}
			// Facing is changed only when the direction differs, which keeps updateAction(true)
			// from restarting the walk animation every frame.
			hero.offsetX = GameUtils.moveTowards(hero.offsetX, sprite.offsetX, 2);
		    }
		    else if (hero.offsetY != sprite.offsetY) {
			finished = false;
			final int facing = (hero.offsetY < sprite.offsetY) ? 2 : 3;
			if (hero.getFacing() != facing) {
			    hero.setFacing(facing);
			    hero.updateAction(true);
			}
			hero.offsetY = GameUtils.moveTowards(hero.offsetY, sprite.offsetY, 2);
		    }
		    else {
			hero.updateAction(false);
		    }
		}
		// Once all followers stand on the leader, follow mode is switched off and the event
		// completes.
		if (finished) {
		    ScriptNode.stage.followMode = false;
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    case 19: {
		GameData.saveGame(ScriptNode.stage);
		new MessageBox("存档成功", 2000L).run();
		break;
	    }
	}
	// Value 18 sets finished itself only when gathering is done, so it is excluded here.
	if (this.value != 18) {
	    this.finished = 1;
	}
    }
    
    public final boolean isFinished() {
	return this.finished == 1;
    }
    
    /**
     * Rewinds this node and its whole subtree to the running state so it can execute again, as the
     * type 76 loop does. target and the other slots are not cleared, so step-0 code must overwrite
     * them.
     */
    private void reset() {
	this.finished = 2;
	this.childIndex = 0;
	this.step = 0;
	if (this.children != null) {
	    for (int i = 0; i < this.children.length; ++i) {
		this.children[i].reset();
	    }
	}
    }
    
    /**
     * Reads a short count followed by that many nodes, all parented to parent. It returns null for
     * a count of zero or less, or if reading the count fails.
     */
    private static ScriptNode[] readNodeArray(final DataInputStream dataInputStream, final ScriptNode parent) {
	try {
	    short count;
	    if ((count = dataInputStream.readShort()) <= 0) {
		return null;
	    }
	    final ScriptNode[] array = new ScriptNode[count];
	    for (int i = 0; i < count; ++i) {
		array[i] = readNode(dataInputStream, parent);
	    }
	    return array;
	}
	catch (IOException ex) {
	    ex.printStackTrace();
	    return null;
	}
    }
    
    // turns a path of directions into move nodes, one per run of equal directions
    private static ScriptNode[] buildMoves(final byte[] path, final Sprite sprite, final int index) {
	// A null or empty path, or a null sprite, gives null. The callers then run no move children
	// and updateChildren reports completion at once.
	if (path == null || path.length == 0 || sprite == null) {
	    return null;
	}
	final Vector vector = new Vector();
	for (int i = 0; i < path.length; ++i) {
	    final byte direction = path[i];
	    short steps = 1;
	    // Merges a run of equal directions into one node. The path {0,0,2} becomes two moves:
	    // direction 0 for 2 tiles, then direction 2 for 1 tile.
	    while (i + 1 < path.length && direction == path[i + 1]) {
		++steps;
		++i;
	    }
	    final ScriptNode scriptNode;
	    (scriptNode = new ScriptNode(5)).id = sprite.typeId;
	    scriptNode.kind = direction;
	    scriptNode.value = steps;
	    scriptNode.mode = direction;
	    // index becomes the speed in pixels per frame for every segment. A speed of 0 is replaced
	    // by 4 when the move starts.
	    scriptNode.index = index;
	    vector.addElement(scriptNode);
	}
	if (vector.isEmpty()) {
	    return null;
	}
	final ScriptNode[] moves = new ScriptNode[vector.size()];
	vector.copyInto(moves);
	return moves;
    }
    
    /**
     * Follows parent links to the top node. Setting finished on it stops the whole script.
     */
    private ScriptNode getRoot() {
	ScriptNode root;
	for (root = this; root.parent != null; root = root.parent) {}
	return root;
    }
    
    /**
     * Advances this node by one frame. Nodes that finish instantly do their work in a single call,
     * while others keep state in step, childIndex and target across calls. A finished node ignores
     * further calls until reset.
     */
    public final void update(final int keyCode) {
	if (this.isFinished()) {
	    return;
	}
	switch (this.type) {
	    // Dialog line: on the first call it builds and shows a ScrollDialog, then each call
	    // forwards keys to it until it reports done.
	    case 1: {
		if (this.step == 0) {
		    final Hero speaker = StageScreen.instance.map.findCharacterById(this.index);
		    // When the stream gave no label or portrait, the name and base type of the speaker
		    // found at run time are used, or "" and -1 if none is on the map.
		    if ((this.id & 0x1) == 0x0) {
			this.label = (speaker == null) ? "" : speaker.name;
		    }
		    if ((this.id & 0x2) == 0x0) {
			this.kind = (speaker == null) ? -1 : speaker.baseTypeId;
		    }
		    final ScrollDialog target;
		    (target = new ScrollDialog(this.label, this.text, this.id & ~3, speaker)).show();
		    // The dialog is added to the stage overlays so that it is drawn, and it is removed
		    // again when the line ends.
		    ScriptNode.stage.overlays.addElement(target);
		    this.target = target;
		    ++this.step;
		}
		// Advances the shared dialog animation once per frame while the line is shown.
		GameData.dialogSprite.update();
		final ScrollDialog scrollDialog;
		// handleKey also receives the held key and returns true when the player has dismissed the
		// text.
		if ((scrollDialog = (ScrollDialog)this.target).handleKey(keyCode, GameScreen.getHeldKey())) {
		    scrollDialog.hide();
		    this.finished = 1;
		    ScriptNode.stage.overlays.removeElement(this.target);
		    break;
		}
		break;
	    }
	    // Menu branch: step 0 shows the options in a blocking dialog and picks the chosen option's
	    // children, and step 1 runs them in order.
	    case 2: {
		switch (this.step) {
		    case 0: {
			if (this.children == null || this.children.length <= 0) {
			    this.finished = 1;
			    return;
			}
			// Menu entries are the text of each option child, in stream order.
			final String[] array = new String[this.children.length];
			for (int i = 0; i < this.children.length; ++i) {
			    array[i] = this.children[i].text;
			}
			final OptionDialog optionDialog;
			(optionDialog = new OptionDialog(this.text, array, 4, 0, false)).run();
			final int ai = optionDialog.getSelectedIndex();
			// An out-of-range or cancelled selection leaves target null, so the node finishes
			// without running a branch.
			if (this.children != null && this.children.length > 0 && ai >= 0 && ai < this.children.length) {
			    this.target = this.children[ai].children;
			}
			++this.step;
			if (this.target == null) {
			    this.finished = 1;
			    return;
			}
			break;
		    }
		    case 1: {
			final ScriptNode[] array;
			// Runs the chosen branch one node per call. Entries that failed to read are skipped.
			if (this.childIndex < 0 || this.childIndex >= (array = (ScriptNode[])this.target).length) {
			    this.finished = 1;
			    return;
			}
			final ScriptNode scriptNode;
			if ((scriptNode = array[this.childIndex]) == null) {
			    ++this.childIndex;
			    return;
			}
			scriptNode.update(keyCode);
			if (scriptNode.isFinished()) {
			    ++this.childIndex;
			    if (this.childIndex >= array.length) {
				this.finished = 1;
			    }
			    break;
			}
			break;
		    }
		}
		break;
	    }
	    // Plain sequence: runs its children in order and finishes after the last.
	    case 4: {
		if (this.updateChildren(keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    // Walks a character a number of tiles. The setup caches the Hero in target and computes
	    // the frame count once.
	    case 5: {
		if (this.step == 0) {
		    final Hero hero;
		    if ((hero = StageScreen.instance.map.findCharacterById(this.id)) == null) {
			this.finished = 1;
			return;
		    }
		    this.target = hero;
		    // A speed of 0 would divide by zero, so it defaults to 4 pixels per frame.
		    if (this.index == 0) {
			this.index = 4;
		    }
		    // Frame count = tiles × 24 pixels ÷ speed. For 3 tiles at speed 4 this gives 72 / 4 =
		    // 18 updates.
		    this.extra = this.value * 24 / this.index;
		    hero.setFacing(this.mode);
		    hero.updateAction(true);
		}
		final Hero hero;
		(hero = (Hero)this.target).move(this.kind, this.index);
		// One update moves the character one speed step in direction kind. After extra updates the
		// move ends.
		++this.step;
		if (this.step >= this.extra) {
		    this.finished = 1;
		    hero.setFacing(this.mode);
		    hero.updateAction(false);
		    // Once the move ends, the tile coordinates are re-synced from the final pixel
		    // position.
		    hero.tileX = hero.getTileX();
		    hero.tileY = hero.getTileY();
		    break;
		}
		break;
	    }
	    case 6: {
		final Hero hero;
		if ((hero = StageScreen.instance.map.findCharacterById(this.kind)) != null) {
		    hero.setFacing(this.mode);
		    hero.updateAction(false);
		}
		this.finished = 1;
		break;
	    }
	    // Camera move: step 0 converts the target into a scroll position, and every call then
	    // advances the scroll by the motion chosen in the high nibble.
	    case 7: {
		if (this.step == 0) {
		    final TileMap map = StageScreen.instance.map;
		    // A character target centres on its sprite's pixel position. If the character is
		    // missing, the current scroll is kept, so the move ends at once.
		    if ((this.kind & 0xF) == 0x2) {
			final Sprite object;
			if ((object = map.findCharacterById(this.index)) != null) {
			    this.value = object.offsetX + 12 - GameScreen.centerX;
			    this.extra = object.offsetY - 12 - GameScreen.centerY;
			}
			else {
			    this.value = map.scrollX;
			    this.extra = map.scrollY;
			}
		    }
		    else {
			// Tile target: tile × 24 + 12 is the tile centre in pixels, minus the screen centre.
			// Tile 5 gives 132 − centerX.
			this.value = this.value * 24 + 12 - GameScreen.centerX;
			this.extra = this.extra * 24 + 12 - GameScreen.centerY;
		    }
		    GameData.cameraMode = 2;
		    // The target is clamped between 0 and the map size minus the screen size, so the
		    // camera never shows beyond the map edges.
		    this.value = GameUtils.clampToRange(this.value, map.getPixelWidth() - GameScreen.screenWidth, 0);
		    this.extra = GameUtils.clampToRange(this.extra, map.getPixelHeight() - GameScreen.screenHeight, 0);
		    ++this.step;
		}
		final TileMap map = StageScreen.instance.map;
		// 1 eases toward the target, 2 scrolls at speed id, and 3 jumps there. Any other value
		// moves nothing, so the node waits until the scroll already matches.
		switch (this.kind >> 4 & 0xF) {
		    case 1: {
			map.easeCameraTo(this.value, this.extra);
			break;
		    }
		    case 2: {
			map.scrollTowards(this.value, this.extra, this.id);
			break;
		    }
		    case 3: {
			map.scrollX = this.value;
			map.scrollY = this.extra;
			break;
		    }
		}
		// Arrival is exact equality, so completion depends on the chosen motion reaching the
		// target precisely.
		if (map.scrollY == this.extra && map.scrollX == this.value) {
		    final Hero object;
		    // With a character target and mode 1, the camera switches to following that character
		    // after arriving.
		    if ((this.kind & 0xF) == 0x2 && this.mode == 1 && (object = map.findCharacterById(this.index)) != null) {
			GameData.cameraMode = 1;
			GameData.cameraTarget = object;
		    }
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    // Makes the camera follow the given character. A missing character still finishes the
	    // node.
	    case 8: {
		this.finished = 1;
		final Hero hero;
		if ((hero = StageScreen.instance.map.findCharacterById(this.kind)) != null) {
		    GameData.cameraMode = 1;
		    GameData.cameraTarget = hero;
		    break;
		}
		break;
	    }
	    // Teleport. value -1 or the current map id moves the party leader on this map, while any
	    // other map id asks the stage to change maps.
	    case 9: {
		if (this.value == -1 || this.value == StageScreen.instance.map.mapId) {
		    final Sprite sprite = ScriptNode.stage.party[0];
		    if (this.extra == 0) {
			sprite.offsetX = this.count * 24;
			sprite.offsetY = this.param * 24;
		    }
		    else {
			final Sprite marker;
			if ((marker = StageScreen.instance.map.findObjectById(this.id)) != null) {
			    sprite.offsetX = marker.getTileX() * 24;
			    sprite.offsetY = marker.getTileY() * 24;
			}
		    }
		}
		else {
		    // The stage is asked to move to the other map, and the whole script is ended through
		    // its root, since it cannot continue on the old map.
		    if (this.extra == 0) {
			StageScreen.instance.requestMove(this.value, this.count, this.param);
		    }
		    else {
			StageScreen.instance.requestTarget(this.value, this.id);
		    }
		    (this.getRoot()).finished = 1;
		}
		// Either way the node itself completes immediately.
		this.finished = 1;
		break;
	    }
	    // Plays an action on a character, then optionally waits for it to end and returns to an
	    // idle action.
	    case 10: {
		switch (this.step) {
		    case 0: {
			final AnimatedSprite object;
			if ((object = StageScreen.instance.map.findCharacterById(this.id)) == null || object.spritePack == null) {
			    this.finished = 1;
			    return;
			}
			this.target = object;
			// Plays action index starting as directed by kind. A kind of -1 does not wait for the
			// action to end.
			object.playActionFrom(this.index, this.kind);
			if (object.getAnimator() == null) {
			    this.finished = 1;
			    return;
			}
			// value 1 mirrors the animation, and any other value clears mirroring so that an
			// earlier mirror does not carry over.
			if (this.value == 1) {
			    object.getAnimator().setMirrored(true);
			}
			else {
			    object.getAnimator().setMirrored(false);
			}
			++this.step;
			if (this.kind == -1) {
			    this.finished = 1;
			    return;
			}
			break;
		    }
		    case 1: {
			break;
		    }
		    default: {
			return;
		    }
		}
		final Hero hero;
		// Waits until the played action reports done.
		if ((hero = (Hero)this.target).isActionDone()) {
		    this.finished = 1;
		    ++this.step;
		    // Unless extra is 1, the idle action in param is started again when the animator is
		    // gone or the finished action was not endless.
		    if (this.extra != 1 && (hero.getAnimator() == null || hero.getLoopCount() != -1)) {
			hero.playActionFrom(this.param, -1);
		    }
		    break;
		}
		break;
	    }
	    // Switch write: value 1 sets switch kind to the signed byte in mode, and value 2 adjusts
	    // it by that amount. Other values only finish.
	    case 12: {
		switch (this.value) {
		    case 1: {
			ScriptNode.stage.setSwitch(this.kind, GameUtils.toSignedByte(this.mode));
			break;
		    }
		    case 2: {
			ScriptNode.stage.adjustSwitch(this.kind, (byte)this.mode);
			break;
		    }
		}
		this.finished = 1;
		break;
	    }
	    // Reconfigures a map object in one update. Each field has a sentinel meaning "leave
	    // unchanged".
	    case 14: {
		this.finished = 1;
		final MonsterEntity monsterEntity;
		if ((monsterEntity = StageScreen.instance.map.findObjectById(this.id)) != null) {
		    // kind bits 0, 1 and 2 give visible, locked and active. kind 5 (binary 101) makes the
		    // object visible, unlocked and active.
		    monsterEntity.visible = ((this.kind & 0x1) != 0x0);
		    monsterEntity.locked = ((this.kind >> 1 & 0x1) != 0x0);
		    monsterEntity.active = ((this.kind >> 2 & 0x1) != 0x0);
		    // A different non-empty sprite name releases the current graphics first, so they are
		    // reloaded under the new name below.
		    if (this.text != null && !this.text.equals("") && monsterEntity.spriteName != null && !monsterEntity.spriteName.equals(this.text)) {
			monsterEntity.release();
			monsterEntity.spriteName = this.text;
		    }
		    if (monsterEntity.visible) {
			if (monsterEntity.spritePack == null) {
			    monsterEntity.loadSprite();
			    monsterEntity.updateAction(false);
			}
		    }
		    else if (!monsterEntity.visible) {
			monsterEntity.release();
		    }
		    // index or param equal to -1 keeps that axis unchanged. Otherwise the tile is
		    // converted to pixels and the position reset.
		    if (this.index != -1) {
			monsterEntity.offsetX = this.index * 24;
			monsterEntity.tileX = monsterEntity.getTileX();
		    }
		    if (this.param != -1) {
			monsterEntity.offsetY = this.param * 24;
			monsterEntity.tileY = monsterEntity.getTileY();
		    }
		    if (this.index != -1 || this.param != -1) {
			monsterEntity.resetPosition();
		    }
		    // Mode 4 keeps the object's current mode, and move mode 2 keeps its movement settings.
		    // Only move mode 1 installs a roaming range.
		    if (this.mode != 4) {
			monsterEntity.mode = (byte) this.mode;
		    }
		    if (this.count != 2) {
			monsterEntity.moveMode = this.count;
			if (this.count == 1) {
			    monsterEntity.rangeX = (byte)this.value;
			    monsterEntity.rangeY = (byte)this.extra;
			}
		    }
		    byte effect;
		    // The effect marker is the packed high byte of kind. A negative byte leaves the marker
		    // and effect as they are.
		    if ((effect = (byte)(this.kind >> 8)) >= 0) {
			monsterEntity.marker = effect;
			monsterEntity.reloadEffect();
		    }
		}
		break;
	    }
	    case 15: {
		this.finished = 1;
		break;
	    }
	    // Conditional: step 0 evaluates the condition once, and step 1 runs the children in order.
	    case 16: {
		switch (this.step) {
		    case 0: {
			int current = -1;
			// With kind 0 the current value is switch number mode.
			switch (this.kind) {
			    case 0: {
				current = ScriptNode.stage.getSwitch(this.mode);
				break;
			    }
			    case 1: {
				this.finished = 1;
				break;
			    }
			}
			boolean matched;
			// count selects the comparison. If switch 7 holds 5 and value is 3, count 0 (greater
			// than) matches while 1 (equal) and 2 (less than) do not.
			switch (this.count) {
			    case 0: {
				matched = current > this.value;
				break;
			    }
			    case 1: {
				matched = current == this.value;
				break;
			    }
			    case 2: {
				matched = current < this.value;
				break;
			    }
			    default: {
				matched = false;
				break;
			    }
			}
			// A failed test ends the node without running any child.
			if (!matched) {
			    this.finished = 1;
			    return;
			}
			this.step = 1;
			break;
		    }
		    case 1: {
			if (this.updateChildren(keyCode)) {
			    this.finished = 1;
			    break;
			}
			break;
		    }
		}
		break;
	    }
	    // Parallel block: every child advances each update, and the block ends only after all of
	    // them have finished.
	    case 17: {
		switch (this.step) {
		    case 0: {
			if (this.children == null || this.children.length == 0) {
			    this.finished = 1;
			    return;
			}
			// Finished children ignore update, so calling all of them each frame is harmless.
			for (int j = 0; j < this.children.length; ++j) {
			    this.children[j].update(keyCode);
			}
			for (int k = 0; k < this.children.length; ++k) {
			    if (!this.children[k].isFinished()) {
				return;
			    }
			}
			this.finished = 1;
			++this.step;
			break;
		    }
		}
		break;
	    }
	    case 18: {
		if (this.updateChildren(keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    case 19: {
		if (this.updateChildren(keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    case 20: {
		if (this.updateChildren(keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    // End-of-script node: marks the root finished so that the top-level update stops.
	    case 24: {
		(this.getRoot()).finished = 1;
		this.finished = 1;
		break;
	    }
	    // Blocking message: kind 0 opens a message box and kind 1 a scrolling text panel. Both run
	    // before update returns.
	    case 26: {
		switch (this.kind) {
		    case 0: {
			new MessageBox(this.text, -1L).run();
			break;
		    }
		    case 1: {
			new ScrollTextPanel(this.text).run();
			break;
		    }
		}
		this.finished = 1;
		break;
	    }
	    case 27: {
		if (this.updateChildren(keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    // Break: ends the nearest enclosing conditional (and a sequence 27 above it, if any) or,
	    // if there is no conditional, the nearest loop 76.
	    case 28: {
		this.finished = 1;
		// Because updateChildren only looks at the child it is running, setting the ancestor's
		// finished flag stops it at the ancestor's next update.
		if ((this.findAncestor(16)) != null) {
		    this.findAncestor(16).finished = 1;
		    if ((this.findAncestor(27)) != null) {
			this.findAncestor(27).finished = 1;
			break;
		    }
		    break;
		}
		else if ((this.findAncestor(76)) != null) {
		    this.findAncestor(76).finished = 1;
		    break;
		}
		break;
	    }
	    case 29: {
		this.finished = 1;
		break;
	    }
	    // Battle node: step 0 fights the encounter, and later steps run the branch chosen by the
	    // outcome.
	    case 31: {
		if (this.step == 0) {
		    BattleScreen battle = null;
		    // Bits 16 to 23 of param hold flags. Bit 0 is the battle option and bit 1 allows
		    // losing. Bytes 3, 2 and 1 give 0x01020300, so both flags stay false and arguments 3
		    // and 1 are passed.
		    final boolean battleOption = (this.param >> 16 & 0xFF & 0x1) != 0x0;
		    final boolean loseAllowed = (this.param >> 16 & 0xFF & 0x2) != 0x0;
		    final Enemy[] enemies;
		    // The battle screen runs to its end before this call returns. If no encounter loads,
		    // no battle takes place.
		    if ((enemies = GameData.loadEncounter(this.value)) != null) {
			(battle = new BattleScreen(enemies, this.param >> 8 & 0xFF, this.param >>> 24, battleOption, loseAllowed, false)).run();
		    }
		    // A battle state of 2 when losing is not allowed shows a message, sets the stage's
		    // game-over flag and stops here.
		    if (!loseAllowed && battle != null && battle.battleState == 2) {
			new ScrollTextPanel("出来混，迟早要还的。武当七侠也有玩完的一天，重新读取进度吧。").run();
			ScriptNode.stage.gameOver = true;
			this.finished = 1;
			return;
		    }
		    // mode 1 selects the type 19 branch and is used when no encounter loaded or the battle
		    // ended in state 1. Any other outcome selects type 20.
		    this.mode = ((enemies != null && battle.battleState != 1) ? 0 : 1);
		    ++this.step;
		    break;
		}
		if (this.runBranch(this.mode == 1, keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    // Path walk to a tile: step 0 plans a path and turns it into move children, which later
	    // updates run in order.
	    case 32: {
		switch (this.step) {
		    case 0: {
			final TileMap map = StageScreen.instance.map;
			final Hero hero;
			if ((hero = map.findCharacterById(this.id)) == null) {
			    this.finished = 1;
			}
			else {
			    byte[] path;
			    // A locked character takes a straight path. Other characters use the map's path
			    // finder.
			    if (hero.locked) {
				path = TileMap.buildStraightPath(hero.getTileX(), hero.getTileY(), this.index, this.value);
			    }
			    else {
				path = map.findPath(hero.getTileX(), hero.getTileY(), this.index, this.value);
			    }
			    // With no path the character is placed on the target tile at once, facing kind.
			    if (path == null) {
				hero.offsetX = this.index * 24;
				hero.offsetY = this.value * 24;
				hero.setFacing(this.kind);
				hero.updateAction(false);
				this.finished = 1;
			    }
			    else {
				this.target = hero;
				this.children = buildMoves(path, hero, this.mode);
			    }
			    // The logical tile is set to the destination before the walk starts, so map logic
			    // sees the character there during the walk.
			    hero.tileX = this.index;
			    hero.tileY = this.value;
			}
			if (!this.isFinished()) {
			    ++this.step;
			    break;
			}
			return;
		    }
		    case 1: {
			break;
		    }
		    default: {
			return;
		    }
		}
		// After the last move, the walker is turned to facing kind and set to its idle action.
		if (this.updateChildren(keyCode)) {
		    ((AnimatedSprite)this.target).setFacing(this.kind);
		    ((AnimatedSprite)this.target).updateAction(false);
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    case 34: {
		GameData.playMusic(this.kind, this.mode, GameData.volumeIndex);
		this.finished = 1;
		break;
	    }
	    // Party change: the low nibble of mode selects join (0) or leave (1), and kind is the hero
	    // id.
	    case 35: {
		this.finished = 1;
		// Each case acts only when the hero's current state differs, so repeating the node shows
		// no second notice.
		switch (this.mode & 0xF) {
		    case 0: {
			final Hero heroById;
			if ((heroById = StageScreen.instance.getHeroById(this.kind)) != null && !heroById.isEnabled()) {
			    ScriptNode.stage.activateHero(this.kind);
			    // Bit 4 of mode suppresses the notice dialog.
			    if ((this.mode >> 4 & 0x1) != 0x0) {
				break;
			    }
			    final Image image;
			    if ((image = ResourcePack.open("/s.pak").getImage("/sk_1.png")) != null) {
				final DialogBox dialogBox;
				(dialogBox = new DialogBox(heroById.name + "加入了队伍", image)).instant = false;
				dialogBox.run();
				break;
			    }
			    break;
			}
			else {
			    break;
			}
		    }
		    case 1: {
			final Hero heroById;
			if ((heroById = StageScreen.instance.getHeroById(this.kind)) != null && heroById.isEnabled()) {
			    ScriptNode.stage.deactivateHero(this.kind);
			    if ((this.mode >> 4 & 0x1) != 0x0) {
				break;
			    }
			    final Image image;
			    if ((image = ResourcePack.open("/s.pak").getImage("/sk_3.png")) != null) {
				final DialogBox dialogBox;
				(dialogBox = new DialogBox(heroById.name + "离开了队伍", image)).instant = false;
				dialogBox.run();
				break;
			    }
			    break;
			}
			else {
			    break;
			}
		    }
		}
		break;
	    }
	    // Item change through the stage with id, kind and count. It completes in one update.
	    case 36: {
		ScriptNode.stage.applyItemChange(this.id, this.kind, this.index);
		this.finished = 1;
		break;
	    }
	    // Sub-script: loads the map script numbered kind once and runs it as the only child.
	    case 37: {
		if (this.step == 0) {
		    // step is advanced before loading, so a failed load is not retried.
		    this.step++;
		    ScriptNode scriptNode;
		    if ((scriptNode = StageScreen.instance.map.loadScript(this.kind, ScriptNode.stage)) == null) {
			this.finished = 1;
			return;
		    }
		    this.children = new ScriptNode[] { scriptNode };
		}
		if (this.updateChildren(keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    // Treasure chest. With kind 1, a chest is refused unless a ServiceScreen flag is set or
	    // purchase 4 is owned.
	    case 38: {
		if (!ServiceScreen.treasureOpened && this.kind == 1 && !ServiceScreen.isPurchased(4)) {
		    new MessageBox("真可惜，宝箱里的东西都是极奇珍贵的！").run();
		    this.finished = 1;
		    return;
		}
		final StringBuffer sb = new StringBuffer();
		// id -1 gives index gold. Otherwise index copies of item id are added, and an unknown item
		// gives a "none" message.
		if (this.id == -1) {
		    ScriptNode.stage.addGold(this.index);
		    sb.append("得到金钱" + this.index);
		}
		else {
		    final Item object;
		    if ((object = GameData.findItem(this.id)) == null) {
			sb.append("无");
		    }
		    else {
			ScriptNode.stage.addItem(object, this.index);
			sb.append("得到");
			sb.append(object.name);
			sb.append(this.index);
			sb.append("个");
		    }
		}
		new MessageBox(sb.toString(), 3000L).run();
		this.finished = 1;
		break;
	    }
	    // One-shot effect animation: step 0 creates and places the sprite, and later updates
	    // advance it until its action ends.
	    case 39: {
		if (this.step == 0) {
		    final AnimatedSprite animatedSprite;
		    (animatedSprite = new AnimatedSprite(this.text)).loadSprite();
		    animatedSprite.loadSprite();
		    animatedSprite.playActionFrom(this.kind, this.mode);
		    if (animatedSprite.getAnimator() == null) {
			this.finished = 1;
			return;
		    }
		    ScriptNode.stage.actors.addElement(this.target = animatedSprite);
		    animatedSprite.visible = true;
		    // count 0 places the sprite at map pixels converted to screen pixels by subtracting
		    // the scroll. count 1 uses the coordinates as screen pixels directly.
		    if (this.count == 0) {
			final TileMap map;
			if ((map = StageScreen.instance.map) == null) {
			    this.finished = 1;
			    return;
			}
			animatedSprite.offsetX = this.index - map.scrollX;
			animatedSprite.offsetY = this.value - map.scrollY;
		    }
		    else if (this.count == 1) {
			animatedSprite.offsetX = this.index;
			animatedSprite.offsetY = this.value;
		    }
		    ++this.step;
		    break;
		}
		final AnimatedSprite animatedSprite;
		(animatedSprite = (AnimatedSprite)this.target).update();
		// When the action ends, the sprite is removed from the stage actors and target is cleared.
		if (animatedSprite.isActionDone()) {
		    this.finished = 1;
		    ScriptNode.stage.actors.removeElement(animatedSprite);
		    this.target = null;
		    break;
		}
		break;
	    }
	    // Shop menu. The dialog blocks, and a result of 0 means an option was chosen.
	    case 40: {
		this.finished = 1;
		final OptionDialog optionDialog;
		(optionDialog = new OptionDialog(ScriptNode.tradeOptions, 4, 1, true)).run();
		if (optionDialog.getResult() == 0) {
		    final String choice;
		    if ((choice = optionDialog.getSelectedText()).equals("购买")) {
			// Buying opens a shop built from the goods list in target, inside a caption panel that
			// blocks until closed.
			if (this.target != null) {
			    final GoldShopScreen goldShopScreen;
			    (goldShopScreen = new GoldShopScreen((int[])this.target)).backToMap = false;
			    new CaptionPanel(goldShopScreen, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight).run();
			    break;
			}
			break;
		    }
		    else if (choice.equals("卖出")) {
			new CaptionPanel(new SellScreen(), GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight).run();
			break;
		    }
		    break;
		}
		break;
	    }
	    case 41: {
		this.finished = 1;
		break;
	    }
	    // Toggles follow mode. applyFollowMode also finishes the node.
	    case 42: {
		this.applyFollowMode();
		break;
	    }
	    // Item test: step 0 stores the stage's result for item id and count index, and a result of
	    // 0 selects the type 19 branch, otherwise type 20.
	    case 43: {
		if (this.step == 0) {
		    this.value = ScriptNode.stage.testItemChange(this.id, this.index);
		    ++this.step;
		}
		if (this.runBranch(this.value == 0, keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    case 46: {
		ScriptNode.stage.gameOver = true;
		this.finished = 1;
		break;
	    }
	    // Score upload prompt: on confirmation, passes the node's text and the current energy to
	    // PayManager.startPayment.
	    case 48: {
		this.finished = 1;
		if (OptionDialog.confirm(new StringBuffer().append(this.text).append("， 你的成就值达到了:").append(ScriptNode.stage.energy).append("，是否上传成就?").toString(), false)) {
		    PayManager.startPayment(GameMIDlet.instance, GameScreen.instance, "8402", String.valueOf(ScriptNode.stage.energy), this.text);
		    break;
		}
		break;
	    }
	    // Purchase gate: extra 1 (branch 19) when item kind is already owned or purchaseWithPrice
	    // succeeds. Otherwise branch 20 runs.
	    case 49: {
		if (this.step == 0) {
		    if (ServiceScreen.isPurchased(this.kind) || ServiceScreen.purchaseWithPrice(this.text, this.kind)) {
			this.extra = 1;
		    }
		    this.step = 1;
		}
		if (this.runBranch(this.extra == 1, keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    case 50: {
		this.finished = 1;
		break;
	    }
	    // 51 and 52 set and clear the stage's blackout flag, each in one update.
	    case 51: {
		this.finished = 1;
		StageScreen.instance.blackout = true;
		break;
	    }
	    case 52: {
		this.finished = 1;
		StageScreen.instance.blackout = false;
		break;
	    }
	    // Wait: finishes on the update after id updates have passed. id 30 ends on the 31st call,
	    // and id 0 or less on the first.
	    case 53: {
		if (this.step < this.id) {
		    ++this.step;
		    return;
		}
		this.finished = 1;
		break;
	    }
	    // Spin in place: kind is the character, mode the turn passed to Sprite.turn, count the
	    // full cycles and id the pause between turns.
	    case 54: {
		final Hero entityById = StageScreen.instance.map.findCharacterById(this.kind);
		if (this.step == 0) {
		    if (this.count <= 0) {
			this.finished = 1;
			return;
		    }
		    if (entityById == null) {
			this.finished = 1;
			return;
		    }
		    // Total turns = count × 4. A count of 2 gives 8 turns.
		    this.value = this.count << 2;
		    this.index = 0;
		}
		// index counts down the pause. After each turn it is reloaded with id, so a turn happens
		// every id + 1 updates: with id 3 the character turns every 4th update.
		if (this.index <= 0) {
		    entityById.setFacing(Sprite.turn(entityById.getFacing(), this.mode));
		    entityById.updateAction(false);
		    this.index = this.id;
		    ++this.step;
		}
		else {
		    --this.index;
		}
		// step counts turns made, and the node ends once it reaches the total.
		if (this.step >= this.value) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    // Screen effect parameters stored on the map: effect type 2 with kind, mode and value. 57
	    // does the same with effect type 1 and count, and 56 and 58 switch the effect off.
	    case 55: {
		this.finished = 1;
		if (ScriptNode.stage.map != null) {
		    ScriptNode.stage.map.effectType = 2;
		    ScriptNode.stage.map.effectHoldFrames = this.kind;
		    ScriptNode.stage.map.effectSteps = this.mode;
		    ScriptNode.stage.map.effectValue = this.value;
		    break;
		}
		break;
	    }
	    case 56: {
		this.finished = 1;
		if (ScriptNode.stage.map != null) {
		    ScriptNode.stage.map.effectType = 0;
		    break;
		}
		break;
	    }
	    case 57: {
		this.finished = 1;
		if (ScriptNode.stage.map != null) {
		    ScriptNode.stage.map.effectType = 1;
		    ScriptNode.stage.map.effectHoldFrames = this.kind;
		    ScriptNode.stage.map.effectSteps = this.mode;
		    ScriptNode.stage.map.effectValue = this.count;
		    break;
		}
		break;
	    }
	    case 58: {
		this.finished = 1;
		if (ScriptNode.stage.map != null) {
		    ScriptNode.stage.map.effectType = 0;
		    // Clearing the effect also removes any translation left on the shared back-buffer
		    // graphics.
		    GameScreen.bufferGraphics.translate(-GameScreen.bufferGraphics.getTranslateX(), -GameScreen.bufferGraphics.getTranslateY());
		    break;
		}
		break;
	    }
	    // Blink: mode is the number of toggles, and count is the number of updates between
	    // toggles.
	    case 60: {
		AnimatedSprite blinkSprite = StageScreen.instance.map.findCharacterById(this.kind);
		if (this.step == 0) {
		    if ((blinkSprite = StageScreen.instance.map.findCharacterById(this.kind)) == null) {
			this.finished = 1;
			return;
		    }
		    // The original action is saved in value so that it can be restored at the end.
		    this.value = blinkSprite.actionIndex;
		    ++this.step;
		    this.id = 0;
		    this.index = 0;
		}
		// id counts updates toward the next toggle, and index counts toggles made. With mode 3 and
		// count 5, a toggle happens every 5th update, three times.
		if (this.index < this.mode) {
		    ++this.id;
		    if (this.id >= this.count) {
			this.id = 0;
			// The toggle plays action -1 while an animator exists and plays the saved action when
			// none does.
			if (blinkSprite.getAnimator() == null) {
			    blinkSprite.playAction(this.value);
			}
			else {
			    blinkSprite.playAction(-1);
			}
			++this.index;
			break;
		    }
		    break;
		}
		else {
		    // After the last toggle, the saved action is replayed so the character ends as it
		    // started.
		    blinkSprite.playAction(this.value);
		    this.finished = 1;
		    break;
		}
	    }
	    case 61: {
		this.finished = 1;
		break;
	    }
	    // Picture dialog: value 0 shows an image and value 1 an animation sequence. Any other
	    // value shows nothing.
	    case 62: {
		this.finished = 1;
		DialogBox dialogBox = null;
		switch (this.value) {
		    case 0: {
			Image image;
			// The image is looked up first as a standalone resource and then inside the shared
			// pack.
			if ((image = GameUtils.loadImage("/" + this.label + ".png")) == null) {
			    image = ResourcePack.open("/s.pak").getImage("/" + this.label + ".png");
			}
			dialogBox = new DialogBox(this.text, image);
			break;
		    }
		    case 1: {
			final FrameSet load;
			Animation sequence = null;
			// Sequence extra of the named frame set is looped count times. If it cannot load, the
			// dialog gets a null sequence.
			if ((load = FrameSet.load(this.label)) != null && (sequence = load.getSequence(this.extra, false)) != null) {
			    sequence.setLoopCount(this.count);
			}
			dialogBox = new DialogBox(this.text, sequence);
			break;
		    }
		}
		if (dialogBox == null) {
		    break;
		}
		// param 1 makes the dialog instant, and a stored title string is applied when present.
		dialogBox.instant = (this.param == 1);
		if (this.target != null) {
		    dialogBox.setTitle((String)this.target);
		}
		dialogBox.run();
		break;
	    }
	    case 63: {
		this.finished = 1;
		break;
	    }
	    // Relative walk: character kind goes a distance from character mode's tile, planned like
	    // the type 32 path walk.
	    case 64: {
		if (this.step == 0) {
		    final TileMap map = StageScreen.instance.map;
		    final Hero entityById = map.findCharacterById(this.kind);
		    final Sprite object = map.findCharacterById(this.mode);
		    if (entityById != null && object != null) {
			this.target = entityById;
			int targetX = object.getTileX();
			int targetY = object.getTileY();
			// index picks the side. With the other character on tile (10,4), index 3 and value 2
			// give the target (10,2).
			switch (this.index) {
			    case 0: {
				targetX += this.value;
				break;
			    }
			    case 1: {
				targetX -= this.value;
				break;
			    }
			    case 2: {
				targetY += this.value;
				break;
			    }
			    case 3: {
				targetY -= this.value;
				break;
			    }
			}
			byte[] path;
			if (entityById.locked) {
			    path = TileMap.buildStraightPath(entityById.getTileX(), entityById.getTileY(), targetX, targetY);
			}
			else {
			    path = map.findPath(entityById.getTileX(), entityById.getTileY(), targetX, targetY);
			}
			// The logical tile is updated before walking, as in type 32.
			entityById.tileX = targetX;
			entityById.tileY = targetY;
			if (path == null) {
			    entityById.offsetX = targetX * 24;
			    entityById.offsetY = targetY * 24;
			    entityById.setFacing(this.count);
			    entityById.updateAction(false);
			    // param 1 hides the walker at the end. A character of category 1 is then also
			    // locked and deactivated as a MonsterEntity.
			    if (this.param == 1) {
				entityById.visible = false;
				if (entityById.category == 1) {
				    ((MonsterEntity)entityById).locked = true;
				    ((MonsterEntity)entityById).active = false;
				}
			    }
			    this.finished = 1;
			    return;
			}
			this.children = buildMoves(path, entityById, this.id);
			++this.step;
			break;
		    }
		    else {
			this.finished = 1;
			return;
		    }
		}
		else {
		    final AnimatedSprite animatedSprite;
		    // Runs the generated moves. After the last one, the final facing and the optional hide
		    // are applied as in the no-path case.
		    if (this.updateChildren(keyCode)) {
			(animatedSprite = (AnimatedSprite)this.target).setFacing(this.count);
			animatedSprite.updateAction(false);
			if (this.param == 1) {
			    animatedSprite.visible = false;
			    if (animatedSprite.category == 1) {
				((MonsterEntity)animatedSprite).locked = true;
				((MonsterEntity)animatedSprite).active = false;
			    }
			}
			this.finished = 1;
			return;
		    }
		    break;
		}
	    }
	    // Bubble over a character: plays action mode of a fixed sprite above it until the action
	    // ends.
	    case 65: {
		if (this.step == 0) {
		    Sprite character;
		    if ((character = StageScreen.instance.map.findCharacterById(this.kind)) == null) {
			this.finished = 1;
			return;
		    }
		    final AnimatedSprite animatedSprite;
		    (animatedSprite = new AnimatedSprite("a_r128")).loadSprite();
		    if (animatedSprite.spritePack == null) {
			this.finished = 1;
			return;
		    }
		    ScriptNode.stage.actors.addElement(animatedSprite);
		    this.target = animatedSprite;
		    animatedSprite.playActionFrom(this.mode, 0);
		    // Map position is converted to screen position by subtracting scroll and adding the
		    // map margin. The bubble is 12 pixels right of and 48 pixels above the character's
		    // offset.
		    animatedSprite.offsetX = character.offsetX - StageScreen.instance.map.scrollX + 12 + StageScreen.instance.map.marginX;
		    animatedSprite.offsetY = character.offsetY - 48 - StageScreen.instance.map.scrollY + StageScreen.instance.map.marginY;
		    ++this.step;
		}
		final AnimatedSprite animatedSprite;
		(animatedSprite = (AnimatedSprite)this.target).update();
		if (animatedSprite.isActionDone()) {
		    this.finished = 1;
		    ScriptNode.stage.actors.removeElement(this.target);
		    this.target = null;
		    break;
		}
		break;
	    }
	    case 66: {
		this.finished = 1;
		break;
	    }
	    // Energy change: combines the current energy with id through GameUtils.clampValue with
	    // bounds 1000 and 0, then stores the result as a short.
	    case 67: {
		ScriptNode.stage.energy = (short)GameUtils.clampValue(ScriptNode.stage.energy, this.id, 1000, 0);
		this.finished = 1;
		break;
	    }
	    case 68: {
		this.finished = 1;
		new MessageBox("成就达到了#B91F14 " + ScriptNode.stage.energy + " #!", 3000L).run();
		break;
	    }
	    // Exchange: removes index of item id and adds param of item value, and only when both
	    // steps pass testItemChange.
	    case 69: {
		this.finished = 1;
		int applyItemDelta;
		// Both checks run before either change is made, so a failure shows the stage's error text
		// and leaves the inventory untouched.
		if ((applyItemDelta = ScriptNode.stage.testItemChange(this.id, -this.index)) < 0) {
		    new MessageBox(StageScreen.errorMessage(applyItemDelta), 2000L).run();
		    break;
		}
		if ((applyItemDelta = ScriptNode.stage.testItemChange(this.value, this.param)) < 0) {
		    new MessageBox(StageScreen.errorMessage(applyItemDelta), 2000L).run();
		    break;
		}
		ScriptNode.stage.removeItemById(this.id, this.index);
		ScriptNode.stage.addItemById(this.value, this.param);
		break;
	    }
	    // Save menu: saving happens only when the save label is chosen. Back or cancel just
	    // finishes.
	    case 70: {
		this.finished = 1;
		final OptionDialog optionDialog;
		(optionDialog = new OptionDialog(ScriptNode.saveOptions, 4, 1, true)).run();
		if (optionDialog.getResult() == 0) {
		    if (optionDialog.getSelectedText().equals("存档")) {
			GameData.saveGame(ScriptNode.stage);
			new MessageBox("存档成功", 2000L).run();
			break;
		    }
		    break;
		}
		break;
	    }
	    case 71: {
		this.finished = 1;
		break;
	    }
	    // Random branch: the roll is made once at step 0, and extra 1 selects the type 19 branch
	    // on every later update.
	    case 72: {
		if (this.step == 0) {
		    // Passes when the roll is at most value. If randomBelow(100) gives 0 to 99, value 30
		    // passes on 31 of the 100 outcomes.
		    this.extra = ((GameUtils.randomBelow(100) <= this.value) ? 1 : 0);
		    this.step = 1;
		}
		if (this.runBranch(this.extra == 1, keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    case 73: {
		this.finished = 1;
		break;
	    }
	    case 74: {
		this.finished = 1;
		break;
	    }
	    // Advances the stage's phase counter by one.
	    case 75: {
		final StageScreen instance = StageScreen.instance;
		++instance.phase;
		this.finished = 1;
		break;
	    }
	    case 76: {
		// loops: restarts its children once they have all finished
		if (this.updateChildren(keyCode) && !this.isFinished()) {
		    // All children finished and no break ended the loop, so the subtree is rewound and
		    // runs again from the first child on the next update.
		    this.reset();
		    break;
		}
		break;
	    }
	    // Discovery: with value 1, an already unlocked entry ends the node at once. A new entry is
	    // unlocked, rewarded, and then the type 20 branch runs (id 1).
	    case 77: {
		if (this.step == 0) {
		    switch (this.value) {
			case 1: {
			    if ((this.id = (StageScreen.instance.isUnlocked(this.extra) ? 0 : 1)) == 1) {
				StageScreen.instance.setUnlocked(this.extra);
				Item discovery;
				if ((discovery = GameData.findDiscovery(this.extra)) == null) {
				    break;
				}
				// The discovery's price is added to exploration and shown in a dialog with one of
				// two icons chosen by discovery.kind.
				ScriptNode.stage.exploration += discovery.price;
				final Image image;
				if ((image = ResourcePack.open("/s.pak").getImage("/sk_" + ((discovery.kind == 7) ? 2 : 4) + ".png")) != null) {
				    final DialogBox dialogBox;
				    (dialogBox = new DialogBox("\u63a2\u7d22\u7ecf\u9a8c\u589e\u52a0:#F0D419" + discovery.price + "#", image)).setTitle("发现" + discovery.name);
				    dialogBox.instant = false;
				    dialogBox.run();
				}
				// The title is re-chosen after the exploration gain. A changed name shows the new
				// title's bonuses and adds 5 energy.
				final String oldTitle = ScriptNode.stage.currentTitle.name;
				ScriptNode.stage.selectTitle();
				if (!oldTitle.equals(ScriptNode.stage.currentTitle.name)) {
				    new MessageBox("得到新的称号\n#B91F14" + ScriptNode.stage.currentTitle.name + "#!\n" + "战斗后经验加成" + "#B91F14" + ScriptNode.stage.currentTitle.expBonus + "%#\n" + "战斗后最少生命者恢复生命" + "#B91F14" + ScriptNode.stage.currentTitle.hpRecovery + "#\n" + "战斗后最少内力者恢复内力" + "#B91F14" + ScriptNode.stage.currentTitle.mpRecovery + "#").run();
				    ScriptNode.stage.addEnergy(5);
				    new MessageBox("成就增加#B91F145#!\n当前成就达到了#B91F14 " + ScriptNode.stage.energy + " #!").run();
				    break;
				}
				break;
			    }
			    else {
				this.finished = 1;
				return;
			    }
			}
		    }
		    ++this.step;
		}
		// id 0 selects the type 19 branch. For values other than 1, id keeps its value from
		// reading, which is zero for this node.
		if (this.runBranch(this.id == 0, keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    // Adds a quest entry built from value, text, label and the main flag in extra, then
	    // announces it.
	    case 78: {
		this.finished = 1;
		final SkillEntry skillEntry;
		(skillEntry = new SkillEntry()).type = this.value;
		skillEntry.name = this.text;
		skillEntry.desc = this.label;
		skillEntry.isMain = (this.extra == 1);
		ScriptNode.stage.addQuest(skillEntry);
		new MessageBox("增加新任务:\n#B91F14" + skillEntry.name + "#").run();
		break;
	    }
	    // Removes quest value and announces it only if one was removed.
	    case 79: {
		this.finished = 1;
		SkillEntry skillEntry;
		if ((skillEntry = ScriptNode.stage.removeQuest(this.value)) != null) {
		    new MessageBox("任务:#B91F14" + skillEntry.name + "#" + "完成").run();
		}
		break;
	    }
	    case 80: {
		this.runSpecialEvent();
		break;
	    }
	    // Equipment test: with value 2, id becomes 0 when party member extra exists and has count
	    // equipped. That selects the type 19 branch; otherwise type 20 runs.
	    case 81: {
		if (this.step == 0) {
		    switch (this.value) {
			case 2: {
			    final Hero partyById;
			    this.id = (((partyById = ScriptNode.stage.getPartyById(this.extra)) == null) ? 1 : (partyById.isEquipped(this.count) ? 0 : 1));
			    break;
			}
		    }
		    ++this.step;
		}
		if (this.runBranch(this.id == 0, keyCode)) {
		    this.finished = 1;
		    break;
		}
		break;
	    }
	    // Any unlisted type completes in its first update without effect.
	    default: {
		this.finished = 1;
		break;
	    }
	}
    }
    
    // runs the first child of type 19 when the condition holds, or of type 20 when it does not
    private boolean runBranch(final boolean condition, final int keyCode) {
	// With no children there is no branch to run, so the caller treats the node as done.
	if (this.children == null) {
	    return true;
	}
	// The first child of the matching type is run and decides completion. Later children of the
	// same type are never reached.
	for (int i = 0; i < this.children.length; ++i) {
	    if (this.children[i].type == 19 && condition) {
		this.children[i].update(keyCode);
		return this.children[i].isFinished();
	    }
	    if (this.children[i].type == 20 && !condition) {
		this.children[i].update(keyCode);
		return this.children[i].isFinished();
	    }
	}
	// When no child matches the outcome, the node completes.
	return true;
    }
    
    /**
     * kind 1 turns follow mode on and stacks every follower onto the leader's position and facing.
     * Any other kind turns it off and leaves positions alone.
     */
    private void applyFollowMode() {
	this.finished = 1;
	ScriptNode.stage.followMode = (this.kind == 1);
	if (ScriptNode.stage.followMode && ScriptNode.stage.party != null) {
	    for (int i = ScriptNode.stage.party.length - 1; i >= 1; --i) {
		final Hero hero = ScriptNode.stage.party[i];
		hero.offsetX = ScriptNode.stage.party[0].offsetX;
		hero.offsetY = ScriptNode.stage.party[0].offsetY;
		hero.setFacing(ScriptNode.stage.party[0].getFacing());
		hero.updateAction(false);
	    }
	}
    }
    
    /**
     * Searches the parents only, never this node, for the nearest node of the given type, or
     * returns null.
     */
    private ScriptNode findAncestor(final int type) {
	for (ScriptNode scriptNode = this.parent; scriptNode != null; scriptNode = scriptNode.parent) {
	    if (scriptNode.type == type) {
		return scriptNode;
	    }
	}
	return null;
    }
    
    // runs the children one after another; true once the last one has finished
    private boolean updateChildren(final int keyCode) {
	if (this.children == null || this.children.length == 0) {
	    return true;
	}
	// A child index past the end also counts as done, which covers a type 28 that set the parent
	// finished mid-run.
	if (this.childIndex >= this.children.length) {
	    return true;
	}
	final ScriptNode child;
	// A null entry from a failed read is skipped but still uses up this update.
	if ((child = this.children[this.childIndex]) == null) {
	    ++this.childIndex;
	    return false;
	}
	child.update(keyCode);
	// Only one child advances per call, so a child that finishes instantly still lets the next
	// child start only on the following update.
	if (child.isFinished()) {
	    ++this.childIndex;
	    if (this.childIndex >= this.children.length) {
		return true;
	    }
	}
	return false;
    }
}
