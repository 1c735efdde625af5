/*
 * Models one party member: reading its definition from a stream, levelling it, deriving its combat
 * stats, saving and restoring its state as bytes, and drawing its status card and icon. load reads
 * base stats, growth rates and starting equipment, creates the five attribute effects, then calls
 * levelUp once per starting level; each call recomputes stats and may learn a skill from
 * skillTable. recalculateStats rebuilds every derived stat from base values, level, attributes and
 * equipment, which is why load, levelUp, equip, unequip and deserialize call it. serialize and
 * deserialize share one field order that differs from load's.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero extends Combatant {
  public int tileX = 0;
  public int tileY = 0;
  /**
   * Set together with typeId by load and deserialize; nothing here changes typeId afterwards.
   */
  public int baseTypeId = -1;
  public boolean marked = false;
  public boolean locked = false;
  private boolean enabled = true;
  private byte weaponType = 0;
  /**
   * Placeholder until the first levelUp, which replaces it with the level formula.
   */
  public int expToNext = 50;
  /**
   * Per-level growth rates; recalculateStats multiplies most of them by the current level.
   */
  private int hpGrowth = 0;
  private int mpGrowth = 0;
  private int attackGrowth = 0;
  private int defenseGrowth = 0;
  private int agilityGrowth = 0;
  private int dodgeGrowth = 0;
  private int luckGrowth = 0;
  // pairs of (level, skill id) learned on level up
  public short[] skillTable = null;
  /**
   * Holds SkillSlot entries; addSkill keeps at most one per skill id by updating an existing entry
   * instead of adding another.
   */
  private Vector skills = new Vector();
  /**
   * Indices 0 to 4 each feed different stats in recalculateStats, so all five must exist before
   * any recalculation.
   */
  public AttributeEffect[] attributes = new AttributeEffect[5];
  /**
   * Slot 0 holds the weapon, whose type varies per hero (see getSlotType); slots 1 to 6 take fixed
   * item types.
   */
  public EquipmentItem[] equipment = new EquipmentItem[7];
  /**
   * drawCard moves down one pixel row per colour, so each bar is as tall as its colour array: five
   * rows here and four for the experience bar.
   */
  private static int[] hpBarColors = {12134160, 16207936, 12134413, 10291465, 12134413};
  private static int[] mpBarColors = {9623, 3577067, 75159, 921452, 75157};
  private static int[] energyBarColors = {12098583, 15124281, 12098583, 8942355, 12164376};
  private static int[] expBarColors = {856614, 10862542, 10862542, 856614};
  // x, y, width, height of the icon inside each hero's sprite sheet
  private static int[][] iconRegions = {{26, 0, 28, 27}, {52, 0, 25, 26}, {50, 0, 26, 27}, {44, 0, 23, 26}, {22, 0, 24, 25}};

  public Hero() {
    super((byte)2);
  }

  /**
   * Reads a hero definition in a fixed field order; skillTables is indexed by the type id just
   * read.
   */
  public final void load(DataInputStream input, short[][] skillTables) throws IOException {
    this.baseTypeId = this.typeId = input.readByte();
    // An out-of-range type id or null table leaves skillTable null, so levelUp teaches no skills.
    if (skillTables != null && this.typeId >= 0 && this.typeId < skillTables.length) {
      this.skillTable = skillTables[this.typeId];
    }

    this.name = input.readUTF();
    this.spriteName = input.readUTF();
    this.enabled = input.readBoolean();
    byte startLevel = input.readByte();
    this.baseHp = input.readShort();
    this.baseMp = input.readShort();
    this.baseAttack = input.readShort();
    this.baseDefense = input.readShort();
    this.baseDodge = input.readShort();
    this.baseAgility = input.readShort();
    this.baseLuck = input.readShort();
    this.hpGrowth = input.readByte();
    this.mpGrowth = input.readByte();
    this.attackGrowth = input.readByte();
    this.defenseGrowth = input.readByte();
    this.dodgeGrowth = input.readByte();
    this.agilityGrowth = input.readByte();
    this.luckGrowth = input.readByte();
    this.weaponType = input.readByte();
    // The stream stores slot 5 before slot 4, so the array index and the read order differ for
    // those two.
    this.equipment[0] = GameData.findEquipment(input.readShort());
    this.equipment[1] = GameData.findEquipment(input.readShort());
    this.equipment[2] = GameData.findEquipment(input.readShort());
    this.equipment[3] = GameData.findEquipment(input.readShort());
    this.equipment[5] = GameData.findEquipment(input.readShort());
    this.equipment[4] = GameData.findEquipment(input.readShort());
    this.equipment[6] = GameData.findEquipment(input.readShort());

    // Created before levelling because recalculateStats reads all five entries and would fail on a
    // null one.
    for (int index = 0; index < this.attributes.length; ++index) {
      this.attributes[index] = new AttributeEffect(index, 1);
    }

    // Each call raises the level by one and may learn that level's skill, so a start level of 3
    // runs the skill lookup for three successive levels.
    for (int index = 0; index < startLevel; ++index) {
      this.levelUp();
    }

    // Experience restarts at zero after levelling, and HP and MP are filled from the final
    // recalculated maxima.
    this.exp = 0;
    this.mode = 2;
    this.recalculateStats();
    this.hp = this.maxHp;
    this.mp = this.maxMp;
  }

  public void draw(Graphics graphics, int x, int y) {
    if(this.animator != null) this.animator.draw(graphics, x, y);
  }

  /**
   * Integer percentage, e.g. exp 18 of expToNext 36 gives 50.
   */
  public final int expPercent() {
    return this.exp * 100 / this.expToNext;
  }

  /**
   * Returns the full saved state, or null if writing throws; growth rates go out as shorts
   * although load reads them as bytes.
   */
  public final byte[] serialize() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(buffer);

    byte[] result;
    try {
      output.writeShort(this.typeId);
      output.writeUTF(this.name);
      output.writeUTF(this.spriteName);
      output.writeByte(this.facing);
      output.writeBoolean(this.enabled);
      output.writeByte(this.level);
      output.writeInt(this.exp);
      output.writeInt(this.expToNext);
      output.writeShort(this.hp);
      output.writeShort(this.mp);
      output.writeByte(this.energy);
      output.writeShort(this.baseHp);
      output.writeShort(this.baseMp);
      output.writeShort(this.baseAttack);
      output.writeShort(this.baseDefense);
      output.writeShort(this.baseAgility);
      output.writeShort(this.baseDodge);
      output.writeShort(this.baseLuck);
      output.writeShort(this.hpGrowth);
      output.writeShort(this.mpGrowth);
      output.writeShort(this.attackGrowth);
      output.writeShort(this.defenseGrowth);
      output.writeShort(this.agilityGrowth);
      output.writeShort(this.dodgeGrowth);
      output.writeShort(this.luckGrowth);

      int index;
      // An empty slot is written as -1.
      for (index = 0; index < this.equipment.length; ++index) {
        output.writeShort(this.equipment[index] == null ? -1 : this.equipment[index].itemId);
      }

      // The skill count is a single byte, so the list must fit in one.
      output.writeByte(this.skills.size());

      for (index = 0; index < this.skills.size(); ++index) {
        ((SkillSlot)this.skills.elementAt(index)).write(output);
      }

      for (index = 0; index < this.attributes.length; ++index) {
        this.attributes[index].write(output);
      }

      result = buffer.toByteArray();
      return result;
    } catch (Exception exception) {
      exception.printStackTrace();
      result = null;
    } finally {
      GameUtils.closeOutputStream(buffer);
      GameUtils.closeOutputStream(output);
    }

    return result;
  }

  /**
   * Reads exactly the field order serialize writes; changing one without the other corrupts saves.
   * Exceptions are printed and swallowed, leaving the hero partly loaded.
   */
  public final void deserialize(DataInputStream input) {
    try {
      this.baseTypeId = this.typeId = input.readShort();
      this.name = input.readUTF();
      this.spriteName = input.readUTF();
      this.facing = input.readByte();
      this.enabled = input.readBoolean();
      this.level = input.readByte();
      this.exp = input.readInt();
      this.expToNext = input.readInt();
      this.hp = input.readShort();
      this.mp = input.readShort();
      this.energy = input.readByte();
      this.baseHp = input.readShort();
      this.baseMp = input.readShort();
      this.baseAttack = input.readShort();
      this.baseDefense = input.readShort();
      this.baseAgility = input.readShort();
      this.baseDodge = input.readShort();
      this.baseLuck = input.readShort();
      this.hpGrowth = input.readShort();
      this.mpGrowth = input.readShort();
      this.attackGrowth = input.readShort();
      this.defenseGrowth = input.readShort();
      this.agilityGrowth = input.readShort();
      this.dodgeGrowth = input.readShort();
      this.luckGrowth = input.readShort();

      int index;
      for (index = 0; index < this.equipment.length; ++index) {
        this.equipment[index] = GameData.findEquipment(input.readShort());
      }

      byte skillCount = input.readByte();

      for (index = 0; index < skillCount; ++index) {
        SkillSlot slot = SkillSlot.read(input);
        this.skills.addElement(slot);
      }

      // Replaces the constructor's array so every attribute comes from the saved data.
      this.attributes = new AttributeEffect[5];

      for (index = 0; index < this.attributes.length; ++index) {
        AttributeEffect attribute = AttributeEffect.read(input);
        this.attributes[index] = attribute;
      }

      // Derived stats are not saved, so they are rebuilt here from the restored fields.
      this.recalculateStats();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Raises the level by one, up to a cap of 30, and returns the skill learned at the new level, or
   * null if none.
   */
  public final ItemRecord levelUp() {
    if (this.level >= 30) {
      return null;
    } else {
      this.exp = GameUtils.clampValue(this.exp, -this.expToNext, Integer.MAX_VALUE, 0);
      ++this.level;
      // Threshold for the next level: level 1 gives (5+11)*1-6 = 10, level 2 gives (10+11)*2-6 =
      // 36, level 3 gives 72.
      this.expToNext = (this.level * 5 + 11) * this.level - 6;
      this.recalculateStats();
      if (this.skillTable != null) {
        // The table holds (level, skill id) pairs; stepping by two and stopping before the last
        // index ignores an unpaired trailing entry. Only the first pair matching the new level is
        // used, because the method returns on it.
        for (int index = 0; index < this.skillTable.length - 1; index += 2) {
          if (this.skillTable[index] == this.level) {
            ItemRecord skill;
            if ((skill = GameData.findSkill(this.skillTable[index + 1])) != null) {
              this.addSkill(skill, 1);
            }

            // reset runs on both return paths, after stats and skills have been updated.
            this.reset();
            return skill;
          }
        }
      }

      this.reset();
      return null;
    }
  }

  /**
   * Rebuilds every derived stat from scratch, so it may be called any number of times without
   * stacking bonuses.
   */
  public final void recalculateStats() {
    this.maxHp = this.baseHp;
    this.maxMp = this.baseMp;
    this.attack = this.baseAttack;
    this.defense = this.baseDefense;
    this.agility = this.baseAgility;
    this.dodge = this.baseDodge;
    this.luck = this.baseLuck;
    // Starts at zero because it comes only from equipment.
    this.rageRate = 0;
    // Example: base 20, level 2, attack growth 3 gives 20 + 4/2 + 6 + 10 = 38.
    this.attack += this.level * this.level / 2 + this.attackGrowth * this.level + 10;
    this.defense += this.level * this.level / 2 + this.defenseGrowth * this.level + 5;
    this.maxHp += this.level * this.hpGrowth + 10;
    this.maxMp += this.level * this.mpGrowth + 20;
    this.agility += this.level + this.agilityGrowth;
    this.dodge += this.level * this.dodgeGrowth;
    this.luck += this.level + this.luckGrowth * 10;
    // Attribute bonuses apply after level growth and before equipment, so the percentage bonuses
    // scale levelled stats but not gear; attack 38 with attribute 1 at level 1 becomes 38 +
    // 38*1/10 = 41.
    this.agility += this.attributes[0].level;
    this.dodge += this.attributes[0].level * 20;
    this.attack += this.attack * this.attributes[1].level / 10;
    this.maxMp += this.maxMp * this.attributes[2].level / 5;
    this.luck += this.attributes[3].level << 2;
    this.maxHp += this.maxHp * this.attributes[3].level / 10;
    this.defense += this.defense * this.attributes[4].level / 10;
    if (this.equipment != null) {
      for (int index = 0; index < this.equipment.length; ++index) {
        if (this.equipment[index] != null) {
          this.maxHp += this.equipment[index].life;
          this.maxMp += this.equipment[index].innerPower;
          this.attack += this.equipment[index].attack;
          this.defense += this.equipment[index].defense;
          this.agility += this.equipment[index].speed;
          this.dodge += this.equipment[index].bodySkill;
          this.luck += this.equipment[index].luck;
          this.rageRate += this.equipment[index].rageAbsorb;
        }
      }
    }

    // Counter chance grows with dodge, e.g. dodge 50 gives (50+150)/40 = 5, passed through
    // clampToRange with bounds 100 and 0.
    this.counterChance = (byte)GameUtils.clampToRange((this.dodge + 150) / 40, 100, 0);
    // Dodge and crit chance share one value; luck 55 gives 5, and block chance uses luck/5, giving
    // 11.
    this.dodgeChance = this.critChance = (byte)GameUtils.clampToRange(this.luck / 10, 100, 0);
    this.blockChance = (byte)GameUtils.clampToRange(this.luck / 5, 100, 0);
  }

  public final void addExp(int amount) {
    this.exp += amount;
  }

  public final Vector getSkillList() {
    return this.skills;
  }

  /**
   * Linear search; entries with no skill are skipped, and null is returned when nothing matches.
   */
  public final SkillSlot findSkill(int skillId) {
    if (this.skills == null) {
      return null;
    } else {
      for (int index = 0; index < this.skills.size(); ++index) {
        SkillSlot slot;
        if ((slot = (SkillSlot)this.skills.elementAt(index)).skill != null && slot.skill.itemId == skillId) {
          return slot;
        }
      }

      return null;
    }
  }

  /**
   * A null skill is ignored; the level passes through clampToRange with bounds 9 and 0, and an
   * already known skill only has its level overwritten.
   */
  public final void addSkill(ItemRecord skill, int requestedLevel) {
    if (skill != null) {
      int skillLevel = GameUtils.clampToRange(requestedLevel, 9, 0);

      for (int index = 0; index < this.skills.size(); ++index) {
        SkillSlot slot;
        if ((slot = (SkillSlot)this.skills.elementAt(index)).skill.itemId == skill.itemId) {
          slot.level = skillLevel;
          return;
        }
      }

      SkillSlot newSlot = new SkillSlot(skill, skillLevel);
      this.skills.addElement(newSlot);
    }
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Draws a status card: a round icon frame on the left, name and level, then HP, MP, energy and
   * experience bars in a 67-pixel column to the right.
   */
  public final void drawCard(Graphics graphics, int x, int y, Image nameImage, Image iconImage, Image levelImage) {
    graphics.setColor(7499624);
    graphics.fillRect(x, y + 12, 32, 27);
    graphics.fillArc(x, y + 4, 32, 32, 0, 360);
    graphics.setColor(9620);
    graphics.fillArc(x + 1, y + 5, 30, 30, 0, 360);
    if (iconImage != null) {
      // Anchor 3 is horizontal and vertical centre, placing the icon in the middle of the inner
      // circle.
      graphics.drawImage(iconImage, x + 16, y + 3 + 16, 3);
    }

    if (levelImage != null) {
      // The level label is anchored left-bottom; the number is anchored centre-bottom in the space
      // right of it, e.g. a 16-pixel label centres the digits at x + 32 - 15/2 = x + 25.
      graphics.drawImage(levelImage, x + 1, y + 42 - 2, 36);
      GameUtils.drawNumber(graphics, GameData.digitsImage, this.level, x + 32 - (32 - levelImage.getWidth() - 1) / 2, y + 42 - 2, 33);
    }

    if (nameImage != null) {
      graphics.drawImage(nameImage, x + 32 + 4, y, 20);
    }

    // Each bar is preceded by separator lines and followed by a step of as many rows as the bar
    // has colours.
    int barY = y + 12;
    int barX = x + 32;
    graphics.setColor(12629427);
    graphics.drawLine(barX, barY, barX + 67, barY);
    ++barY;
    graphics.setColor(7499624);
    graphics.drawLine(barX, barY, barX + 67, barY);
    ++barY;
    GameUtils.drawGradientBar(graphics, barX, barY, 67, 725538, hpBarColors, this.getHpPercent());
    barY += hpBarColors.length;
    graphics.setColor(12629427);
    graphics.drawLine(barX, barY, barX + 67, barY);
    ++barY;
    graphics.setColor(7499624);
    graphics.drawLine(barX, barY, barX + 67, barY);
    ++barY;
    GameUtils.drawGradientBar(graphics, barX, barY, 67, 725538, mpBarColors, this.getMpPercent());
    barY += mpBarColors.length;
    graphics.setColor(12629427);
    graphics.drawLine(barX, barY, barX + 67, barY);
    ++barY;
    graphics.setColor(7499624);
    graphics.drawLine(barX, barY, barX + 67, barY);
    ++barY;
    // Energy is passed directly as the fill value, unlike HP, MP and experience, which go through
    // percentage methods.
    GameUtils.drawGradientBar(graphics, barX, barY, 67, 725538, energyBarColors, this.energy);
    barY += energyBarColors.length;
    graphics.setColor(7499624);
    graphics.drawLine(barX, barY, barX + 67, barY);
    ++barY;
    GameUtils.drawGradientBar(graphics, barX, barY, 67, 725538, expBarColors, this.expPercent());
    barY += expBarColors.length;
    graphics.setColor(7499624);
    graphics.drawLine(barX, barY, barX + 67, barY);
    // The right-hand edge runs from the top of the first bar to the bottom line.
    graphics.drawLine(barX + 67, y + 12, barX + 67, barY);
  }

  /**
   * Cuts this hero's icon out of its sprite sheet using iconRegions, so typeId must index one of
   * its five entries; returns null if the sheet or its image is not available.
   */
  public final Image createIcon() {
    String sheetKey = "f_r" + this.typeId;
    short regionIndex = this.typeId;
    // A hero with this sprite name uses a different sheet and the fifth icon region instead of its
    // type's own.
    if (this.spriteName.equals("a_r2_0")) {
      sheetKey = "f_r10";
      regionIndex = 4;
    }

    int regionX = iconRegions[regionIndex][0];
    int regionY = iconRegions[regionIndex][1];
    int regionWidth = iconRegions[regionIndex][2];
    int regionHeight = iconRegions[regionIndex][3];
    SpriteSheet sheet;
    return (sheet = SpriteSheet.load(sheetKey, 0)) != null && sheet.image != null ? Image.createImage(sheet.image, regionX, regionY, regionWidth, regionHeight, 0) : null;
  }

  /**
   * Maps an equipment slot to the item type it accepts; slot 0 returns this hero's weapon type,
   * and out-of-range slots return -1.
   */
  public final byte getSlotType(int slot) {
    if (slot >= 0 && slot < this.equipment.length) {
      switch (slot) {
        case 0:
          return this.weaponType;
        case 1:
          return 4;
        case 2:
          return 5;
        case 3:
          return 7;
        case 4:
          return 8;
        case 5:
          return 6;
        case 6:
          return 9;
        default:
          return -1;
      }
    } else {
      return -1;
    }
  }

  /**
   * Maps a fixed item type back to its slot, the reverse of getSlotType for slots 1 to 6; any
   * other type, including weapon types, gives -1.
   */
  public static byte typeForSlot(int type) {
    switch (type) {
      case 4:
        return 1;
      case 5:
        return 2;
      case 6:
        return 5;
      case 7:
        return 3;
      case 8:
        return 4;
      case 9:
        return 6;
      default:
        return -1;
    }
  }

  /**
   * The equipped weapon's sprite variant selects the animation variant, defaulting to 0 when
   * unarmed.
   */
  public final FrameSet getAnimation() {
    byte frame = this.equipment[0] == null ? 0 : this.equipment[0].spriteVariant;
    return this.loadAnimation(frame);
  }

  /**
   * Opens the frame set named after the sprite with an "s" suffix and applies the given variant
   * before returning it.
   */
  public final FrameSet loadAnimation(byte variant) {
    FrameSet frames;
    (frames = FrameSet.open(this.spriteName + "s")).setVariant(variant, 0, 8);
    return frames;
  }

  /**
   * Does nothing for a null item or a bad slot; otherwise the old item goes back to the inventory
   * before the new one is taken from it.
   */
  public final void equip(int slot, EquipmentItem item) {
    if (this.equipment != null && item != null && slot >= 0 && slot < this.equipment.length) {
      // unequip also recalculates, so stats are rebuilt twice, the second time with the new item.
      this.unequip(slot);
      this.equipment[slot] = item;
      StageScreen.instance.removeItem(item, 1);
      this.recalculateStats();
    }
  }

  /**
   * Returns the slot's item to the inventory and empties the slot; stats are recalculated even if
   * the slot was already empty.
   */
  public final void unequip(int slot) {
    if (this.equipment != null && slot >= 0 && slot < this.equipment.length) {
      if (this.equipment[slot] != null) {
        StageScreen.instance.addItem(this.equipment[slot], 1);
        this.equipment[slot] = null;
      }

      this.recalculateStats();
    }
  }

  /**
   * True if any slot holds an item with this id.
   */
  public final boolean isEquipped(int itemId) {
    if (this.equipment == null) {
      return false;
    } else {
      for (int index = 0; index < this.equipment.length; ++index) {
        if (this.equipment[index] != null && this.equipment[index].itemId == itemId) {
          return true;
        }
      }

      return false;
    }
  }

  public final String getEquipmentName(int slot) {
    Item item;
    return (item = this.getEquipment(slot)) == null ? null : item.name;
  }

  /**
   * Returns null for a bad slot instead of throwing.
   */
  public final EquipmentItem getEquipment(int slot) {
    return this.equipment != null && slot >= 0 && slot < this.equipment.length ? this.equipment[slot] : null;
  }

  /**
   * Takes an item type, not a slot index; a weapon type maps to -1 and so returns null.
   */
  public final EquipmentItem getEquipmentBySlot(int type) {
    return this.getEquipment(typeForSlot(type));
  }
}
