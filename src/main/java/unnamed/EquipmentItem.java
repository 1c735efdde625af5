/*
 * Models an equipment item whose stat bonuses are read from a binary stream, formatted as a
 * multi-line description and compared using a stat chosen by category. Item.read builds the object
 * and reads the shared header first, then calls readData, so readData sees only the
 * equipment-specific fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EquipmentItem extends Item {
    public byte category;
    public short attack = 0;
    public short defense = 0;
    public short life = 0;
    public short innerPower = 0;
    public short bodySkill = 0;
    public short speed = 0;
    public short luck = 0;
    public short rageAbsorb = 0;
    public byte spriteVariant;
    public short upgradeCost;

    /**
     * Fixes kind at 6, which is the value isEquipment tests; the -1 values mark category, variant
     * and cost as unset until readData fills them.
     */
    public EquipmentItem() {
        super((byte) 6);
        this.spriteVariant = -1;
        this.upgradeCost = -1;
        this.category = -1;
    }

    /**
     * Reads in the stream's layout: two bytes (category, spriteVariant), then nine shorts. Here
     * bodySkill comes before speed, while getDescription prints speed first.
     */
    protected final void readData(DataInputStream stream) throws IOException {
        this.category = stream.readByte();
        this.spriteVariant = stream.readByte();
        this.attack = stream.readShort();
        this.defense = stream.readShort();
        this.life = stream.readShort();
        this.innerPower = stream.readShort();
        this.bodySkill = stream.readShort();
        this.speed = stream.readShort();
        this.luck = stream.readShort();
        this.rageAbsorb = stream.readShort();
        this.upgradeCost = stream.readShort();
    }

    /**
     * Adds one line per non-zero stat and puts a newline in front only when text already holds
     * something, so there is no leading or trailing newline; attack 5 with luck 3 gives two lines.
     * Attack has no plus sign and rageAbsorb ends with a percent sign. A null or blank description
     * is left out.
     */
    public final String getDescription() {
        StringBuffer text = new StringBuffer();
        if (this.attack != 0) {
            text.append("\u653b\u51fb:" + this.attack);
        }

        if (this.defense != 0) {
            text.append(text.length() == 0 ? "" : "\n");
            text.append("\u9632\u5fa1:+" + this.defense);
        }

        if (this.life != 0) {
            text.append(text.length() == 0 ? "" : "\n");
            text.append("\u751f\u547d:+" + this.life);
        }

        if (this.innerPower != 0) {
            text.append(text.length() == 0 ? "" : "\n");
            text.append("\u5185\u529b:+" + this.innerPower);
        }

        if (this.speed != 0) {
            text.append(text.length() == 0 ? "" : "\n");
            text.append("\u901f\u5ea6:+" + this.speed);
        }

        if (this.luck != 0) {
            text.append(text.length() == 0 ? "" : "\n");
            text.append("\u5e78\u8fd0:+" + this.luck);
        }

        if (this.bodySkill != 0) {
            text.append(text.length() == 0 ? "" : "\n");
            text.append("\u8eab\u6cd5:+" + this.bodySkill);
        }

        if (this.rageAbsorb != 0) {
            text.append(text.length() == 0 ? "" : "\n");
            text.append("\u6012\u6c14\u5438\u6536:+" + this.rageAbsorb + "%");
        }

        if (this.description != null && this.description.trim().length() > 0) {
            text.append(text.length() == 0 ? "" : "\n");
            text.append(this.description);
        }

        return text.toString();
    }

    /**
     * Equipment has no immediate effect on a combatant, so this always returns 0.
     */
    public final int applyTo(Combatant actor) {
        return 0;
    }

    /**
     * Picks the stat that ranks items of this category; unknown categories, including an unset -1,
     * use attack. Category 9 uses luck, or speed when luck is 0.
     */
    private int getSortValue() {
        switch (this.category) {
            case 4:
                return this.defense;
            case 5:
                return this.innerPower;
            case 6:
                return this.bodySkill;
            case 7:
                return this.rageAbsorb;
            case 8:
                return this.life;
            case 9:
                return this.luck == 0 ? this.speed : this.luck;
            default:
                return this.attack;
        }
    }

    /**
     * Returns how far the candidate's sort stat is above the current item's: a candidate of 12
     * against a current of 8 gives 4, and against null gives 12. A null candidate gives 0.
     */
    public static int compareByStat(EquipmentItem current, EquipmentItem candidate) {
        if (candidate == null) {
            return 0;
        } else {
            return current == null ? candidate.getSortValue() : candidate.getSortValue() - current.getSortValue();
        }
    }

    /**
     * Maps a signed difference, such as compareByStat's result, to a hex colour string, with one
     * value each for positive, negative and zero.
     */
    public static String colorForValue(int value) {
        if (value > 0) {
            return "00cc00";
        } else {
            return value < 0 ? "cc0000" : "ffffff";
        }
    }
}
