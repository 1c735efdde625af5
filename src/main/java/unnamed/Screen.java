/*
 * Abstract base for MIDP screens. Subclasses implement layout, the show and hide hooks, painting
 * and key handling, and can keep a list of Widget children that paintChildren draws at their own
 * offsets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screen {
    public String   title = null;
    public Image[]  frames = null;
    public Image    image = null;
    public ImagePanel hostPanel = null;
    private Vector  children = new Vector();
    public int      offsetX = 0;
    public int      offsetY = 0;
    public int      width = 0;
    public int      height = 0;

    public Screen(String title) {
        this.title = title;
    }

    public Screen(Image[] frames) {
        this.frames = frames;
    }

    public abstract void layout();

    public abstract void onShow();

    public abstract void onHide();

    public abstract void paint(Graphics graphics, int x, int y);

    public abstract boolean handleKey(int keyCode, int action);

    /**
     * Null children are skipped, so paintChildren never gets a null element.
     */
    public final void addChild(Widget child) {
        if (child != null) {
            this.children.addElement(child);
        }
    }

    /**
     * The band spans the screen's current width, so width must be set before this is called.
     */
    protected final void addSpacer(int y) {
        Widget spacer;
        (spacer = new ColorBand()).x = 0;
        spacer.y = y;
        spacer.width = this.width;
        this.addChild(spacer);
    }

    /**
     * Children paint in the order they were added, so later ones draw over earlier ones; each is
     * placed at the given origin plus its own x and y.
     */
    protected final void paintChildren(Graphics graphics, int x, int y) {
        for (int index = 0; index < this.children.size(); ++index) {
            Widget child = (Widget) this.children.elementAt(index);
            child.paint(graphics, x + child.x, y + child.y);
        }

    }
}
