/*
 * Holds a skill record that is serialized to a data stream and drawn as one centred text row.
 * write and read share the field order type, isMain, name, desc, so they must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SkillEntry implements Drawable {
    public int type = -1;
    public String name = null;
    public String desc = null;
    public boolean isMain = false;

    /**
     * Type is written as one byte, so values above 127 read back negative; null strings are
     * written empty and come back as "", not null.
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(this.type);
        out.writeBoolean(this.isMain);
        out.writeUTF(this.name == null ? "" : this.name);
        out.writeUTF(this.desc == null ? "" : this.desc);
    }

    public final int getHeight() {
        return GameUtils.fontHeight;
    }

    public final void draw(Graphics canvas, int x, int y, int width, boolean isSelected) {
        if (isSelected) {
            canvas.setColor(4975934);
        } else {
            canvas.setColor(16777215);
        }
        if (this.isMain) {
            // Anchor 17 is HCENTER|TOP, centring the text on x + width / 2.
            canvas.drawString(new StringBuffer().append("[主]").append(this.name).toString(), x + (width / 2), y, 17);
        } else {
            canvas.drawString(new StringBuffer().append("[支]").append(this.name).toString(), x + (width / 2), y, 17);
        }
    }

    public static SkillEntry read(DataInputStream in) throws IOException {
        SkillEntry entry = new SkillEntry();
        entry.type = in.readByte();
        entry.isMain = in.readBoolean();
        entry.name = in.readUTF();
        entry.desc = in.readUTF();
        return entry;
    }
}
