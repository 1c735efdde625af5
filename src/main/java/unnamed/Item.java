/*
 * Base type for items loaded from a binary data stream. The static read factory switches on a
 * leading type byte to build a subclass, fills the shared header fields, then lets the subclass's
 * readData read its own tail. Subclasses also supply applyTo, their effect on a Combatant.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Item {
    public short itemId = -1;
    public byte kind = -1;
    public String name = "";
    protected String description = "";
    public int price = 0;

    public Item(byte kind) {
        this.kind = kind;
    }

    public final boolean isEquipment() {
        if (this.kind == 6) {
            return true;
        } else {
            return false;
        }
    }

    public boolean revives() {
        return false;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Each single bit code and 127 (all seven low bits set) has its own label; any other value,
     * including combined bits such as 3, comes back as its decimal text.
     */
    public static final String statusName(int status) {
        switch (status) {
            case 0:
                return "\u65e0";
            case 1:
                return "\u5f31";
            case 2:
                return "\u4f24";
            case 4:
                return "\u75af";
            case 8:
                return "\u5446";
            case 64:
                return "\u590d\u6d3b";
            case 127:
                return "\u6240\u6709\u5f02\u5e38\u72b6\u6001";
            default:
                return "" + status;
        }
    }

    protected abstract void readData(DataInputStream stream) throws IOException;

    public abstract int applyTo(Combatant actor);

    /**
     * For type 2, 5 or any unknown byte it logs the type and returns null without reading further,
     * so the stream is left just past the type byte. After that the header is read in a fixed
     * order: id, name, description, then price as a short widened to int.
     */
    public static Item read(DataInputStream stream) throws IOException {
        byte type;
        Item item;
        switch (type = stream.readByte()) {
            case 1:
                item = new Effect();
                break;
            case 2:
            case 5:
            default:
                System.out.println("未知类型 -> " + type);
                return null;
            case 3:
                item = new ItemRecord();
                break;
            case 4:
            case 7:
            case 8:
            case 9:
                item = new ListItem(type);
                break;
            case 6:
                item = new EquipmentItem();
                break;
            case 10:
                item = new BattleBonus();
        }

        item.itemId = stream.readShort();
        item.name = stream.readUTF();
        item.description = stream.readUTF();
        item.price = stream.readShort();
        item.readData(stream);
        return item;
    }
}
