/*
 * Parses a named animation set from the "<name>.a" entry of GameData.refData. The entry holds
 * three count-prefixed sections, read in order: sprite sheets, frame groups read against those
 * sheets, and animation sequences. load returns the set GameData.findEntity already knows and
 * parses only when there is none. loadSequence and getSequence hand out copies of a stored
 * sequence, so callers can change loop count and mirroring without altering the template.
 * setVariant replaces sheets in the entries array, and every frame later drawn from this set sees
 * the new sheet.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameSet {

    private String name = null;
    /**
     * Sprite sheets in file order; position i is the index paired with that sheet's code in
     * sheetCodes.
     */
    public SpriteSheet[] entries = null;
    public AnimationFrames[] groups = null;
    private Animation[] sequences = null;

    private FrameSet(String name) {
        this.name = name;
    }

    public static FrameSet load(String name) {
        if (name == null) {
            return null;
        }
        FrameSet found;
        if ((found = GameData.findEntity(name)) != null) {
            return found;
        }
        return open(name);
    }

    public static FrameSet open(String name) {
        byte[] data;
        if (name == null || GameData.refData == null || (data = GameData.refData.lookup(new StringBuffer().append(name).append(".a").toString())) == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        FrameSet set = new FrameSet(name);
        try {
            // Each section count is one unsigned byte, so a section holds 0 to 255 records; 0
            // gives an empty array.
            int count = GameUtils.toUnsignedInt(in.readByte());
            set.entries = new SpriteSheet[count];
            // Pairs of (sheet index, byte read after the sheet name); for example the third sheet
            // fills bytes 4 and 5 with 2 and its code. AnimationFrames.read receives the table to
            // map codes back to sheets.
            byte[] sheetCodes = new byte[count * 2];
            for (int i = 0; i < count; i++) {
                set.entries[i] = SpriteSheet.load(in.readUTF(), 0);
                sheetCodes[i * 2] = (byte) i;
                sheetCodes[i * 2 + 1] = in.readByte();
            }
            count = GameUtils.toUnsignedInt(in.readByte());
            set.groups = new AnimationFrames[count];
            for (int i = 0; i < count; i++) {
                set.groups[i] = new AnimationFrames(i);
                set.groups[i].read(in, set, sheetCodes);
            }
            count = GameUtils.toUnsignedInt(in.readByte());
            set.sequences = new Animation[count];
            for (int i = 0; i < count; i++) {
                Animation anim = new Animation();
                anim.load(in);
                // The back reference is set before the maximum width and height are measured, and
                // getSequence copies these cached sizes onto every copy it returns.
                anim.spriteSet = set;
                anim.width = anim.getMaxWidth();
                anim.height = anim.getMaxHeight();
                set.sequences[i] = anim;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            GameUtils.closeInputStream(in);
        }
        return set;
    }

    public static Animation loadSequence(String name, int sequence, int loopCount, boolean mirrored) {
        FrameSet set;
        Animation anim;
        // Null when no set can be loaded or the index is out of range; otherwise the returned copy
        // gets its own loop count.
        if ((set = load(name)) == null || (anim = set.getSequence(sequence, mirrored)) == null) {
            return null;
        }
        anim.setLoopCount(loopCount);
        return anim;
    }

    public final Animation getSequence(int index, boolean mirrored) {
        if (this.sequences == null || index < 0 || index >= this.sequences.length || this.sequences[index] == null) {
            return null;
        }
        // Width and height are copied from the template onto the copy by hand after copy().
        Animation anim = this.sequences[index].copy();
        anim.width = this.sequences[index].width;
        anim.height = this.sequences[index].height;
        anim.setMirrored(mirrored);
        return anim;
    }

    // 按帧后缀 _N 在 [from, to] 内的图块换成变体调色板
    public final void setVariant(int variant, int from, int to) {
        if (this.entries == null) {
            return;
        }
        for (int i = 0; i < this.entries.length; i++) {
            SpriteSheet sheet = this.entries[i];
            int index;
            // Only sheets whose getNameSuffix lies in [from, to] are reloaded by name, with the
            // variant argument instead of 0. Matching sheets are swapped for the whole set, not
            // per sequence.
            if (sheet != null && (index = sheet.getNameSuffix()) >= from && index <= to) {
                this.entries[i] = SpriteSheet.load(sheet.spriteName, variant);
            }
        }
    }

    public final SpriteSheet findEntry(String sheetName) {
        if (this.entries == null || sheetName == null) {
            return null;
        }
        for (int i = 0; i < this.entries.length; i++) {
            // Returns the first sheet whose name matches exactly, skipping null slots.
            if (this.entries[i] != null && sheetName.equals(this.entries[i].spriteName)) {
                return this.entries[i];
            }
        }
        return null;
    }

    public final String getName() {
        return this.name;
    }
}
