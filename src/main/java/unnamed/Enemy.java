/*
 * Builds an enemy combatant from a binary record, then answers battle queries: a random item drop,
 * a random usable skill, and the first summon entry (item id 2056). Skills are ItemSlot entries
 * kept in load order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Combatant implements Drawable
{
	public int gold;
	private int dropId;
	private int dropChance;
	private Vector skills;
	public final static int[] expBarColors;
	private static int paletteSize;
	private static int panelSize;
	
	static {
		// Six colours give paletteSize 7, so panelSize is 2 + 16*3 + 2 = 52, the row height that
		// getHeight reports.
		paletteSize = (expBarColors = new int[]{16512676, 16773700, 9018372, 9018372, 16642626, 8953609}).length+1;
		panelSize = 2+(paletteSize+9)*3+2;
	}
	
	public Enemy()
	{
		super((byte)3);
		gold = 0;
		dropId = -1;
		dropChance = -1;
		skills = new Vector();
	}
	
	public final Item rollDrop() {
		// No drop unless dropChance is positive and dropId is not negative; then the
		// randomBelow(100) roll must not exceed dropChance.
		if (dropChance > 0 && dropId >= 0 && GameUtils.randomBelow(100) <= dropChance) {
			return GameData.findItem(dropId);
		}
		return null;
	}
	
	public final int getHeight() {
		return Enemy.panelSize;
	}
	
	public final void draw(final Graphics graphics,final int x,final int y, final int width, final boolean selectAll) {
	}
	
	/**
	 * Fields are read in a fixed order. hp and mp start equal to their maxima, and the byte after
	 * critChance is skipped. Skill entries whose id is unknown or whose quantity is not positive
	 * are dropped.
	 */
	public static Enemy read(final DataInputStream in) throws IOException {
		final Enemy enemy = new Enemy();
		enemy.typeId = in.readShort();
		enemy.name = in.readUTF();
		enemy.spriteName = in.readUTF();
		enemy.faction = in.readByte();
		enemy.level = in.readByte();
		enemy.maxHp = (enemy.hp = in.readShort());
		enemy.maxMp = (enemy.mp = in.readShort());
		enemy.attack = in.readShort();
		enemy.defense = in.readShort();
		enemy.agility = in.readShort();
		enemy.critChance = in.readByte();
		in.readByte();
		enemy.statusSusceptibility = in.readByte();
		enemy.exp = in.readShort();
		enemy.gold = in.readShort();
		enemy.dropId = in.readShort();
		enemy.dropChance = in.readByte();
		final byte count = in.readByte();
		for (int i = 0; i < count; i++) {
			final ItemRecord item = GameData.findSkill(in.readShort());
			final byte qty = in.readByte();
			if (item != null && qty > 0) {
				final ItemSlot entry = new ItemSlot(item, qty);
				enemy.skills.addElement(entry);
			}
		}
		return enemy;
	}

	public final ItemSlot pickRandomSkill() {
		final Vector dropPool = new Vector();
		for (int i = 0; i < skills.size(); i++) {
			final ItemSlot entry = (ItemSlot)skills.elementAt(i);
			if (entry.item != null && entry.count > 0 && entry.item.itemId != 2056) {
				dropPool.addElement(entry);
			}
		}
		// Only a roll below 60 returns a skill, and id 2056 is never picked here, which leaves
		// that entry to findSummon.
		if (GameUtils.randomBelow(100) < 60 && dropPool.size() > 0) {
			return (ItemSlot)dropPool.elementAt(GameUtils.randomBelow(dropPool.size()));
		}
		return null;
	}

	public final ItemSlot findSummon() {
		if (skills == null) {
			return null;
		}

		for (int i = 0; i < skills.size(); i++) {
			final ItemSlot entry = (ItemSlot)skills.elementAt(i);
			if (entry.count > 0 && entry.item.itemId == 2056) {
				return entry;
			}
		}
		return null;
	}
}
