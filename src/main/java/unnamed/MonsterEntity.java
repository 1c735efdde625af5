package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MonsterEntity extends Hero
{
  public int hitPoints = 0;
  public int attack2 = 0;
  public int defense2 = 0;
  public int speed = 0;
  public int moveMode = 0;
  public byte rangeX = 0;
  public byte rangeY = 0;
  public int spawnType = -1;
  public byte state = 1;
  public int flags = 0;
  public byte rewardId = -1;
  private byte lifeTurns = 15;
  public int ageTicks = 0;
  public boolean enraged = false;
  public String nameKey = null;
  public String sourceKey = null;
  public String soundKey = null;
  public short dropX = -1;
  public short dropY = 0;
  public boolean hasBox = false;

  public boolean active = false;
  public byte direction = 0;
  private Animation effect = null;
  private int cooldown = 0;
  private long nextActionTime = 0L;

  public MonsterEntity() {
    category = 1;
  }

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
    Sprite localHero = StageScreen.instance.party[0];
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
      Sprite localObject = localHero;
      MonsterEntity localEnemy = this;
      if ((localObject != null) && (Math.abs(localEnemy.tileX - localObject.getTileX()) <= localEnemy.rangeX) && (Math.abs(localEnemy.tileY - localObject.getTileY()) <= localEnemy.rangeY)) {
        nextActionTime = (System.currentTimeMillis() + 500L);
        MonsterEntity localObject2 = localEnemy;
        Sprite localObject1;
        // step towards the leading party member, trying each direction in turn
        if (((localObject1 = StageScreen.instance.party[0]).getTileX() < localObject2.getTileX()) &&
          StageScreen.instance.map.isWalkableAt(localObject2.getAdjacentTile(1)))
          localObject2.setFacing(1);
        else if ((localObject1.getTileX() > localObject2.getTileX()) &&
          StageScreen.instance.map.isWalkableAt(localObject2.getAdjacentTile(0)))
          localObject2.setFacing(0);
        else if ((localObject1.getTileY() < localObject2.getTileY()) &&
          StageScreen.instance.map.isWalkableAt(localObject2.getAdjacentTile(3)))
          localObject2.setFacing(3);
        else {
          if ((localObject1.getTileY() <= localObject2.getTileY()) || 
            (!StageScreen.instance.map.isWalkableAt(localObject2.getAdjacentTile(2))))
            return;
          localObject2.setFacing(2);
        }

        localObject2.updateAction(true);
        localObject2.cooldown = 24;
        return;
      }
    }
    nextActionTime = (System.currentTimeMillis() + 3000L + GameUtils.randomBelow(-2000));
    MonsterEntity localMonster = this;
    int i = GameUtils.randomBelow(4);
    TileMap localTileMap = StageScreen.instance.map;
    for (int j = 0; j < 4; j++) {
      i = (i + 1) % 4;
      localMonster.setFacing(i);
      int[] arrayOfInt = localMonster.getFrontTile();
      if ((localTileMap.isWalkable(arrayOfInt[0], arrayOfInt[1])) && 
        (Math.abs(arrayOfInt[0] - localMonster.tileX) <= localMonster.rangeX) && 
        (Math.abs(arrayOfInt[1] - localMonster.tileY) <= localMonster.rangeY)) {
        localMonster.cooldown = 24;
        localMonster.updateAction(true);
        break;
      }
    }
  }

  public final void readState(DataInputStream paramDataInputStream)
    throws IOException
  {
    this.typeId = paramDataInputStream.readShort();
    this.name = paramDataInputStream.readUTF();
    this.spriteName = paramDataInputStream.readUTF();
    this.baseTypeId = paramDataInputStream.readByte();
    MonsterEntity localObject = this;
    int indexOf;
    if ((localObject.spriteName != null) && ((indexOf = localObject.spriteName.indexOf("r")) >= 0)) {
      try {
        localObject.baseTypeId = Integer.parseInt(localObject.spriteName.substring(indexOf + 1));
      }
      catch (Exception localException)
      {
      }
    }
    this.offsetX = (GameUtils.toUnsignedInt(paramDataInputStream.readByte()) * 24);
    this.offsetY = (GameUtils.toUnsignedInt(paramDataInputStream.readByte()) * 24);
    this.spawnType = paramDataInputStream.readByte();
    this.hitPoints = paramDataInputStream.readByte();
    this.attack2 = paramDataInputStream.readByte();
    this.defense2 = paramDataInputStream.readByte();
    this.speed = paramDataInputStream.readByte();
    // packed flags: visible, locked, active, explicit action, mode (2 bits), move mode
    byte i = paramDataInputStream.readByte();
    this.visible = ((i & 0x1) != 0);
    this.locked = ((i & 0x2) != 0);
    this.active = ((i & 0x4) != 0);
    boolean j = (i & 0x8) != 0;
    this.mode = ((byte)(i >> 4 & 0x3));
    this.moveMode = ((i & 0x40) >> 6);
    this.rangeX = paramDataInputStream.readByte();
    this.rangeY = paramDataInputStream.readByte();
    this.tileX = getTileX();
    this.tileY = getTileY();
    this.direction = paramDataInputStream.readByte();
    if (j)
      this.savedAction = paramDataInputStream.readByte();
    else {
      setFacing(paramDataInputStream.readByte());
    }if ((this.mode == 1) && (!j))
      this.savedAction = 0;
    else if (!j) {
      MonsterEntity localSprite = this;
      int k = 0;
      switch (localSprite.facing) {
      case 2:
        k = 5;
        break;
      case 1:
      case 0:
        k = 4;
        break;
      case 3:
        k = 3;
      }

      k -= 3;
      localSprite.savedAction = k;

      this.savedMirrored = (this.facing == 0);
    }
    this.state = paramDataInputStream.readByte();
    if (this.state == 2) {
      this.flags = paramDataInputStream.readInt();
      this.rewardId = paramDataInputStream.readByte();
      this.lifeTurns = paramDataInputStream.readByte();
      this.spawnType = 2;
      this.hitPoints = 1;
      this.attack2 = 1;
      this.defense2 = 1;
      this.speed = 1;
      this.nameKey = paramDataInputStream.readUTF();
      this.sourceKey = paramDataInputStream.readUTF();
      this.soundKey = paramDataInputStream.readUTF();
    } else if (this.state == 3) {
      this.dropX = paramDataInputStream.readShort();
      this.dropY = paramDataInputStream.readShort();
      this.hasBox = paramDataInputStream.readBoolean();
      this.mode = 1;

      if (this.hasBox)
        this.spriteName = "a_box_2";
      else
        this.spriteName = "a_box_1";
    }
  }

  public final byte[] toBytes()
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try {
      localDataOutputStream.writeByte(GameUtils.toSignedByte(getTileX()));
      localDataOutputStream.writeByte(GameUtils.toSignedByte(getTileY()));
      localDataOutputStream.writeByte(GameUtils.toSignedByte(this.tileX));
      localDataOutputStream.writeByte(GameUtils.toSignedByte(this.tileY));
      localDataOutputStream.writeByte(this.moveMode);
      localDataOutputStream.writeByte(this.rangeX);
      localDataOutputStream.writeByte(this.rangeY);
      localDataOutputStream.writeByte((byte)((this.visible ? 1 : 0) << 2 | (this.locked ? 1 : 0) << 1 | (this.active ? 1 : 0)));
      localDataOutputStream.writeByte(this.facing);
      localDataOutputStream.writeByte(this.animator == null ? -1 : this.actionIndex);
      localDataOutputStream.writeByte(this.spawnType);
      localDataOutputStream.writeUTF(this.spriteName == null ? "" : this.spriteName);
      localDataOutputStream.writeByte(this.animator == null ? -1 : this.animator.getFrameIndex());
      localDataOutputStream.writeBoolean(this.animator == null ? false : this.animator.isMirrored());
      localDataOutputStream.writeByte(this.baseTypeId);
      localDataOutputStream.writeByte(this.direction);
      if (this.state == 2)
        localDataOutputStream.writeBoolean(this.enraged);
      return localByteArrayOutputStream.toByteArray();
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
      return null;
    }
    finally
    {
      GameUtils.closeOutputStream(localByteArrayOutputStream);
      GameUtils.closeOutputStream(localDataOutputStream);
    }
  }

  public final void restoreState(DataInputStream paramDataInputStream)
  {
    try
    {
      int tileX = GameUtils.toUnsignedInt(paramDataInputStream.readByte());
      int tileY = GameUtils.toUnsignedInt(paramDataInputStream.readByte());
      this.offsetX = (tileX * 24);
      this.offsetY = (tileY * 24);
      this.cooldown = 0;
      this.tileX = GameUtils.toUnsignedInt(paramDataInputStream.readByte());
      this.tileY = GameUtils.toUnsignedInt(paramDataInputStream.readByte());
      this.moveMode = paramDataInputStream.readByte();
      this.rangeX = paramDataInputStream.readByte();
      this.rangeY = paramDataInputStream.readByte();
      byte b = paramDataInputStream.readByte();
      this.visible = ((b & 0x4) != 0);
      this.locked = ((b & 0x2) != 0);
      this.active = ((b & 0x1) != 0);
      setFacing(paramDataInputStream.readByte());
      this.savedAction = paramDataInputStream.readByte();
      this.spawnType = paramDataInputStream.readByte();
      this.spriteName = paramDataInputStream.readUTF();
      this.savedFrame = paramDataInputStream.readByte();
      this.savedMirrored = paramDataInputStream.readBoolean();
      this.baseTypeId = paramDataInputStream.readByte();
      this.direction = paramDataInputStream.readByte();
      if (this.state == 2)
        this.enraged = paramDataInputStream.readBoolean();
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }
  }

  public final boolean isFlagged() {
    return (this.flags >> 24 & 0x2) != 0;
  }

  public final void draw(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    super.draw(paramGraphics, paramInt1, paramInt2);

    int y = paramInt2;
    int x = paramInt1;
    Graphics gfx = paramGraphics;
    MonsterEntity localAnimatedSprite = this;
    if (localAnimatedSprite.effect != null)
      localAnimatedSprite.effect.draw(gfx, x, y - 60);
  }

  public final void reloadEffect() {
    this.effect = null;
    switch (this.direction)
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
    reloadEffect();
  }

  public final void update()
  {
    super.update();

    if (this.effect != null)
      this.effect.advance();
    if (this.state == 2) {
      this.ageTicks += 1;
      if ((this.enraged) && (this.lifeTurns > 0) && 
        (this.ageTicks > 20 * this.lifeTurns)) {
        this.enraged = false;
        this.visible = true;
        this.active = true;

        this.locked = false;
        this.offsetX = (this.tileX * 24);
        this.offsetY = (this.tileY * 24);

        if (this.spritePack == null) {
          loadSprite();
          updateAction(false);
        }
      }
    }
  }
}
