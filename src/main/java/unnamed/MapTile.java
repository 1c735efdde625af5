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
	public int transform = 0;
	public int horizontalFlip = 0;
	public int index = 0;
	public String tag = "";
	public byte[] data = null;
	public int columns = 0;
	public int rows = 0;

	public MapTile(TileMap tilemap) {
		this.owner = tilemap;
	}

	public final void draw(Graphics g2, int startY, int tileSize, int destX, int destY)
	{
		if (this.image == null) {
			return;
		}
		int frameIndex = GameUtils.toUnsignedInt(startY);
		if (frameIndex == 255 || frameIndex >= this.frameCount) {
			return;
		}
		int n = this.columns;
		// remap the frame index to its cell in the flipped/rotated tile grid
		switch (this.horizontalFlip) {
		case 1:
			frameIndex = (this.rows - 1 - frameIndex / this.columns) * this.columns + frameIndex % this.columns;
			break;
		case 2:
			frameIndex = (frameIndex / this.columns) * this.columns + (this.columns - 1 - frameIndex % this.columns);
			break;
		case 3:
			frameIndex = (this.rows - frameIndex / this.columns - 1) * this.columns + (this.columns - 1 - frameIndex % this.columns);
			break;
		case 5:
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
		int n2 = frameIndex;
		if (this.horizontalFlip == 5 || this.horizontalFlip == 6 || this.horizontalFlip == 7 || this.horizontalFlip == 4) {
			n = this.rows;
		}
		int x = n2 % n * this.frameWidth;
		if (this.horizontalFlip == 2 || this.horizontalFlip == 6 || this.horizontalFlip == 7 || this.horizontalFlip == 3) {
			x -= 0;
		}
		int y = n2 / n * this.frameHeight;
		int frameW = this.frameWidth;
		int frameH = this.frameHeight;
		int transform = this.horizontalFlip;
		int anchor = 36;
		GameUtils.drawImageRegion(g2, this.image, x, y, frameW, frameH, transform, destX, destY, anchor);
	}
}
