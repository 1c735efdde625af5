/*
 * Draws one cell of a tile sheet laid out as columns by rows frames, honouring drawTransform, a
 * flip or rotation applied to the whole sheet. draw remaps the tile index to the cell that holds
 * it after the transform and turns that cell into a pixel origin. It then passes the region and
 * the same transform to GameUtils.drawImageRegion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapTile {
	public TileMap owner = null;
	public String name = null;
	public Image image = null;
	public int offsetX = 0;
	public int frameCount = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int orientation = 0;
	public int drawTransform = 0;
	public int index = 0;
	public String tag = "";
	public byte[] data = null;
	public int columns = 0;
	public int rows = 0;

	public MapTile(TileMap tilemap) {
		this.owner = tilemap;
	}

	public final void draw(Graphics g2, int tileIndex, int tileSize, int destX, int destY)
	{
		if (this.image == null) {
			return;
		}
		int frameIndex = GameUtils.toUnsignedInt(tileIndex);
		// Index 255, and any index at or past frameCount, draws nothing.
		if (frameIndex == 255 || frameIndex >= this.frameCount) {
			return;
		}
		int gridColumns = this.columns;
		// remap the frame index to its cell in the flipped/rotated tile grid
		switch (this.drawTransform) {
		case 1:
			// Example with 4 columns and 3 rows: index 1 (row 0, column 1) maps to row 2, giving
			// 9.
			frameIndex = (this.rows - 1 - frameIndex / this.columns) * this.columns + frameIndex % this.columns;
			break;
		case 2:
			frameIndex = (frameIndex / this.columns) * this.columns + (this.columns - 1 - frameIndex % this.columns);
			break;
		case 3:
			frameIndex = (this.rows - frameIndex / this.columns - 1) * this.columns + (this.columns - 1 - frameIndex % this.columns);
			break;
		case 5:
			// Transforms 4 to 7 swap the axes, so the cell is counted down columns. Index 5 with 4
			// columns and 3 rows becomes 1 * 3 + 1 = 4.
			frameIndex = (frameIndex % this.columns) * this.rows + frameIndex / this.columns;
			break;
		case 4:
			frameIndex = (frameIndex % this.columns) * this.rows + frameIndex / this.columns;
			break;
		case 6:
			frameIndex = (frameIndex % this.columns) * this.rows + (this.rows - 1 - frameIndex / this.columns);
			break;
		case 7:
			frameIndex = (this.columns - 1 - frameIndex % this.columns) * this.rows + (this.rows - 1 - frameIndex / this.columns);
			break;
		}
		if (this.drawTransform == 5 || this.drawTransform == 6 || this.drawTransform == 7 || this.drawTransform == 4) {
			gridColumns = this.rows;
		}
		int x = frameIndex % gridColumns * this.frameWidth;
		int y = frameIndex / gridColumns * this.frameHeight;
		// Anchor 36 is BOTTOM|LEFT in MIDP Graphics terms, so (destX, destY) is the tile's
		// bottom-left corner.
		GameUtils.drawImageRegion(g2, this.image, x, y, this.frameWidth, this.frameHeight, this.drawTransform, destX, destY, 36);
	}
}
