/*
 * Frames a content Screen inside a panel with an optional 30-pixel header that shows the screen's
 * first frame image or its title. The constructors size the content to the panel minus a 4-pixel
 * inset on every side and minus the header, and link it back through hostPanel. paint draws the
 * body fill, header, content, border and soft-key bar inside a narrowed clip that it restores
 * afterwards. handleKey forwards keys to the content and records in result how the panel closed.
 */
package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CaptionPanel extends ImagePanel {
	private int barColor = 149097;
	private int textColor = 16375686;
	private int headerHeight = 30;
	private Image iconImage = null;
	private Image backImage = null;
	private Screen content = null;
	private boolean showHeader = true;

	public CaptionPanel(Screen screen) {
		this(screen, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight, true);
	}

	public CaptionPanel(Screen screen, boolean showHeader) {
		this(screen, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight, showHeader);
	}

	public CaptionPanel(Screen screen, int x, int y, int width, int height) {
		this(screen, x, y, width, height, true);
	}

	public CaptionPanel(Screen screen, int x, int y, int width, int height, boolean showHeader) {
		this.showHeader = showHeader;
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		// Without a header the height is forced to 0, so the body, the content area and the border
		// all start at the panel's top edge.
		this.headerHeight = this.showHeader ? this.headerHeight : 0;
		this.content = screen;
		if (screen != null) {
			screen.offsetX = 4;
			screen.offsetY = 4;
			// Example: a 240x300 panel with a header gives content 240-8 = 232 wide and 300-30-8 =
			// 262 high.
			screen.width = width - (screen.offsetX * 2);
			screen.height = (height - this.headerHeight) - (screen.offsetY * 2);
			screen.hostPanel = this;
		}
		this.padding = 4;
		this.layer = 1;
	}

	public final void paint(Graphics graphics, int x, int y) {
		// The incoming clip is saved so clipRect below only narrows it for this panel, and setClip
		// at the end gives the caller its original clip back.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, this.width, this.height);
		graphics.setColor(this.fillColor);
		graphics.fillRect(x, y + this.headerHeight, this.width, this.height - this.headerHeight);
		if (this.content != null) {
			if (this.showHeader) {
				Screen screen = this.content;
				graphics.setColor(this.barColor);
				graphics.fillRect(x, y, this.width, this.headerHeight);
				drawFrame(graphics, x, y, this.width, this.headerHeight);
				if (screen != null) {
					if (screen.frames != null && screen.frames.length > 0 && screen.frames[0] != null) {
						// Anchor 3 is Graphics.HCENTER|VCENTER, which centres the image in the
						// header; an image takes priority over the title text.
						graphics.drawImage(screen.frames[0], x + (this.width / 2), y + (this.headerHeight / 2), 3);
					} else if (screen.title != null) {
						int textWidth = GameUtils.measureText(screen.title);
						GameUtils.drawWrappedText(graphics, screen.title, this.textColor, (y + (this.headerHeight / 2)) - (GameUtils.fontHeight / 2), (x + (this.width / 2)) - (textWidth / 2), (y + (this.headerHeight / 2)) - (GameUtils.fontHeight / 2), textWidth, GameUtils.fontHeight, true);
					}
				}
			}
			this.content.paint(graphics, x + this.content.offsetX, y + this.headerHeight + this.content.offsetY);
			if (this.showHeader) {
				// With a header the body gets the shaded multi-colour frame; without one it gets
				// the same plain drawFrame border the header uses.
				GameUtils.drawRectFrames(graphics, FramePanel.shadeColors, x, y + this.headerHeight, this.width, this.height - this.headerHeight);
			} else {
				drawFrame(graphics, x, y + this.headerHeight, this.width, this.height - this.headerHeight);
			}
		}
		paintSoftKeyBar(graphics, x, y);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final boolean handleKey(int keyCode, int action) {
		// With no content the panel closes on any key and leaves result unchanged.
		if (this.content == null) {
			return true;
		}
		// Key code -7 closes the panel with result 1 before the content sees it, while a close
		// reported by the content sets result 0.
		if (keyCode == -7) {
			this.result = 1;
			return true;
		}
		boolean closed = this.content.handleKey(keyCode, action);
		if (closed) {
			this.result = 0;
		}
		return closed;
	}

	public final void show() {
		super.show();
		if (this.content != null) {
			// layout runs before onShow so the content's children are already sized when it reacts
			// to being shown.
			this.content.layout();
			this.content.onShow();
		}
	}

	public final void hide() {
		super.hide();
		if (this.content != null) {
			this.content.onHide();
		}
	}
}
