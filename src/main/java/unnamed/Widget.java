/*
 * Base of drawable elements: a kind code plus position and size, painted at a given offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    public int kind;
    public int x;
    public int y;
    public int width;
    public int height;

    public Widget(int kind) {
        this.kind = kind;
    }

    public abstract void paint(Graphics g, int x, int y);
}
