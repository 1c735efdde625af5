/*
 * Shows a speech-bubble box that reveals word-wrapped rich text one item per key press, one page
 * of four rows at a time. The constructor sizes and places the box either along the bottom of the
 * screen or beside a sprite, with a tail pointing at the sprite, and recolours the text. paint
 * draws the revealed part of the current page, from firstRow up to currentRow and currentChar.
 * handleKey advances those counters, turns pages, and returns true when a key is pressed after the
 * last page is fully shown.
 */
package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;

public final class ScrollDialog extends FramePanel {

	private static int pageRows = 4;
	private int firstRow = 0;
	private int currentRow = 0;
	private int currentChar = 0;
	private RichText[] lines = null;
	private int tailX = 0;
	private int tailY = 0;
	private static int shadeWidth = 5;
	/**
	 * One shared pixel buffer, one font row tall and shadeWidth wide, filled with a single ARGB
	 * value; drawPatternRgb tiles it as the background of the box and the tail.
	 */
	private static int[] shadeRgb = null;

	static {
		shadeRgb = new int[GameUtils.fontHeight * shadeWidth];
		for (int i = 0; i < shadeRgb.length; i++) {
			shadeRgb[i] = -1308549337;
		}
	}

	public ScrollDialog(String title, String text, int mode, Sprite sprite) {
		if (title != null) {
			GameUtils.defaultFont.stringWidth(title);
		}
		if (sprite == null) {
			this.width = GameScreen.screenWidth - 8;
			this.posX = (GameScreen.screenWidth - this.width) / 2;
			this.height = (GameUtils.fontHeight * pageRows) + 8;
			this.posY = (GameScreen.screenHeight - this.height) - 1;
			this.tailX = this.posX;
			this.tailY = this.posY;
		} else {
			this.width = (GameScreen.screenWidth * 3) / 4;
			// The box is centred on the sprite's screen x plus 12, then clamped so that it stays
			// on screen.
			this.posX = GameUtils.clampToRange(((sprite.offsetX - StageScreen.instance.map.scrollX) + 12) - (this.width / 2), GameScreen.screenWidth - this.width, 0);
			this.height = (GameUtils.fontHeight * pageRows) + 8;
			positionNear(sprite);
		}
		RichText richText = RichText.parse((title == null ? "" : "#FCB747" + title + "#:") + text);
		// Starting from index 1, each colour item (type 3) whose colour differs from the text
		// default is set to one highlight colour, so item 0 keeps its colour.
		for (int i = 1; i < richText.itemCount; i++) {
			DrawableCell item = richText.getItem(i);
			if (item.getType() == 3) {
				int color = ((Integer) item.getPayload()).intValue();
				if (color != richText.defaultColor) {
					item.setPayload(new Integer(3915007));
				}
			}
		}
		this.lines = richText.wrap(this.width - (padding * 2));
		// Short texts shrink the box to the lines they need plus 8 pixels, and the box is placed
		// again because its height changed.
		if (this.lines.length < pageRows) {
			this.height = (GameUtils.fontHeight * this.lines.length) + 8;
			positionNear(sprite);
		}
		this.fillColor = 16770759;
		this.foregroundColor = 16777215;
	}

	private void positionNear(Sprite sprite) {
		if (sprite == null) {
			this.posY = (GameScreen.screenHeight - this.height) - 1;
			return;
		}
		// not enough room above the sprite: place the dialog below it
		int roomAbove = ((sprite.offsetY + 24) - sprite.height) - StageScreen.instance.map.scrollY;
		// Example: sprite offsetY 100, height 48 and no scroll give roomAbove 76. A 72-pixel box
		// needs 80, so it goes below the sprite with tailY 100 and posY 108, clamped to stay 8
		// pixels clear of the screen bottom.
		if (roomAbove < this.height + 8) {
			this.tailY = sprite.offsetY - StageScreen.instance.map.scrollY;
			this.posY = GameUtils.clampToRange(this.tailY + 8, (GameScreen.screenHeight - this.height) - 8, 0);
		} else {
			this.tailY = ((sprite.offsetY - StageScreen.instance.map.scrollY) + 24) - sprite.height;
			this.posY = GameUtils.clampToRange((this.tailY - this.height) - 8, (GameScreen.screenHeight - this.height) - 8, 0);
		}
		this.tailX = sprite.offsetX - StageScreen.instance.map.scrollX;
		// The tail tip sits 12 pixels right of the sprite's offsetX, the same x used to centre the
		// box.
		this.tailX += 12;
	}

	protected final void fillBackground(Graphics graphics, int x, int y) {
		GameUtils.drawPatternRgb(graphics, shadeRgb, shadeWidth, x + 1, y + 1, this.width - 2, this.height - 2);
		// A tail is drawn only when its tip lies outside the box's vertical span.
		if (this.tailY < this.posY || this.tailY > this.posY + this.height) {
			graphics.setColor(this.fillColor);
			// When the tip is below the box the tail points down and is at most 8 rows long, and
			// the bottom border is broken between tailX and tailX + tailLength where the tail
			// joins.
			if (this.posY + this.height < this.tailY) {
				int tailLength = Math.min(8, (this.tailY - this.posY) - this.height);
				int row = 0;
				while (row < tailLength + 2) {
					GameUtils.drawPatternRgb(graphics, shadeRgb, shadeWidth, this.tailX, this.tailY - row, row, 1);
					row++;
				}
				graphics.setColor(this.fillColor);
				graphics.drawLine(this.posX, this.posY, (this.posX + this.width) - 2, this.posY);
				graphics.drawLine(this.posX, this.posY, this.posX, (this.posY + this.height) - 1);
				graphics.drawLine((this.posX + this.width) - 2, this.posY, (this.posX + this.width) - 2, (this.posY + this.height) - 1);
				graphics.drawLine(this.posX, (this.posY + this.height) - 1, this.tailX, (this.posY + this.height) - 1);
				graphics.drawLine(this.tailX + tailLength, (this.posY + this.height) - 1, (this.posX + this.width) - 2, (this.posY + this.height) - 1);
				graphics.drawLine(this.tailX, this.posY + this.height, this.tailX, this.posY + this.height + tailLength);
				graphics.drawLine(this.tailX, this.posY + this.height + tailLength, (this.tailX + tailLength) - 1, this.posY + this.height);
			} else if (this.posY > this.tailY) {
				// When the tip is above the box the same shape is mirrored, with the gap cut into
				// the top border.
				int tailLength = Math.min(8, this.posY - this.tailY);
				int row = 0;
				while (row < tailLength + 1) {
					GameUtils.drawPatternRgb(graphics, shadeRgb, shadeWidth, this.tailX, this.tailY + row, row, 1);
					row++;
				}
				graphics.setColor(this.fillColor);
				int bottom = this.posY + this.height;
				graphics.drawLine(this.posX, bottom - 1, (this.posX + this.width) - 2, bottom - 1);
				graphics.drawLine(this.posX, this.posY, this.posX, bottom - 1);
				graphics.drawLine((this.posX + this.width) - 2, this.posY, (this.posX + this.width) - 2, bottom - 1);
				graphics.drawLine(this.posX, this.posY, this.tailX, this.posY);
				graphics.drawLine(this.tailX + tailLength, this.posY, (this.posX + this.width) - 2, this.posY);
				graphics.drawLine(this.tailX, this.posY - tailLength, this.tailX, this.posY);
				graphics.drawLine(this.tailX, this.posY - tailLength, (this.tailX + tailLength) - 1, this.posY);
			}
		}
	}

	public final void paint(Graphics graphics, int x, int y) {
		// Drawing uses the box's own posX and posY rather than the x and y passed in.
		fillBackground(graphics, this.posX, this.posY);
		int[] saveClip = GameUtils.saveClip(graphics);
		graphics.clipRect(this.posX, this.posY, this.width, this.height);
		int textX = this.posX + 4;
		// Rows before lastRow are drawn whole and lastRow is drawn only up to currentChar items;
		// anchor 20 is Graphics.TOP|LEFT.
		int pageEnd = Math.min((this.firstRow + pageRows) - 1, this.lines.length - 1);
		int lastRow = Math.min(this.currentRow, pageEnd);
		int textY = this.posY + 4;
		graphics.setColor(this.foregroundColor);
		int row = this.firstRow;
		while (row < lastRow) {
			this.lines[row].paint(graphics, textX, textY, 20);
			row++;
			textY += GameUtils.fontHeight;
		}
		this.lines[lastRow].paintRange(graphics, 0, this.currentChar, textX, textY, 20);
		GameUtils.restoreClip(graphics, saveClip);
	}

	public final boolean handleKey(int key, int keyCode) {
		int pageEnd = Math.min((this.firstRow + pageRows) - 1, this.lines.length - 1);
		// While the current page is not fully revealed, every key only advances the text and
		// returns false.
		if (!(this.currentRow == pageEnd && this.currentChar >= this.lines[pageEnd].itemCount)) {
			// Key code 53 (Canvas.KEY_NUM5) reveals the page at once by jumping to the last item
			// of its last row.
			if (key == 53) {
				int lastRow = Math.min((this.firstRow + pageRows) - 1, this.lines.length - 1);
				this.currentRow = lastRow;
				this.currentChar = this.lines[lastRow].itemCount - 1;
			} else if (this.currentRow >= 0 && this.currentRow < this.lines.length) {
				if (this.currentChar < 0 || this.currentChar >= this.lines[this.currentRow].itemCount) {
					this.currentRow++;
					this.currentChar = 0;
				} else {
					// Colour items are stepped over in the same key press, so a colour change
					// never costs the reader a key.
					do {
						this.currentChar++;
						if (this.currentChar >= this.lines[this.currentRow].itemCount) {
							break;
						}
					} while (this.lines[this.currentRow].getItem(this.currentChar).getType() == 3);
				}
			}
			return false;
		} else if (key != 0 || keyCode == 48) {
			// Example with 6 lines: the first page covers rows 0-3, and 0+4 > 5 is false, so the
			// second page starts at row 4; after that 4+4 > 5 closes the dialog.
			if (this.firstRow + pageRows > this.lines.length - 1) {
				return true;
			}
			this.firstRow += pageRows;
			this.currentChar = 0;
			this.currentRow = this.firstRow;
			return false;
		} else {
			return false;
		}
	}

	public final void show() {
		super.show();
		GameScreen.clearKeys();
	}

	public final void hide() {
		super.hide();
	}
}
