/*
 * Holds one sprite's image and a table of entries, each with a code, a source rectangle and a
 * signed draw offset, read from a '<name>.f' resource. When GameData already holds the name, load
 * returns a new sheet sharing the cached table and reloads only the image for a different variant;
 * otherwise it parses the resource. The size, offset and draw methods take an entry index and a
 * transform code and adjust their results for that transform. This lets AnimationFrames place
 * rotated or flipped parts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public String spriteName = null;
    private int variant = 0; // 变体后缀编号
    public Image image = null;
    public byte[] codes = null;
    private byte[] srcX = null;
    private byte[] srcY = null;
    private byte[] srcW = null;
    private byte[] srcH = null;
    private byte[] offsetX = null;
    private byte[] offsetY = null;

    private SpriteSheet(String spriteName, int variant) {
        this.spriteName = spriteName;
        this.variant = variant;
    }

    public final IntPair getPartOffset(int index, int transform) {
        // An out-of-range index, such as the -1 AnimationFrames stores for an unknown code, yields
        // a default IntPair instead of failing.
        if (this.offsetX == null || index < 0 || index >= this.offsetX.length) {
            return new IntPair();
        }
        byte dx = this.offsetX[index];
        byte dy = this.offsetY[index];
        // Transforms 1, 2 and 3 negate y, x or both. 5 and 6 swap the axes with one sign change,
        // so offset (3, -2) under transform 5 gives (2, 3).
        switch (transform) {
            case 1:
                return new IntPair(dx, -dy);
            case 2:
                return new IntPair(-dx, dy);
            case 3:
                return new IntPair(-dx, -dy);
            case 5:
                return new IntPair(-dy, dx);
            case 6:
                return new IntPair(dy, -dx);
            default:
                break;
        }
        return new IntPair(dx, dy);
    }

    public final void drawPart(Graphics graphics, byte index, int x, int y, boolean flip, byte transform) {
        if (this.srcX == null || index < 0 || index >= this.srcX.length) {
            return;
        }
        // Source rectangle bytes are read unsigned, so coordinates and sizes run from 0 to 255.
        int sx = GameUtils.toUnsignedInt(this.srcX[index]);
        int sy = GameUtils.toUnsignedInt(this.srcY[index]);
        int sw = GameUtils.toUnsignedInt(this.srcW[index]);
        int sh = GameUtils.toUnsignedInt(this.srcH[index]);
        // Mirroring is folded into the transform through GameUtils.mirrorTransform rather than
        // applied separately.
        if (flip) {
            GameUtils.drawImageRegion(graphics, this.image, sx, sy, sw, sh, GameUtils.mirrorTransform(transform), x, y, 3);
            return;
        }
        GameUtils.drawImageRegion(graphics, this.image, sx, sy, sw, sh, transform, x, y, 3);
    }

    public static SpriteSheet load(String name, int variant) {
        if (name == null) {
            return null;
        }
        // 复用已缓存的帧数据；变体不同时重新加载图片
        SpriteSheet found;
        if ((found = GameData.findResource(name)) != null) {
            // The copy references the cached sheet's arrays, so changing entries through either
            // one changes both.
            SpriteSheet copy = new SpriteSheet(found.spriteName, found.variant);
            copy.image = found.image;
            copy.spriteName = found.spriteName;
            copy.codes = found.codes;
            copy.srcX = found.srcX;
            copy.srcY = found.srcY;
            copy.srcW = found.srcW;
            copy.srcH = found.srcH;
            copy.offsetX = found.offsetX;
            copy.offsetY = found.offsetY;
            // copy.variant starts as the cached variant. For a different request, the whole
            // resource is parsed again only to take its image, and a failed load leaves the copy's
            // image null.
            if (copy.variant != variant) {
                copy.variant = variant;
                copy.image = name == null ? null : (found = loadData(name, variant)) == null ? null : found.image;
            }
            return copy;
        }
        return loadData(name, variant);
    }

    public final int getPartWidth(int index, int transform) {
        if (this.srcW == null || index < 0 || index >= this.srcW.length) {
            return 0;
        }
        // Transforms 5 and 6 swap width and height, so a 10x20 entry reports width 20.
        if (transform == 5 || transform == 6) {
            return GameUtils.toUnsignedInt(this.srcH[index]);
        }
        return GameUtils.toUnsignedInt(this.srcW[index]);
    }

    public final int getPartHeight(int index, int transform) {
        if (this.srcH == null || index < 0 || index >= this.srcH.length) {
            return 0;
        }
        if (transform == 5 || transform == 6) {
            return GameUtils.toUnsignedInt(this.srcW[index]);
        }
        return GameUtils.toUnsignedInt(this.srcH[index]);
    }

    private static SpriteSheet loadData(String name, int variant) {
        byte[] data;
        ByteArrayInputStream byteStream;
        // A name with no '<name>.f' entry makes the method return null.
        if ((data = GameData.refData.lookup(new StringBuffer().append(name).append(".f").toString())) == null) {
            byteStream = null;
        } else {
            byteStream = new ByteArrayInputStream(data);
        }
        if (byteStream == null) {
            return null;
        }
        DataInputStream reader = new DataInputStream(byteStream);
        SpriteSheet sheet = new SpriteSheet(name, variant);
        try {
            // 跳过开头的 int
            reader.readInt();

            int entryCount;
            // Each entry is seven bytes: code, srcX, srcY, srcW, srcH, offsetX and offsetY. A zero
            // count leaves every array null.
            if ((entryCount = GameUtils.byteToUnsignedShort(reader.readByte())) > 0) {
                sheet.codes = new byte[entryCount];
                sheet.srcX = new byte[entryCount];
                sheet.srcY = new byte[entryCount];
                sheet.srcW = new byte[entryCount];
                sheet.srcH = new byte[entryCount];
                sheet.offsetX = new byte[entryCount];
                sheet.offsetY = new byte[entryCount];
                int i = 0;
                while (i < entryCount) {
                    sheet.codes[i] = reader.readByte();
                    sheet.srcX[i] = reader.readByte();
                    sheet.srcY[i] = reader.readByte();
                    sheet.srcW[i] = reader.readByte();
                    sheet.srcH[i] = reader.readByte();
                    sheet.offsetX[i] = reader.readByte();
                    sheet.offsetY[i] = reader.readByte();
                    ++i;
                }
            }

            // 变体大于 0 时读取 /sprite/<名称>_<变体>.f 与图片数据合成
            byte[] overlay = null;
            if (variant > 0) {
                overlay = GameUtils.readResource(new StringBuffer().append("/sprite/").append(sheet.spriteName).append("_").append(variant).append(".f").toString());
            }
            // The length is read in both cases so the reader sits at the image bytes; only the
            // overlay path uses it, to size the raw buffer.
            int dataLength = reader.readInt();

            if (overlay == null) {
                // Without an overlay, the image is decoded straight from the rest of the stream.
                sheet.image = Image.createImage(reader);
            } else {
                byte[] raw = new byte[dataLength];
                reader.read(raw);
                sheet.image = GameUtils.createPatchedImage(raw, overlay);
            }
            return sheet;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Both streams are closed whether parsing succeeded or failed.
            GameUtils.closeInputStream(byteStream);
            GameUtils.closeInputStream(reader);
        }
    }

    /**
     * Parses the digits after the last underscore of spriteName, so 'hero_12' gives 12. A null
     * name, no underscore or a non-numeric tail such as 'hero_a' gives -1.
     */
    public final int getNameSuffix() {
        String name;
        if ((name = this.spriteName) == null) {
            return -1;
        }
        int underscoreIndex;
        if ((underscoreIndex = name.lastIndexOf('_')) == -1) {
            return -1;
        }
        try {
            return Integer.parseInt(name.substring(underscoreIndex + 1));
        } catch (Exception ex) {
            return -1;
        }
    }
}
