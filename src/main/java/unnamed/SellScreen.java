/*
 * The constructor fills the list from the bag slots of type 0 that can be sold, and layout places
 * the list above a one-row info panel. Key 53 enters a blocking loop that draws a quantity picker
 * straight into GameScreen.bufferGraphics about every 50 ms, until -7 cancels or 53 confirms.
 * Confirming removes the items, adds the gold, drops an emptied slot from the list, and rebuilds
 * the title and info text. The background image is loaded in onShow and cleared in onHide.
 */
package unnamed;

import game.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen selling the bag's items for gold, each at half its price.
 * Key items and items without a price are not offered.
 */
public final class SellScreen extends Screen {
    /** Item list widget showing the sellable bag slots. */
    private ItemList itemList = new ItemList();
    /** Scrollable info panel showing the item description. */
    private ScrollView infoPanel = new ScrollView();
    /** Shop background tile texture (from /battle.pak). */
    private Image background = null;

    public SellScreen() {
        super("拥有金钱::" + StageScreen.instance.gold);
        Vector slots = StageScreen.instance.getSlotsByType(0);
        for (int i = 0; i < slots.size(); i++) {
            ItemSlot slot = (ItemSlot) slots.elementAt(i);
            // The halved price uses integer division, so a price of 1 also drops out. The halved
            // price is stored in the renderer and used for the sale total.
            if (slot.item.kind != 4 && slot.item.price / 2 > 0) {
                itemList.addItem(new ItemCellRenderer(slot, slot.item.price / 2));
            }
        }
    }
    public final void paint(Graphics g, int x, int y) {
        GameUtils.drawImageTiled(g, background, x + itemList.x, y + itemList.y, itemList.width, itemList.height);
        super.paintChildren(g, x, y);
    }
    public final void layout() {
        itemList.x = 0;
        itemList.y = 0;
        itemList.width = width - itemList.x * 2;
        // The list leaves room below it for one info row plus the separator band.
        itemList.height = height - ScrollView.itemHeight - ColorBand.colorCount;
        addChild(itemList);
        int infoY = 0 + itemList.height;
        addSpacer(infoY);
        infoY += ColorBand.colorCount;
        // The info panel is inset on both sides by the width of the soft key bar image.
        infoPanel.x = FramePanel.softKeyBarImage.getWidth();
        infoPanel.y = infoY;
        infoPanel.width = width - infoPanel.x * 2;
        infoPanel.height = ScrollView.itemHeight;
        addChild(infoPanel);
    }
    private void refreshInfo() {
        ItemCellRenderer itemCell = (ItemCellRenderer) itemList.getSelectedItem();
        if (itemCell == null) {
            // With nothing selected, the panel receives null text.
            infoPanel.setItemsFromText(null);
            return;
        }
        infoPanel.setItemsFromText(itemCell.slot.item.getDescription());
    }
    public final boolean handleKey(int keyCode, int heldKey) {
        // scrollStep runs on every key before the key code is examined.
        infoPanel.scrollStep();
        switch (keyCode) {
        case 53: {
            ItemCellRenderer itemCell = (ItemCellRenderer) itemList.getSelectedItem();
            if (itemCell == null) {
                break;
            }
            Item itemData = itemCell.slot.item;
            int overlayPadding = 4;
            // The overlay is 100 pixels wide, and tall enough for three rows of fontHeight + 2
            // plus 8, centred inside hostPanel.
            int overlayHeight = (GameUtils.fontHeight + 2) * 3 + 8;
            int overlayX = hostPanel.posX + (hostPanel.width - 100) / 2;
            int overlayY = hostPanel.posY + (hostPanel.height - overlayHeight) / 2;
            Graphics g2 = GameScreen.bufferGraphics;
            // The chosen quantity starts at 0; keys 52 and 54 keep it within 0..slot.count.
            // Pressing 53 at 0 does nothing, and the loop goes on.
            int count = 0;
            int tick = 0;
            do {
                // tick cycles 0..19, so tick / 4 (0..4) slides the two arrows outward to animate
                // them.
                tick = (tick + 1) % 20;
                long startMillis = System.currentTimeMillis();
                switch (GameScreen.consumeKey()) {
                // Cancel leaves without selling and without redrawing the screen title.
                case -7: {
                    return false;
                }
                case 52: {
                    if (--count < 0) {
                        count = 0;
                    }
                    break;
                }
                case 53: {
                    if (count == 0) {
                        break;
                    }
                    // Gold is count times the halved price; for example 3 items at 25 give 75. The
                    // slot's count is read after the removal to decide whether its entry leaves
                    // the list.
                    StageScreen.instance.removeItem(itemData, count);
                    StageScreen.instance.addGold(count * itemCell.price);
                    if (itemCell.slot.count <= 0) {
                        itemList.removeItem(itemCell);
                    }
                    (new MessageBox("卖出成功", 2000L)).run();
                    // The title is rebuilt because the gold changed.
                    title = "拥有金钱::" + StageScreen.instance.gold;
                    refreshInfo();
                    return false;
                }
                case 54: {
                    if (++count > itemCell.slot.count) {
                        count = itemCell.slot.count;
                    }
                    break;
                }
                }
                int y = overlayY + overlayPadding;
                g2.setColor(0x938161);
                g2.fillRect(overlayX, y, 100, (GameUtils.fontHeight << 1) + overlayPadding);
                GameUtils.drawTextOutline(g2, 0, 0xffffff, itemData.name, overlayX + 50, y, 17);
                GameUtils.drawTextOutline(g2, 0x311b06, 0xffe06b, count * itemCell.price + " " + "金钱",
                               overlayX + 50, y += GameUtils.fontHeight + 2, 17);
                g2.setColor(0xc5b096);
                g2.fillRect(overlayX, y += GameUtils.fontHeight + 2, 100, GameUtils.fontHeight + 2);
                GameUtils.drawNumber(g2, GameData.digitsImage, count,
                               overlayX + 50, y + (GameUtils.fontHeight / 2 + 1), 3);
                GameUtils.drawImageAligned(g2, GameData.arrowImage, 0, overlayX + overlayPadding + 1 + 4 - tick / 4,
                               y + (GameUtils.fontHeight / 2 + 1), 6);
                GameUtils.drawImageAligned(g2, GameData.arrowImage, 2, overlayX + 100 - overlayPadding - 5 + tick / 4,
                               y + (GameUtils.fontHeight / 2 + 1), 10);
                FramePanel.drawFrame(g2, FramePanel.shadeColors, overlayX, overlayY, 100, overlayHeight);
                GameScreen.instance.tickFps();
                // Keeps each frame near 50 ms by sleeping for the rest of it, but never less than
                // 5 ms.
                GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - startMillis)));
            } while (true);
        }
        case 50: {
            itemList.moveUp();
            refreshInfo();
            break;
        }
        case 56: {
            itemList.moveDown();
            refreshInfo();
            break;
        }
        }
        // Every path through this method returns false.
        return false;
    }
    public final void onShow() {
        // The background is held only while the screen is shown.
        background = ResourcePack.open("/battle.pak").getImage("/bg_fight2.png");
        refreshInfo();
    }
    public final void onHide() {
        background = null;
    }
}
