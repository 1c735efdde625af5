package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class FramePanel extends ModalScreen {
	public static Image softKeyBarImage = null;
	public static Image cornerImage = null;
	/**
	 * Only results from handleKey that are true skip the refresh in tick.
	 */
	public int padding = 4;
	protected int result = 1;
	private static int defaultForegroundColor = 0xfffdb0;
	public static int defaultFillColor = 0x25788a;
	public int foregroundColor = defaultForegroundColor;
	public int fillColor = defaultFillColor;
	public static final int[] shadeColors = new int[]{0xd7bf8f, 0x8b7f4f, 0x685f38, 0x1f1b00};
	public int[] colors = shadeColors;
	public FramePanel() {
		super(5);
	}
	public abstract boolean handleKey(int keyCode, int heldKey);
	protected final void paintFrame(Graphics g) {
		this.drawFrame(g, this.posX, this.posY, this.width, this.height);
	}
	protected void drawFrame(Graphics g, int x, int y, int width, int height) {
		drawFrame(g, this.colors, x, y, width, height);
	}
    /**
     * Draw a bordered panel with corner decorations.
     *
     * The border is composed of concentric colored rectangles (one per
     * color in the {@code colors} array), then corner images are drawn
     * at the top-left and top-right for decoration.
     *
     * @param g       graphics context
     * @param colors  border color array (null = no border)
     * @param x       panel X position
     * @param y       panel Y position
     * @param width   panel width in pixels
     * @param height  panel height in pixels
     */
    public static void drawFrame(Graphics g, int[] colors, int x, int y, int width, int height) {
        // Draw nested border rectangles (one per color)
        if (colors != null) {
            // Ring i starts i pixels in, and both sizes shrink by 2i. The height term simplifies
            // to the same borderH - 2i - 1 as the width. With four colors and width 100, drawRect
            // spans 100, 98, 96 and 94 pixels, so the rings sit flush with no gaps. A null array
            // draws no rings.
            int borderInset = 0;
            int borderW = width;
            int borderH = height;
            for (borderInset = 0; borderInset < colors.length; borderInset++) {
                g.setColor(colors[borderInset]);
                g.drawRect(x + borderInset, y + borderInset,
                               borderW - (borderInset << 1) - 1, borderH - ((borderInset + 1) << 1) + 1);
            }
        }
		// With no corner image loaded, only the rings are drawn.
		if (cornerImage == null) {
			return;
		}
        // Draw corner decorations at top-left and top-right
        GameUtils.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                       0, x, y, Graphics.TOP | Graphics.LEFT);
        // The second copy uses transform 2 and a RIGHT anchor, so its right edge meets x + width
        // instead of overhanging the panel.
        GameUtils.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                       2, x + width, y, Graphics.TOP | Graphics.RIGHT);
    }
    /**
     * Fill the inner area of the panel with {@code fillColor}.
     *
     * @param g       graphics context
     * @param x       panel X position
     * @param y       panel Y position
     */
    protected void fillBackground(Graphics g, int x, int y) {
		g.setColor(this.fillColor);
		g.fillRoundRect(x, y, this.width - 1, this.height - 1, 15, 15);
	}

    /**
     * Per-frame tick: consume key and delegate to {@code handleKey}.
     * Calls {@code refresh()} if still visible.
     *
     * @return result from {@code handleKey}
     */
    public final boolean tick() {
		int key = GameScreen.consumeKey();
		boolean result = this.handleKey(key, GameScreen.getHeldKey());
		// Refresh runs only while the panel is still visible and handleKey returned false. A true
		// result skips it.
		if (this.visible && !result) {
			this.refresh();
		}
		return result;
	}
	public final int getResult() {
		return this.result;
	}
}
