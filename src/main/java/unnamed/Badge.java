/*
 * A Sprite that draws one of three things, chosen by its category: an image (4), a number shown
 * with digit images or as plain text (5), or outlined text (7). Each update advances a tick
 * counter and moves the sprite by dx and dy. isFinished reports when the ticks reach duration.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Badge extends Sprite {

    private int value = 0;
    private Image image = null;
    private int dx = 0;
    public int dy = 0;
    private int startX = 0;
    private int startY = 0;
    private String text = null;
    public int duration = 0;
    private int elapsed = 0;
    /**
     * 33 is Graphics.HCENTER | Graphics.BOTTOM, so by default a badge is centred horizontally and
     * sits above the given point.
     */
    public int anchor = 33;

    protected Badge(byte kind) {
        super(kind);
    }

    public Badge(String text, int value) {
        super((byte) 7);
        this.text = text;
        this.value = value;
    }

    public Badge(int value, Image image) {
        super((byte) 5);
        this.value = value;
        this.image = image;
    }

    public Badge(Image image) {
        super((byte) 4);
        super.category = 4;
        this.image = image;
    }

    public void draw(Graphics graphics, int x, int y) {
        switch (super.category) {
            case 4: {
                if (this.image != null) {
                    graphics.drawImage(this.image, x, y, this.anchor);
                }
                return;
            }
            case 5: {
                if (this.image != null) {
                    GameUtils.drawSignedNumber(graphics, this.image, this.value, x, y, this.anchor, true);
                    break;
                }
                // Without a digit image, the number is drawn in black with the current font.
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append("").append(this.value).toString(), x, y, this.anchor);
                return;
            }
            case 7: {
                if (this.text != null) {
                    GameUtils.drawTextOutline(graphics, 0, this.value, this.text, x, y, this.anchor);
                }
                break;
            }
        }
    }

    public void update() {
        ++this.elapsed;
        super.offsetX += this.dx;
        super.offsetY += this.dy;
    }

    public boolean isFinished() {
        // duration starts at 0, so a badge reports finished at once unless duration is set.
        if (this.elapsed >= this.duration) {
            return true;
        }
        return false;
    }
}
