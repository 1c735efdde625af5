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
        if (this.offsetX == null || index < 0 || index >= this.offsetX.length) {
            return new IntPair();
        }
        byte dx = this.offsetX[index];
        byte dy = this.offsetY[index];
        switch (transform) {
            case 1: // '\001'
                return new IntPair(dx, -dy);
            case 2: // '\002'
                return new IntPair(-dx, dy);
            case 3: // '\003'
                return new IntPair(-dx, -dy);
            case 5: // '\005'
                return new IntPair(-dy, dx);
            case 6: // '\006'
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
        int sx = GameUtils.toUnsignedInt((int) this.srcX[index]);
        int sy = GameUtils.toUnsignedInt((int) this.srcY[index]);
        int sw = GameUtils.toUnsignedInt((int) this.srcW[index]);
        int sh = GameUtils.toUnsignedInt((int) this.srcH[index]);
        if (flip) {
            GameUtils.drawImageRegion(graphics, this.image, sx, sy, sw, sh, GameUtils.flipDirection(transform), x, y, 3);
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
            SpriteSheet source = found;
            SpriteSheet copy = new SpriteSheet(source.spriteName, source.variant);
            copy.image = source.image;
            copy.spriteName = source.spriteName;
            copy.codes = source.codes;
            copy.srcX = source.srcX;
            copy.srcY = source.srcY;
            copy.srcW = source.srcW;
            copy.srcH = source.srcH;
            copy.offsetX = source.offsetX;
            copy.offsetY = source.offsetY;
            SpriteSheet result = copy;
            if (copy.variant != variant) {
                result.variant = variant;
                result.image = name == null ? null : (found = loadData(name, variant)) == null ? null : found.image;
            }
            return result;
        }
        return loadData(name, variant);
    }

    public final int getPartWidth(int index, int transform) {
        if (this.srcW == null || index < 0 || index >= this.srcW.length) {
            return 0;
        }
        if (transform == 5 || transform == 6) {
            return GameUtils.toUnsignedInt((int) this.srcH[index]);
        }
        return GameUtils.toUnsignedInt((int) this.srcW[index]);
    }

    public final int getPartHeight(int index, int transform) {
        if (this.srcH == null || index < 0 || index >= this.srcH.length) {
            return 0;
        }
        if (transform == 5 || transform == 6) {
            return GameUtils.toUnsignedInt((int) this.srcW[index]);
        }
        return GameUtils.toUnsignedInt((int) this.srcH[index]);
    }

    private static SpriteSheet loadData(String name, int variant) {
        byte[] data;
        ByteArrayInputStream byteStream;
        if ((data = GameData.refData.lookup(new StringBuffer().append(name).append(".f").toString())) == null) {
            byteStream = null;
        } else {
            byteStream = new ByteArrayInputStream(data);
            ByteArrayInputStream input = byteStream;
        }
        ByteArrayInputStream input = byteStream;
        if (byteStream == null) {
            return null;
        }
        DataInputStream reader = new DataInputStream(input);
        SpriteSheet sheet = new SpriteSheet(name, variant);
        try {
            // 跳过开头的 int
            reader.readInt();

            int entryCount;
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
            DataInputStream imageIn = reader;
            SpriteSheet target = sheet;
            if (variant > 0) {
                overlay = GameUtils.readResource(new StringBuffer().append("/sprite/").append(target.spriteName).append("_").append(variant).append(".f").toString());
            }
            int dataLength = imageIn.readInt();

            if (overlay == null) {
                target.image = Image.createImage(imageIn);
            } else {
                byte[] raw = new byte[dataLength];
                imageIn.read(raw);
                target.image = GameUtils.createPatchedImage(raw, overlay);
            }
            return sheet;
        } catch (IOException ex) {
            IOException err = ex;
            ex.printStackTrace();
            return null;
        } finally {
            GameUtils.closeInputStream(byteStream);
            GameUtils.closeInputStream(reader);
        }
    }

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
