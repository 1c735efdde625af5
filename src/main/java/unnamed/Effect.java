/*
 * Holds one item's changes to a combatant's HP, MP, status and energy. readData fills the fields
 * from a binary record, applyTo applies them to one Combatant and returns one result value, and
 * getDescription renders them as display text. revives reports whether the status value is 64. All
 * of these read the same fields, so until readData runs they see only the defaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Effect extends Item {
    // fields
    public int side = 0;       
    /**
     * Value 2 makes ItemMenuScreen apply the item to the whole party; any other value needs one
     * chosen hero.
     */
    public int scope = 1;         
    public int hpChange = 0;       
    public int hpPercent = 0;      
    public int mpChange = 0;      
    public int mpPercent = 0;      
    public int status = 0;        
    public byte angerChange = 0; 
    public boolean takesTurn = true;

    // ctor
    public Effect() {
        super((byte)1);
    }

    // read data from stream
    protected final void readData(DataInputStream in) throws IOException {
        // Reads a fixed 11-byte layout in this exact order: byte, byte, short, byte, short, byte,
        // byte, byte, boolean. Reordering any read shifts every later field. Single bytes are
        // signed, so stored values above 127 come out negative.
        this.side = in.readByte();
        this.scope = in.readByte();
        this.hpChange = in.readShort();
        this.hpPercent = in.readByte();
        this.mpChange = in.readShort();
        this.mpPercent = in.readByte();
        this.status = in.readByte();
        this.angerChange = in.readByte();
        this.takesTurn = in.readBoolean();
    }

    // evaluate item effect on target
    public final int applyTo(Combatant target) {
        // Each applied part overwrites result, so the last matching branch wins. With hpChange 50
        // and a non-zero status the return is -12, not 50; angerChange never affects it.
        int result = 0;

        // apply HP change
        if (this.hpChange != 0) {
            target.addHp(this.hpChange);
            result = this.hpChange;
        }

        // apply MP change
        if (this.mpChange > 0) {
            // Only positive MP changes are applied, while HP changes of either sign are.
            target.addMp(this.mpChange);
            result = this.mpChange;
        }

        // apply HP percentage
        if (this.hpPercent > 0) {
            result = target.healHpPercent(this.hpPercent);
        }

        // apply MP percentage
        if (this.mpPercent > 0) {
            result = target.restoreMpPercent(this.mpPercent);
        }

        // status effects
        if (this.status != 0) {
            // Status value 64 clears the whole status; any other value is passed on as the flags
            // to clear.
            if (this.status == 64) {
                target.clearStatus();
            } else {
                target.clearStatusFlags(this.status);
            }
            result = -12; // status change indicator
        }

        // anger change
        if (this.angerChange > 0) {
            target.addEnergy(this.angerChange);
        }

        return result;
    }

    // get description
    public final String getDescription() {
        StringBuffer desc = new StringBuffer();

        if (!this.takesTurn) {
            desc.append("\u4e0d\u8017\u56de\u5408, ");
        }

        desc.append(this.side == 1 ? "\u654c\u65b9" : "\u6211\u65b9");
        desc.append(this.scope == 2 ? "\u5168\u4f53" : "\u5355\u4f53");

        if (this.status != 0) {
            if (this.status == 64) {
                desc.append(new StringBuffer().append("#ff0000").append(Item.statusName(this.status)).append("#").toString());
            } else {
                // remove status
                desc.append(new StringBuffer().append("\u89e3\u9664#ff0000").append(Item.statusName(this.status)).append("#").append("\u72b6\u6001").toString());
            }
        }

        // Each non-zero stat goes on its own line. A positive hpChange gets an explicit plus,
        // while a negative one prints its own minus, so -30 shows the label followed by -30.
        if (this.hpChange != 0) {
            desc.append("\n");
            desc.append(new StringBuffer().append("\u751f\u547d").append(this.hpChange > 0 ? "+" : "").append(this.hpChange).toString());
        }

        if (this.mpChange != 0) {
            desc.append("\n");
            desc.append(new StringBuffer().append("\u5185\u529b+").append(this.mpChange).toString());
        }

        if (this.hpPercent != 0) {
            desc.append("\n");
            desc.append(new StringBuffer().append("\u751f\u547d+").append(this.hpPercent).append("%").toString());
        }

        if (this.mpPercent != 0) {
            desc.append("\n");
            desc.append(new StringBuffer().append("\u5185\u529b+").append(this.mpPercent).append("%").toString());
        }

        if (this.angerChange != 0) {
            desc.append("\n");
            desc.append(new StringBuffer().append("\u6012\u6c14+").append(this.angerChange).toString());
        }

        return desc.toString();
    }

    // check if usable
    public final boolean revives() {
        // True only for status value 64, the same value that makes applyTo clear the whole status;
        // ItemMenuScreen uses it to allow use on dead heroes.
        if (this.status == 64) {
            return true;
        } else {
            return false;
        }
    }
}
