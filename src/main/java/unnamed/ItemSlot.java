/*
 * An item and its count, drawn as one list row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemSlot implements Drawable
{
	public Item item;
	public int count;

	public ItemSlot()
	{
		item = null;
		count = 0;
	}

	public ItemSlot(final Item item, final int count)
	{
		this.item = null;
		this.count = 0;
		this.item = item;
		this.count = count;
	}
	
	public final int getHeight() {
		return GameUtils.fontHeight;
	}

	/**
	 * The name is drawn TOP|LEFT, 4 pixels in; the count is right-aligned at the row's right edge
	 * and vertically centred on the font line. item must not be null.
	 */
	public final void draw(final Graphics graphics,final int x,final int y,final int width,final boolean selected) {
		if (selected) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(13485253);
		}
		graphics.drawString( item.name, x+4, y, 20 );	
		GameUtils.drawNumber( graphics, GameData.digitsImage, count, x + width, y + GameUtils.fontHeight/2, 10 );
	}
}
