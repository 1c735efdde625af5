/*
 * Describes one composite frame built from parts, each part being one entry of a SpriteSheet
 * picked from a FrameSet. read fills five parallel per-part arrays from a stream and resolves each
 * part's sheet code and frame code to indices. draw, getSpan and getHeight then walk those arrays
 * against the same FrameSet's entries. Until read loads at least one part, draw does nothing and
 * both size methods return 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimationFrames {

    /**
     * The five arrays hold one slot per part. partIndex picks the sheet in frames.entries, and
     * partFrame picks the entry inside that sheet, or -1 when its code was not found. The offsets
     * are signed pixel shifts from the anchor, and flags holds the drawing transform.
     */
    private byte[] partIndex = null;
    private byte[] partFrame = null;
    private byte[] offsetX = null;
    private byte[] offsetY = null;
    private byte[] flags = null;

    /**
     * The count argument is ignored; the array sizes come from the count byte that read consumes.
     */
    public AnimationFrames(int count) {
    }

    public final void draw(Graphics graphics, int x, int y, boolean mirror, FrameSet frames) {
        SpriteSheet[] entries = frames.entries;
        if (this.partFrame == null || entries == null) {
            return;
        }
        int i = 0;
        while (i < this.partIndex.length) {
            SpriteSheet sheet;
            if ((sheet = entries[this.partIndex[i]]) != null) {
                int px;
                // Mirroring negates only the horizontal offsets, both the part's own and the sheet
                // entry's; vertical placement is the same either way.
                if (mirror) {
                    px = x - this.offsetX[i] - sheet.getPartOffset(this.partFrame[i], this.flags[i]).first;
                } else {
                    px = x + this.offsetX[i] + sheet.getPartOffset(this.partFrame[i], this.flags[i]).first;
                }
                int py = y + this.offsetY[i] + sheet.getPartOffset(this.partFrame[i], this.flags[i]).second;
                sheet.drawPart(graphics, this.partFrame[i], px, py, mirror, this.flags[i]);
            }
            ++i;
        }
    }

    public final void read(DataInputStream in, FrameSet frames, byte[] sheetCodes) {
        try {
            short count;
            // The count is one byte read unsigned, so a frame has 0 to 255 parts; 0 returns early
            // and leaves every array null.
            if ((count = GameUtils.byteToUnsignedShort(in.readByte())) <= 0) {
                return;
            }
            this.partIndex = new byte[count];
            this.partFrame = new byte[count];
            this.offsetX = new byte[count];
            this.offsetY = new byte[count];
            this.flags = new byte[count];
            int ci = 0, ti;
            byte frameCode, sheetCode;
            // Each part takes five bytes in this order: frame code, sheet code, x offset, y offset
            // and flip code.
            while (ci < count) {
                frameCode = in.readByte();
                sheetCode = in.readByte();
                // sheetCodes holds pairs of (sheet index, sheet code)
                ti = 0;
                // If no pair matches, partIndex keeps its default 0 and the part uses the first
                // sheet slot.
                while (ti < sheetCodes.length) {
                    if (sheetCodes[ti + 1] == sheetCode) {
                        this.partIndex[ci] = sheetCodes[ti];
                        break;
                    }
                    ti += 2;
                }
                // The frame code is resolved against the chosen sheet's code list at read time, so
                // the FrameSet's sheets must already be loaded.
                SpriteSheet sheet = frames.entries[this.partIndex[ci]];
                int found = -1;
                if (sheet != null && sheet.codes != null) {
                    int k = 0;
                    while (k < sheet.codes.length) {
                        if (sheet.codes[k] == frameCode) {
                            found = k;
                            break;
                        }
                        k += 1;
                    }
                }
                // -1 is stored when the sheet is missing or lacks the code. SpriteSheet's range
                // checks then draw nothing for that part and report zero sizes.
                this.partFrame[ci] = (byte) found;
                this.offsetX[ci] = in.readByte();
                this.offsetY[ci] = in.readByte();
                // map the stored flip code to the drawing transform
                byte f;
                // Flip codes 1 to 5 become transforms 2, 1, 5, 3 and 6, and any other code becomes
                // 0. For example, a stored 3 becomes 5, which SpriteSheet treats as swapping width
                // and height.
                switch (f = in.readByte()) {
                    case 1:
                        f = 2;
                        break;
                    case 2:
                        f = 1;
                        break;
                    case 3:
                        f = 5;
                        break;
                    case 4:
                        f = 3;
                        break;
                    case 5:
                        f = 6;
                        break;
                    default:
                        f = 0;
                        break;
                }
                this.flags[ci] = f;
                ci++;
            }
        } catch (IOException ex) {
            // A read failure is only printed; parts read so far stay, and the remaining slots keep
            // their zero values.
            ex.printStackTrace();
        }
    }

    /**
     * Measures horizontal extent by treating each part as centred on its offsetX, reaching half
     * its transform-aware width to either side; sheet offsets from getPartOffset are not counted.
     */
    public final int getSpan(FrameSet frames) {
        if (this.partIndex == null) {
            return 0;
        }
        SpriteSheet[] entries;
        if ((entries = frames.entries) == null) {
            return 0;
        }
        // min and max start at 0, so the anchor column is always inside the span. One part at
        // offsetX 4 with width 10 gives min -1 and max 9, so the span is 10. width/2 truncates, so
        // a width of 11 also adds 5.
        int min = 0;
        int i = 0;
        while (i < this.partIndex.length) {
            SpriteSheet sheet;
            if ((sheet = entries[this.partIndex[i]]) != null) {
                min = Math.min(this.offsetX[i] - sheet.getPartWidth(this.partFrame[i], this.flags[i]) / 2, min);
            }
            ++i;
        }
        int max = 0;
        i = 0;
        while (i < this.partIndex.length) {
            SpriteSheet sheet;
            if ((sheet = entries[this.partIndex[i]]) != null) {
                max = Math.max(this.offsetX[i] + sheet.getPartWidth(this.partFrame[i], this.flags[i]) / 2, max);
            }
            ++i;
        }
        return Math.abs(min - max);
    }

    /**
     * Same measurement as getSpan, done on the vertical axis with offsetY and the transform-aware
     * part height.
     */
    public final int getHeight(FrameSet frames) {
        if (this.partIndex == null) {
            return 0;
        }
        SpriteSheet[] entries;
        if ((entries = frames.entries) == null) {
            return 0;
        }
        int min = 0;
        int i = 0;
        while (i < this.partIndex.length) {
            SpriteSheet sheet;
            if ((sheet = entries[this.partIndex[i]]) != null) {
                min = Math.min(min, this.offsetY[i] - sheet.getPartHeight(this.partFrame[i], this.flags[i]) / 2);
            }
            ++i;
        }
        int max = 0;
        i = 0;
        while (i < this.partIndex.length) {
            SpriteSheet sheet;
            if ((sheet = entries[this.partIndex[i]]) != null) {
                max = Math.max(max, this.offsetY[i] + sheet.getPartHeight(this.partFrame[i], this.flags[i]) / 2);
            }
            ++i;
        }
        return Math.abs(min - max);
    }
}
