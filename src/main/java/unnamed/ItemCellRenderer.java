package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemCellRenderer implements Drawable {
    public ItemSlot item = null;
    public int count = 0;

    public ItemCellRenderer(ItemSlot item, int count) {
        this.item = item;
        this.count = count;
    }

    public final int getHeight() {
        return GameUtils.fontHeight;
    }

    public final void draw(Graphics graphics, int x, int y, int width, boolean selected) {
        if (this.item == null) {
            return;
        }

        if (this.item.item.itemId == 709) {
            graphics.setColor(selected ? 16375177 : 13369344);
            graphics.drawString(this.item.item.name, x + width / 2, y, 17);
        } else {
            graphics.setColor(selected ? 16375177 : 0);
            graphics.drawString(this.item.item.name, x + 4, y, 20);
            GameUtils.drawNumber(graphics, GameData.digitsImage, this.count, x + width, y + GameUtils.fontHeight / 2, 10);
        }
    }
}
