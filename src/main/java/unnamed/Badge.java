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
                int top = y;
                int left = x;
                Graphics gfx = graphics;
                Badge self = this;
                if (self.image != null) {
                    gfx.drawImage(self.image, left, top, self.anchor);
                }
                return;
            }
            case 5: {
                int top = y;
                int left = x;
                Graphics gfx = graphics;
                Badge self = this;
                if (self.image != null) {
                    GameUtils.drawSignedNumber(gfx, self.image, self.value, left, top, self.anchor, true);
                    break;
                }
                gfx.setColor(0);
                gfx.drawString(new StringBuffer().append("").append(self.value).toString(), left, top, self.anchor);
                return;
            }
            case 7: {
                int top = y;
                int left = x;
                Graphics gfx = graphics;
                Badge self = this;
                if (self.text != null) {
                    GameUtils.drawTextOutline(gfx, 0, self.value, self.text, left, top, self.anchor);
                }
                break;
            }
        }
    }

    public void update() {
        ++this.elapsed;
        this.dx = this.dx;
        this.dy = this.dy;
        super.offsetX += this.dx;
        super.offsetY += this.dy;
    }

    public boolean isFinished() {
        if (this.elapsed >= this.duration) {
            return true;
        }
        return false;
    }
}
