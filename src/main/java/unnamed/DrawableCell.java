/*
 * Holds one drawable item (a character, image, animation or color change) with its kind, size and
 * dimensions packed into one int. Constructors set the kind and fill the packed fields from the
 * font, image or animation, and draw dispatches on the kind to render the payload.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawableCell
{
    private Object payload = null;
    /**
     * Bits 0-7 hold the kind, 8-15 the size, 16-23 the width and 24-31 the height; setters only OR
     * bits in, so each field is set once on a fresh cell.
     */
    private int flags = 0;

    private void setType(byte t)
    {
        this.flags |= t & 0xFF;
    }

    public final int getType()
    {
        return this.flags & 0xFF;
    }

    public final int getSize()
    {
        return this.flags >> 8 & 0xFF;
    }

    public final void setSize(int s)
    {
        // The result of GameUtils.toSignedByte is masked to 8 bits before shifting, so a size of 4
        // becomes 4 << 8 = 0x400.
        this.flags |= (GameUtils.toSignedByte(s) & 0xFF) << 8;
    }

        public final int getWidth()
        {
                return this.flags >> 16 & 0xFF;
        }

    public final void setWidth(int w)
    {
        this.flags |= (GameUtils.toSignedByte(w) & 0xFF) << 16;
    }

    public final void setHeight(int h)
    {
        this.flags |= (GameUtils.toSignedByte(h) & 0xFF) << 24;
    }

    public final Object getPayload()
    {
        return this.payload;
    }

    public final void setPayload(Object o)
    {
        this.payload = o;
    }

    /**
     * Kind 3 changes the drawing color, so its payload must be given an Integer through setPayload
     * or assignPayload before draw.
     */
    public DrawableCell(byte i)
    {
        setType((byte) 3);
    }

    public DrawableCell(int num)
    {
        setType((byte) 5);
        setSize(4);
    }

    public DrawableCell(char ch, Font font)
    {
        setType((byte) 0);
        setSize(1);
        setWidth(font.charWidth(ch));
        setHeight(font.getHeight());

        this.payload = new Character(ch);
    }

    public DrawableCell(Image img)
    {
        setType((byte) 1);
        setSize(4);
        setWidth(img.getWidth());
        setHeight(img.getHeight());
        this.payload = img;
    }

    public DrawableCell(Animation ani)
    {
        setType((byte) 2);
        setSize(4);
        setWidth(ani.getMaxWidth());
        setHeight(ani.getMaxHeight());
        this.payload = ani;
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the top-left corner; a null
     * payload draws nothing.
     */
    public final void draw(Graphics g, int x, int y, int clipW, int blendColor, int percent)
    {
        Object obj = this.payload;
        if(obj == null)
        {
            return;
        }
        switch(getType())
        {
            case 0:
                int oldColor = g.getColor();
                // A positive percent blends the character color toward blendColor, and the
                // previous color is restored afterwards.
                if(percent > 0)
                {
                    g.setColor(GameUtils.blendColorPercent(oldColor, blendColor, percent));
                }
                g.drawChar(((Character)obj).charValue(), x, y, 20);

                if(percent > 0)
                {
                    g.setColor(oldColor);
                }
                break;
            case 1:
                g.drawImage((Image)obj, x, y, 20);
                break;
            case 2:
                Animation ani = (Animation)obj;
                // Each draw call steps the animation forward once before painting it.
                ani.advance();
                ani.drawAt(g, x, y, 20);
                break;
            case 3:
                // Sets the color for later drawing instead of painting anything.
                g.setColor(((Integer)obj).intValue());
        }
    }

    static Object assignPayload(DrawableCell obj, Object value)
    {
        obj.payload = value;
        return value;
    }

    static Object payloadOf(DrawableCell obj)
    {
        return obj.payload;
    }
}
