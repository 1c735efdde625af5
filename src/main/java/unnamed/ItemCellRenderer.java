/*
 * Draws one list row for an item slot: the item name and, for most items, a price drawn in digit
 * images at the right edge. Each row is one font line high.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemCellRenderer implements Drawable {
    public ItemSlot slot = null;
    public int price = 0;

    public ItemCellRenderer(ItemSlot slot, int price) {
        this.slot = slot;
        this.price = price;
    }

    public final int getHeight() {
        return GameUtils.fontHeight;
    }

    public final void draw(Graphics graphics, int x, int y, int width, boolean selected) {
        if (this.slot == null) {
            return;
        }

        // Item 709 is drawn centred with no price; other items are drawn left-aligned, indented by
        // 4.
        if (this.slot.item.itemId == 709) {
            graphics.setColor(selected ? 16375177 : 13369344);
            graphics.drawString(this.slot.item.name, x + width / 2, y, 17);
        } else {
            graphics.setColor(selected ? 16375177 : 0);
            graphics.drawString(this.slot.item.name, x + 4, y, 20);
            GameUtils.drawNumber(graphics, GameData.digitsImage, this.price, x + width, y + GameUtils.fontHeight / 2, 10);
        }
    }
}
