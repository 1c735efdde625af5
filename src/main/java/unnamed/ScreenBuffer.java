/*
 * Offscreen image of a fixed size with its own Graphics: code draws through getGraphics, and paint
 * copies the whole image to a target Graphics at the origin.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ScreenBuffer {
    private Graphics graphics;
    private Image image = null;
    private int width;
    private int height;

    public ScreenBuffer(int w, int h) {
        this.width = w;
        this.height = h;
        this.image = Image.createImage(this.width, this.height);
        this.graphics = this.image.getGraphics();
    }

    /**
     * Hands the image to ScreenshotEditor as its snapshot and runs the editor, then drops the
     * editor's cached shot and static references before requesting garbage collection.
     */
    public final void shareScreenshot(MIDlet midlet, Displayable returnTo, String title, String extraText, String extraInfo, int x, int y, int w, int h) {
        ScreenshotEditor.snapshot = this.image;
        ScreenshotEditor.setJumpMode((byte) 1);
        ScreenshotEditor.runEditor(midlet, returnTo, title, x, y, -6, -7, "file://u.lk");
        ScreenshotEditor.instance.imageCache.remove("file://sns_shot.png");
        ScreenshotEditor.instance = null;
        ScreenshotEditor.snapshot = null;
        System.gc();
    }

    public final Graphics getGraphics() {
        return this.graphics;
    }

    public final void paint(Graphics g) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // The clip is limited to the buffer's size for the copy, then restored.
        g.setClip(0, 0, this.width, this.height);
        g.drawImage(this.image, 0, 0, 0);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
