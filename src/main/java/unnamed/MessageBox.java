/*
 * A centred modal text box, sized to its message, that first widens open and then shows wrapped
 * text a page at a time. Each handleKey call moves its state on. While currentWidth is below
 * width, the box grows and input is ignored. Once it is full, a key scrolls one line until the
 * last page is visible, after which true is returned. With no key, it returns true once duration
 * milliseconds have passed since show, or never when duration is -1. paint draws either the
 * growing frame or the full panel and text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class MessageBox extends FramePanel {
	private String text = null;
	private long duration = -1L;
	private long startTime = 0L;
	private int scrollPos = 0;
	private int lineCount = 0;
	private int visibleLines = 0;
	private int currentWidth = 0;

	public MessageBox(String message, long duration) {
		this.fillColor = 15916477;
		this.foregroundColor = 0;
		// padding is the corner image width; the box adds four of them to the text width.
		this.padding = GameData.panelCornerImage.getWidth();
		this.currentWidth = GameData.panelCornerImage.getWidth();
		this.duration = duration;
		this.text = message;
		// Text width is capped at the screen width minus 60, and shorter messages get a narrower
		// box. For example, 120 px of text on a 240 px screen gives maxWidth 120.
		int maxWidth = GameScreen.screenWidth - 60;
		int textPixelWidth = GameUtils.measureText(message);
		// 30 px of screen height is kept free when counting how many lines fit.
		int maxLines = (GameScreen.screenHeight - 30) / GameUtils.fontHeight;
		this.lineCount = GameUtils.countLines(message, maxWidth = textPixelWidth < maxWidth ? textPixelWidth : maxWidth);
		int textTotalHeight;
		// Lines beyond maxLines are reached only by scrolling in handleKey.
		if (this.lineCount > maxLines) {
			textTotalHeight = maxLines * GameUtils.fontHeight;
			this.visibleLines = maxLines;
		} else {
			textTotalHeight = this.lineCount * GameUtils.fontHeight;
			this.visibleLines = this.lineCount;
		}
		this.width = maxWidth + (this.padding << 2);
		this.height = textTotalHeight + (GameData.panelCornerImage.getHeight() << 1);
		this.posX = (GameScreen.screenWidth - this.width) / 2;
		this.posY = (GameScreen.screenHeight - this.height) / 2;
	}

	public MessageBox(String message) {
		this(message, -1L);
	}

	public final void show() {
		super.show();
		// The timeout counts from show, not from construction.
		this.startTime = System.currentTimeMillis();
	}

	public final void paint(Graphics g2, int x, int y)
	{
		if (!this.isExpanded()) {
			// opening animation: the box widens from the centre
			int innerOffset = GameData.panelCornerImage.getHeight() - GameData.panelTopImage.getHeight();
			int[] clip = GameUtils.saveClip(g2);
			g2.clipRect(this.posX, this.posY + innerOffset, this.width - 1, this.height - 1 - innerOffset * 2);
			// The growing frame is kept centred on the box's final position.
			int iconX = this.posX + this.width / 2 - this.currentWidth / 2;
			int iconY = this.posY + innerOffset + GameData.panelTopImage.getHeight();
			g2.setColor(this.fillColor);
			int contentWidth = this.currentWidth - GameData.panelCornerImage.getWidth() - GameData.panelFillImage.getWidth();
			int contentHeight = this.height - innerOffset * 2;
			// Guards the first frames, when the box is narrower than a corner plus one fill tile.
			if (contentWidth > 0) {
				GameUtils.drawImageTiled(g2, GameData.panelFillImage, iconX + GameData.panelCornerImage.getWidth(), iconY, this.currentWidth - GameData.panelCornerImage.getWidth() - GameData.panelFillImage.getWidth(), contentHeight);
			}
			this.drawFrame(g2, iconX, this.posY, this.currentWidth, this.height);
			GameUtils.restoreClip(g2, clip);
		} else {
			int[] clip2 = GameUtils.saveClip(g2);
			g2.clipRect(this.posX, this.posY, this.width - 1, this.height - 1);
			int innerOffset = GameData.panelCornerImage.getHeight() - GameData.panelTopImage.getHeight();
			MessageBox.drawPanel(g2, x, y, this.width, this.height, this.fillColor);
			int textY = this.posY + innerOffset + GameData.panelTopImage.getHeight();
			// The starting y is moved up by scrollPos font heights so that earlier lines scroll
			// out of the area.
			GameUtils.drawWrappedText(g2, this.text, this.foregroundColor, textY - this.scrollPos * GameUtils.fontHeight, x + 2 * this.padding, textY, this.width - 4 * this.padding, this.height - innerOffset * 2 - 2 * GameData.panelTopImage.getHeight(), true);
			GameUtils.restoreClip(g2, clip2);
		}
	}

	protected final void drawFrame(Graphics g2, int x, int y, int w, int h)
	{
		MessageBox.drawBorder(g2, x, y, w, h);
	}

	public static void drawPanel(Graphics g2, int x, int y, int w, int h, int fillColor)
	{
		g2.setColor(fillColor);
		int contentWidth = w - 2 * GameData.panelCornerImage.getWidth();
		int contentHeight = h - 2 * GameData.panelCornerImage.getHeight();
		if (contentWidth > 0 && contentHeight > 0) {
			GameUtils.drawImageTiled(g2, GameData.panelFillImage, x + GameData.panelCornerImage.getWidth(), y + GameData.panelCornerImage.getHeight(), contentWidth, contentHeight);
		}
		MessageBox.drawBorder(g2, x, y, w, h);
	}

	private static void drawBorder(Graphics g2, int x, int y, int w, int h)
	{
		int innerOffset = GameData.panelCornerImage.getHeight() - GameData.panelTopImage.getHeight();
		GameUtils.drawImageTiled(g2, GameData.panelTopImage, x + GameData.panelCornerImage.getWidth(), y + innerOffset, w - 2 * GameData.panelCornerImage.getWidth(), GameData.panelTopImage.getHeight());
		// The bottom and right edges reuse the top and side images drawn with transform arguments,
		// and all four corners come from the one corner image.
		GameUtils.tileImage(g2, GameData.panelTopImage, x + GameData.panelCornerImage.getWidth(), y + h - innerOffset - GameData.panelTopImage.getHeight(), w - 2 * GameData.panelCornerImage.getWidth(), GameData.panelTopImage.getHeight(), 3);
		g2.drawImage(GameData.panelCornerImage, x, y, 16 | 4);
		GameUtils.drawImageTiled(g2, GameData.panelSideImage, x + GameData.panelCornerImage.getWidth() - GameData.panelSideImage.getWidth(), y + GameData.panelCornerImage.getHeight(), GameData.panelSideImage.getWidth(), h - 2 * GameData.panelCornerImage.getHeight());
		GameUtils.drawImageAligned(g2, GameData.panelCornerImage, 1, x, y + h, 32 | 4);
		GameUtils.drawImageAligned(g2, GameData.panelCornerImage, 2, x + w, y, 16 | 8);
		GameUtils.tileImage(g2, GameData.panelSideImage, x + w - GameData.panelCornerImage.getWidth(), y + GameData.panelCornerImage.getHeight(), GameData.panelSideImage.getWidth(), h - GameData.panelCornerImage.getHeight(), 2);
		GameUtils.drawImageAligned(g2, GameData.panelCornerImage, 3, x + w, y + h, 32 | 8);
	}

	private boolean isExpanded()
	{
		return this.currentWidth == this.width;
	}

	public final boolean handleKey(int keyState, int keyCode)
	{
		if (!this.isExpanded()) {
			// Grows by up to a third of width per call, so opening takes a few calls.
			this.currentWidth = GameUtils.moveTowards(this.currentWidth, this.width, this.width / 3);
			return false;
		}
		// Any non-zero keyState, or key code 48 (KEY_NUM0 in MIDP), counts as a press.
		if (keyState != 0 || keyCode == 48) {
			if (this.scrollPos + this.visibleLines < this.lineCount) {
				++this.scrollPos;
				return false;
			} else {
				return true;
			}
		} else if (this.duration == -1L || this.startTime + this.duration >= System.currentTimeMillis()) {
			return false;
		}
		return true;
	}
}
