/*
 * A titled screen that shows a block of text in a white scrolling label inset 4 pixels on every
 * side. Action values for '2' and '8' scroll the label back and forward. -7 or '5' make handleKey
 * return true, and every other key returns false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InfoScreen extends Screen {

    private String text = null;
    private ScrollingLabel scrollBox = new ScrollingLabel();

    public InfoScreen(String title, String text) {
        super(title);
        this.text = text;
        this.scrollBox.color = 16777215;
    }

    public final void paint(Graphics graphics, int x, int y) {
        this.paintChildren(graphics, x, y);
    }

    public final void layout() {
        this.scrollBox.x = 4;
        this.scrollBox.y = 4;
        // Subtracting 8 leaves the 4-pixel margin on both opposite sides.
        this.scrollBox.width = this.width - 8;
        this.scrollBox.height = this.height - 8;
        this.scrollBox.setText(this.text);
        this.addChild(this.scrollBox);
    }

    public final boolean handleKey(int keyCode, int action) {
        switch (action) {
            case 50: // '2'
                this.scrollBox.scrollBack();
                break;
            case 56: // '8'
                this.scrollBox.scrollForward();
                break;
            case -7:
            case 53: // '5'
                return true;
            default:
                break;
        }
        return false;
    }

    public final void onShow() {
    }

    public final void onHide() {
    }
}
