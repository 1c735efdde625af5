/*
 * A map creature with a tile-based AI, a binary map-record loader, and a save/restore pair for its
 * runtime state. Pixel offsets are always tile × 24, and tileX/tileY hold the home tile captured
 * at load. updateAi either chases the party leader or wanders within rangeX/rangeY of that home
 * tile, advancing 3 px per call through cooldown. The state byte picks the record tail: state 2
 * carries flags, an encounter id, a respawn delay and three dialogue lines, while state 3 carries
 * loot and a box sprite. update handles respawning in state 2 after a tick delay, and marker picks
 * an overhead effect.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MonsterEntity extends Hero
{
  /**
   * Read from the map record; a state-2 record overwrites all four with 1.
   */
  public int reachLeft = 0;
  public int reachRight = 0;
  public int reachUp = 0;
  public int reachDown = 0;
  /**
   * updateAi only acts when this is 1 and at least one of rangeX and rangeY is non-zero.
   */
  public int moveMode = 0;
  /**
   * Maximum tile distance from the home tile, used both for chase detection and for wander
   * targets.
   */
  public byte rangeX = 0;
  public byte rangeY = 0;
  public int spawnType = -1;
  public byte state = 1;
  public int flags = 0;
  public byte encounterId = -1;
  /**
   * Units of 20 update ticks; the default 15 means respawn after more than 300 ticks, and 0
   * disables respawn.
   */
  private byte respawnDelay = 15;
  public int ageTicks = 0;
  public boolean respawnPending = false;
  public String preBattleLine = null;
  public String preBattleReply = null;
  public String postBattleLine = null;
  public short lootItemId = -1;
  public short lootAmount = 0;
  public boolean hasBox = false;

  public boolean active = false;
  public byte marker = 0;
  private Animation effect = null;
  /**
   * Pixels left in the current step: set to 24 (one tile) and reduced by 3 per updateAi call, so
   * one step takes 8 calls.
   */
  private int cooldown = 0;
  /**
   * Wall-clock milliseconds before the next chase or wander decision may be made.
   */
  private long nextActionTime = 0L;

  public MonsterEntity() {
    category = 1;
  }

  /**
   * Snaps the pixel offset to the current tile and cancels any step in progress.
   */
  public final void resetPosition()
  {
    offsetX = (getTileX() * 24);
    offsetY = (getTileY() * 24);
    cooldown = 0;
  }

  public final void updateAi()
  {
    if ((moveMode != 1) || ((rangeX == 0) && (rangeY == 0)))
      return;
    if (!active)
      return;
    Sprite leader = StageScreen.instance.party[0];
    // While mid-step, keep moving along facing; when the step ends, refresh the action and, in
    // state 2, let the stage check its triggers.
    if (cooldown > 0) {
      move(facing, 3);
      cooldown -= 3;
      if (cooldown <= 0) {
        updateAction(false);
        if (state == 2)
          StageScreen.instance.checkTriggers();
      }
      return;
    } else if ((cooldown > 0) || (nextActionTime >= System.currentTimeMillis())) {
      return;
    }
    if (state == 2) {
      // Distances are measured from the home tile, not the current one, so the creature chases
      // only while the leader stays near its home.
      if ((leader != null) && (Math.abs(tileX - leader.getTileX()) <= rangeX) && (Math.abs(tileY - leader.getTileY()) <= rangeY)) {
        nextActionTime = (System.currentTimeMillis() + 500L);
        // step towards the leading party member, trying each direction in turn
        if ((leader.getTileX() < getTileX()) &&
          StageScreen.instance.map.isWalkableAt(getAdjacentTile(1)))
          setFacing(1);
        else if ((leader.getTileX() > getTileX()) &&
          StageScreen.instance.map.isWalkableAt(getAdjacentTile(0)))
          setFacing(0);
        else if ((leader.getTileY() < getTileY()) &&
          StageScreen.instance.map.isWalkableAt(getAdjacentTile(3)))
          setFacing(3);
        else {
          // Tries left, right, up, then down; if none is both toward the leader and walkable it
          // returns without moving, though the 500 ms delay has already been set.
          if ((leader.getTileY() <= getTileY()) || 
            (!StageScreen.instance.map.isWalkableAt(getAdjacentTile(2))))
            return;
          setFacing(2);
        }

        updateAction(true);
        cooldown = 24;
        return;
      }
    }
    nextActionTime = (System.currentTimeMillis() + 3000L + GameUtils.randomBelow(-2000));
    // i is incremented before use, so the first direction tried is (i+1)%4. For example, a start
    // of 3 tries 0, 1, 2, 3, and the first walkable in-range front tile starts the step.
    int i = GameUtils.randomBelow(4);
    TileMap map = StageScreen.instance.map;
    for (int j = 0; j < 4; j++) {
      i = (i + 1) % 4;
      setFacing(i);
      int[] front = getFrontTile();
      if ((map.isWalkable(front[0], front[1])) && 
        (Math.abs(front[0] - tileX) <= rangeX) && 
        (Math.abs(front[1] - tileY) <= rangeY)) {
        cooldown = 24;
        updateAction(true);
        break;
      }
    }
  }

  public final void readState(DataInputStream in)
    throws IOException
  {
    // Field order here fixes the map record format: type, name, sprite, base type, tile, spawn,
    // reach, flag bits, range, marker, then action or facing, then state and its tail.
    this.typeId = in.readShort();
    this.name = in.readUTF();
    this.spriteName = in.readUTF();
    this.baseTypeId = in.readByte();
    int indexOf;
    // An "r" in the sprite name overrides baseTypeId with the number after it: "a_r12" gives 12,
    // while a non-numeric tail leaves the byte value in place.
    if ((this.spriteName != null) && ((indexOf = this.spriteName.indexOf("r")) >= 0)) {
      try {
        this.baseTypeId = Integer.parseInt(this.spriteName.substring(indexOf + 1));
      }
      catch (Exception e)
      {
      }
    }
    // Tiles are read unsigned (0..255) and scaled to pixels.
    this.offsetX = (GameUtils.toUnsignedInt(in.readByte()) * 24);
    this.offsetY = (GameUtils.toUnsignedInt(in.readByte()) * 24);
    this.spawnType = in.readByte();
    this.reachLeft = in.readByte();
    this.reachRight = in.readByte();
    this.reachUp = in.readByte();
    this.reachDown = in.readByte();
    // packed flags: visible, locked, active, explicit action, mode (2 bits), move mode
    byte bits = in.readByte();
    this.visible = ((bits & 0x1) != 0);
    this.locked = ((bits & 0x2) != 0);
    this.active = ((bits & 0x4) != 0);
    boolean explicitAction = (bits & 0x8) != 0;
    // Bits 4-5 give mode and bit 6 gives moveMode; for example, bits 0x45 gives visible, active,
    // mode 0 and moveMode 1.
    this.mode = ((byte)(bits >> 4 & 0x3));
    this.moveMode = ((bits & 0x40) >> 6);
    this.rangeX = in.readByte();
    this.rangeY = in.readByte();
    // Captures the home tile from the offsets just read.
    this.tileX = getTileX();
    this.tileY = getTileY();
    this.marker = in.readByte();
    // The explicit bit decides whether the next byte is a saved action or a facing.
    if (explicitAction)
      this.savedAction = in.readByte();
    else {
      setFacing(in.readByte());
    }if ((this.mode == 1) && (!explicitAction))
      this.savedAction = 0;
    else if (!explicitAction) {
      // Default action from facing: facing 2 gives 2, facings 0 and 1 give 1, and facing 3 gives
      // 0. Only facing 0 is marked mirrored.
      int action = 0;
      switch (this.facing) {
      case 2:
        action = 5;
        break;
      case 1:
      case 0:
        action = 4;
        break;
      case 3:
        action = 3;
      }

      action -= 3;
      this.savedAction = action;

      this.savedMirrored = (this.facing == 0);
    }
    this.state = in.readByte();
    // State 2 forces spawnType 2 and a reach of 1 on every side before reading its tail.
    if (this.state == 2) {
      this.flags = in.readInt();
      this.encounterId = in.readByte();
      this.respawnDelay = in.readByte();
      this.spawnType = 2;
      this.reachLeft = 1;
      this.reachRight = 1;
      this.reachUp = 1;
      this.reachDown = 1;
      this.preBattleLine = in.readUTF();
      this.preBattleReply = in.readUTF();
      this.postBattleLine = in.readUTF();
    } else if (this.state == 3) {
      this.lootItemId = in.readShort();
      this.lootAmount = in.readShort();
      this.hasBox = in.readBoolean();
      // Loot records force mode 1 and pick the box sprite from hasBox.
      this.mode = 1;

      if (this.hasBox)
        this.spriteName = "a_box_2";
      else
        this.spriteName = "a_box_1";
    }
  }

  public final byte[] toBytes()
  {
    // The snapshot layout must match restoreState byte for byte. Note that the flag bits here put
    // visible at bit 2 and active at bit 0, the reverse of the map record.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(buffer);
    try {
      output.writeByte(GameUtils.toSignedByte(getTileX()));
      output.writeByte(GameUtils.toSignedByte(getTileY()));
      // Home tile follows the current tile.
      output.writeByte(GameUtils.toSignedByte(this.tileX));
      output.writeByte(GameUtils.toSignedByte(this.tileY));
      output.writeByte(this.moveMode);
      output.writeByte(this.rangeX);
      output.writeByte(this.rangeY);
      output.writeByte((byte)((this.visible ? 1 : 0) << 2 | (this.locked ? 1 : 0) << 1 | (this.active ? 1 : 0)));
      output.writeByte(this.facing);
      // -1 is written for action and frame when there is no animator.
      output.writeByte(this.animator == null ? -1 : this.actionIndex);
      output.writeByte(this.spawnType);
      output.writeUTF(this.spriteName == null ? "" : this.spriteName);
      output.writeByte(this.animator == null ? -1 : this.animator.getFrameIndex());
      output.writeBoolean(this.animator == null ? false : this.animator.isMirrored());
      output.writeByte(this.baseTypeId);
      output.writeByte(this.marker);
      // The state itself is not written, so the reader must already hold the same state to know
      // whether this trailing boolean exists.
      if (this.state == 2)
        output.writeBoolean(this.respawnPending);
      return buffer.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
      // An IOException yields null instead of bytes.
      return null;
    }
    finally
    {
      GameUtils.closeOutputStream(buffer);
      GameUtils.closeOutputStream(output);
    }
  }

  /**
   * Reads toBytes' layout: the current tile sets the offsets and the next pair sets the home tile.
   * Resetting cooldown drops any half-finished step.
   */
  public final void restoreState(DataInputStream in)
  {
    try
    {
      int tileX = GameUtils.toUnsignedInt(in.readByte());
      int tileY = GameUtils.toUnsignedInt(in.readByte());
      this.offsetX = (tileX * 24);
      this.offsetY = (tileY * 24);
      this.cooldown = 0;
      this.tileX = GameUtils.toUnsignedInt(in.readByte());
      this.tileY = GameUtils.toUnsignedInt(in.readByte());
      this.moveMode = in.readByte();
      this.rangeX = in.readByte();
      this.rangeY = in.readByte();
      byte bits = in.readByte();
      this.visible = ((bits & 0x4) != 0);
      this.locked = ((bits & 0x2) != 0);
      this.active = ((bits & 0x1) != 0);
      setFacing(in.readByte());
      this.savedAction = in.readByte();
      this.spawnType = in.readByte();
      this.spriteName = in.readUTF();
      this.savedFrame = in.readByte();
      this.savedMirrored = in.readBoolean();
      this.baseTypeId = in.readByte();
      this.marker = in.readByte();
      if (this.state == 2)
        this.respawnPending = in.readBoolean();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public final boolean allowsDefeat() {
    // Tests bit 1 of the top byte (mask 0x02000000); for example, flags 0x02000000 returns true.
    return (this.flags >> 24 & 0x2) != 0;
  }

  public final void draw(Graphics graphics, int x, int y)
  {
    super.draw(graphics, x, y);

    if (this.effect != null)
      this.effect.draw(graphics, x, y - 60);
  }

  public final void reloadEffect() {
    this.effect = null;
    // Markers 1 and 2 pick sequences 1 and 0 of the same pack; any other marker leaves no effect.
    switch (this.marker)
    {
    case 1:
      this.effect = FrameSet.loadSequence("a_r128", 1, -1, false);
      break;
    case 2:
      this.effect = FrameSet.loadSequence("a_r128", 0, -1, false);
    }
  }

  public final void loadSprite()
  {
    super.loadSprite();
    // Reloading the sprite also rebuilds the marker effect.
    reloadEffect();
  }

  public final void update()
  {
    super.update();

    if (this.effect != null)
      this.effect.advance();
    if (this.state == 2) {
      this.ageTicks += 1;
      // Respawn needs a pending flag, a positive delay, and more than 20 × respawnDelay ticks
      // since ageTicks began counting.
      if ((this.respawnPending) && (this.respawnDelay > 0) && 
        (this.ageTicks > 20 * this.respawnDelay)) {
        this.respawnPending = false;
        this.visible = true;
        this.active = true;

        this.locked = false;
        // Returns the creature to its home tile, visible, active and unlocked.
        this.offsetX = (this.tileX * 24);
        this.offsetY = (this.tileY * 24);

        // The sprite is loaded only if none is present, followed by an action refresh.
        if (this.spritePack == null) {
          loadSprite();
          updateAction(false);
        }
      }
    }
  }
}
