package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EquipmentItem extends Item {
    public byte equipKind;
    public short atk = 0;
    public short def = 0;
    public short hp = 0;
    public short mp = 0;
    public short wuli = 0;
    public short spd = 0;
    public short hit = 0;
    public short wisdom = 0;
    public byte equipPos;
    public short standard;

    public EquipmentItem() {
        super((byte) 6);
        this.equipPos = -1;
        this.standard = -1;
        this.equipKind = -1;
    }

    protected final void readData(DataInputStream stream) throws IOException {
        this.equipKind = stream.readByte();
        this.equipPos = stream.readByte();
        this.atk = stream.readShort();
        this.def = stream.readShort();
        this.hp = stream.readShort();
        this.mp = stream.readShort();
        this.wuli = stream.readShort();
        this.spd = stream.readShort();
        this.hit = stream.readShort();
        this.wisdom = stream.readShort();
        this.standard = stream.readShort();
    }

    public final String getDescription() {
        StringBuffer temp = new StringBuffer();
        if (this.atk != 0) {
            temp.append("\u653b\u51fb:" + this.atk);
        }

        if (this.def != 0) {
            temp.append(temp.length() == 0 ? "" : "\n");
            temp.append("\u9632\u5fa1:+" + this.def);
        }

        if (this.hp != 0) {
            temp.append(temp.length() == 0 ? "" : "\n");
            temp.append("\u751f\u547d:+" + this.hp);
        }

        if (this.mp != 0) {
            temp.append(temp.length() == 0 ? "" : "\n");
            temp.append("\u5185\u529b:+" + this.mp);
        }

        if (this.spd != 0) {
            temp.append(temp.length() == 0 ? "" : "\n");
            temp.append("\u901f\u5ea6:+" + this.spd);
        }

        if (this.hit != 0) {
            temp.append(temp.length() == 0 ? "" : "\n");
            temp.append("\u5e78\u8fd0:+" + this.hit);
        }

        if (this.wuli != 0) {
            temp.append(temp.length() == 0 ? "" : "\n");
            temp.append("\u8eab\u6cd5:+" + this.wuli);
        }

        if (this.wisdom != 0) {
            temp.append(temp.length() == 0 ? "" : "\n");
            temp.append("\u6012\u6c14\u5438\u6536:+" + this.wisdom + "%");
        }

        if (this.description != null && this.description.trim().length() > 0) {
            temp.append(temp.length() == 0 ? "" : "\n");
            temp.append(this.description);
        }

        return temp.toString();
    }

    public final int evaluate(Actor curChar) {
        return 0;
    }

    private int getSortValue() {
        switch (this.equipKind) {
            case 4:
                return this.def;
            case 5:
                return this.mp;
            case 6:
                return this.wuli;
            case 7:
                return this.wisdom;
            case 8:
                return this.hp;
            case 9:
                return this.hit == 0 ? this.spd : this.hit;
            default:
                return this.atk;
        }
    }

    public static int compareByStat(EquipmentItem current, EquipmentItem candidate) {
        if (candidate == null) {
            return 0;
        } else {
            return current == null ? candidate.getSortValue() : candidate.getSortValue() - current.getSortValue();
        }
    }

    public static String colorForValue(int value) {
        if (value > 0) {
            return "00cc00";
        } else {
            return value < 0 ? "cc0000" : "ffffff";
        }
    }
}
