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
		this.padding = GameData.imageS.getWidth();
		GameData.imageS.getHeight();
		this.currentWidth = GameData.imageS.getWidth();
		this.duration = duration;
		this.text = message;
		int maxWidth = GameScreen.screenWidth - 60;
		int textPixelWidth = GameUtils.measureText(message);
		int maxLines = (GameScreen.screenHeight - 30) / GameUtils.fontHeight;
		this.lineCount = GameUtils.countLines(message, maxWidth = textPixelWidth < maxWidth ? textPixelWidth : maxWidth);
		int textTotalHeight;
		if (this.lineCount > maxLines) {
			textTotalHeight = maxLines * GameUtils.fontHeight;
			this.visibleLines = maxLines;
		} else {
			textTotalHeight = this.lineCount * GameUtils.fontHeight;
			this.visibleLines = this.lineCount;
		}
		this.width = maxWidth + (this.padding << 2);
		this.height = textTotalHeight + (GameData.imageS.getHeight() << 1);
		this.posX = (GameScreen.screenWidth - this.width) / 2;
		this.posY = (GameScreen.screenHeight - this.height) / 2;
	}

	public MessageBox(String message) {
		this(message, -1L);
	}

	public final void show() {
		super.show();
		this.startTime = System.currentTimeMillis();
	}

	public final void paint(Graphics g2, int n, int n2)
	{
		if (!this.isExpanded()) {
			// opening animation: the box widens from the centre
			int innerOffset = GameData.imageS.getHeight() - GameData.imageT.getHeight();
			int[] clip = GameUtils.saveClip(g2);
			g2.clipRect(this.posX, this.posY + innerOffset, this.width - 1, this.height - 1 - innerOffset * 2);
			int iconX = this.posX + this.width / 2 - this.currentWidth / 2;
			int iconY = this.posY + innerOffset + GameData.imageT.getHeight();
			g2.setColor(this.fillColor);
			int contentWidth = this.currentWidth - GameData.imageS.getWidth() - GameData.imageV.getWidth();
			int contentHeight = this.height - innerOffset * 2;
			if (contentWidth > 0) {
				GameUtils.drawImageTiled(g2, GameData.imageV, iconX + GameData.imageS.getWidth(), iconY, this.currentWidth - GameData.imageS.getWidth() - GameData.imageV.getWidth(), contentHeight);
			}
			this.drawFrame(g2, iconX, this.posY, this.currentWidth, this.height);
			GameUtils.restoreClip(g2, clip);
		} else {
			int[] clip2 = GameUtils.saveClip(g2);
			g2.clipRect(this.posX, this.posY, this.width - 1, this.height - 1);
			int innerOffset = GameData.imageS.getHeight() - GameData.imageT.getHeight();
			MessageBox.drawPanel(g2, n, n2, this.width, this.height, this.fillColor);
			int textY = this.posY + innerOffset + GameData.imageT.getHeight();
			GameUtils.drawWrappedText(g2, this.text, this.foregroundColor, textY - this.scrollPos * GameUtils.fontHeight, n + 2 * this.padding, textY, this.width - 4 * this.padding, this.height - innerOffset * 2 - 2 * GameData.imageT.getHeight(), true);
			GameUtils.restoreClip(g2, clip2);
		}
	}

	protected final void drawFrame(Graphics g2, int n, int n2, int n3, int n4)
	{
		MessageBox.drawBorder(g2, n, n2, n3, n4);
	}

	public static void drawPanel(Graphics g2, int n, int n2, int n3, int n4, int fillColor)
	{
		g2.setColor(fillColor);
		int contentWidth = n3 - 2 * GameData.imageS.getWidth();
		int contentHeight = n4 - 2 * GameData.imageS.getHeight();
		if (contentWidth > 0 && contentHeight > 0) {
			GameUtils.drawImageTiled(g2, GameData.imageV, n + GameData.imageS.getWidth(), n2 + GameData.imageS.getHeight(), contentWidth, contentHeight);
		}
		MessageBox.drawBorder(g2, n, n2, n3, n4);
	}

	private static void drawBorder(Graphics g2, int n, int n2, int n3, int n4)
	{
		int innerOffset = GameData.imageS.getHeight() - GameData.imageT.getHeight();
		GameUtils.drawImageTiled(g2, GameData.imageT, n + GameData.imageS.getWidth(), n2 + innerOffset, n3 - 2 * GameData.imageS.getWidth(), GameData.imageT.getHeight());
		GameUtils.tileImage(g2, GameData.imageT, n + GameData.imageS.getWidth(), n2 + n4 - innerOffset - GameData.imageT.getHeight(), n3 - 2 * GameData.imageS.getWidth(), GameData.imageT.getHeight(), 3);
		g2.drawImage(GameData.imageS, n, n2, 16 | 4);
		GameUtils.drawImageTiled(g2, GameData.imageU, n + GameData.imageS.getWidth() - GameData.imageU.getWidth(), n2 + GameData.imageS.getHeight(), GameData.imageU.getWidth(), n4 - 2 * GameData.imageS.getHeight());
		GameUtils.drawImageAligned(g2, GameData.imageS, 1, n, n2 + n4, 32 | 4);
		GameUtils.drawImageAligned(g2, GameData.imageS, 2, n + n3, n2, 16 | 8);
		GameUtils.tileImage(g2, GameData.imageU, n + n3 - GameData.imageS.getWidth(), n2 + GameData.imageS.getHeight(), GameData.imageU.getWidth(), n4 - GameData.imageS.getHeight(), 2);
		GameUtils.drawImageAligned(g2, GameData.imageS, 3, n + n3, n2 + n4, 32 | 8);
	}

	private boolean isExpanded()
	{
		return this.currentWidth == this.width;
	}

	public final boolean handleKey(int keyState, int keyCode)
	{
		if (!this.isExpanded()) {
			this.currentWidth = GameUtils.moveTowards(this.currentWidth, this.width, this.width / 3);
			return false;
		}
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
