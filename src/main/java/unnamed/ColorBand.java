/*
 * Draws one single-pixel horizontal line per shade color, top row first, so the widget's height
 * equals the color count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBand extends Widget {
    private static int[] colors = FramePanel.shadeColors;
    public static final int colorCount = colors.length;

    public ColorBand() {
        super(5);
        this.height = colorCount;
    }

    public final void paint(Graphics g, int x, int y) {
        drawBands(g, x, y, this.width);
    }

    public static void drawBands(Graphics g, int x, int y, int width) {
        // drawLine includes both endpoints, so subtracting one spans exactly width pixels: x=10,
        // width=5 covers 10 to 14.
        int rightEdge = x + width - 1;

        for (int i = 0; i < colors.length; i++) {
            int row = y + i;
            g.setColor(colors[i]);
            g.drawLine(x, row, rightEdge, row);
        }
    }
}
