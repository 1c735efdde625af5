/*
 * Shows a gold-priced shop. The constructor builds an item list whose first row is entry 709 at
 * price 0, and layout stacks that list over a spacer and a one-row info panel. Key handling either
 * moves the selection and refreshes the info panel, or opens a quantity dialog that runs its own
 * loop drawing into the game screen's back buffer until it buys or is left. onShow loads the
 * images that paint and refreshInfo use, and onHide drops them, so refreshInfo must not run while
 * hidden.
 */
package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen paid with gold.
 *
 * The first row is always the special entry 709, which is handled by the
 * service screen; the other rows come from the shop's item ID list.
 */
public final class GoldShopScreen extends Screen {
    /** Item list widget showing shop inventory. */
    private ItemList itemList = new ItemList();
    /** Scrollable info panel showing item description + equipment comparison. */
    private ScrollView infoPanel = new ScrollView();
    /** Chooses the mode passed to the service screen (6 when true, 2 otherwise). */
    public boolean backToMap = true;
    /** Shop background tile texture (from /battle.pak). */
    private Image background = null;
    /** Party members' icons for equipment comparison indicators. */
    private Image[] heroIcons = null;
    /** Up-arrow icon: new item is better than equipped. */
    private Image upIcon = null;
    /** Down-arrow icon: new item is worse than equipped. */
    private Image downIcon = null;
    /** Equality icon: same stat value. */
    private Image evenIcon = null;
    /** Frame counter advanced on each paint. */
    private int animTick = 0;
    /**
     * Create the gold shop screen with a list of item IDs.
     * Prepends the special entry 709 as the first row.
     *
     * @param shopItemIds shop item ID array, or {@code null} for empty shop
     */
    public GoldShopScreen(int[] shopItemIds) {
        // The title is built here from the gold at construction time; refreshTitle rebuilds it
        // after anything that can change gold.
        super("拥有金钱::" + StageScreen.instance.gold);
        // A null array leaves the list empty, without the 709 row either, so selectedEntry later
        // returns null.
        if (shopItemIds != null) {
            // First row: special entry 709 with no price
            Item item = GameData.findItem(709);
            ItemSlot itemSlot = new ItemSlot(item, 1);
            // This row gets price 0; handleKey routes it by item ID and never reads its price.
            ItemCellRenderer cell = new ItemCellRenderer(itemSlot, 0);
            itemList.addItem(cell);
            for (int i = 0; i < shopItemIds.length; i++) {
                // Unknown IDs are skipped, so row positions can differ from positions in
                // shopItemIds.
                if ((item = GameData.findItem(shopItemIds[i])) != null) {
                    itemSlot = new ItemSlot(item, 1);
                    cell = new ItemCellRenderer(itemSlot, item.price);
                    itemList.addItem(cell);
                }
            }
        }
    }
    public final void paint(Graphics g, int x, int y) {
        animTick = (animTick + 1) % 20;
        // Tiles the background only over the list's area before the children paint on top of it.
        GameUtils.drawImageTiled(g, background, x + itemList.x, y + itemList.y, itemList.width, itemList.height);
        super.paintChildren(g, x, y);
    }
    public final void layout() {
        itemList.x = 0;
        itemList.y = 0;
        itemList.width = width - itemList.x * 2;
        // The list takes the full height minus one info row and the color band gap that the spacer
        // below occupies.
        itemList.height = height - ScrollView.itemHeight - ColorBand.colorCount;
        addChild(itemList);
        int infoY = 0 + itemList.height;
        addSpacer(infoY);
        infoY += ColorBand.colorCount;
        // The panel is inset on both sides by the soft-key bar image's width, so that static image
        // must be loaded before layout runs.
        infoPanel.x = FramePanel.softKeyBarImage.getWidth();
        infoPanel.y = infoY;
        infoPanel.width = width - infoPanel.x * 2;
        infoPanel.height = ScrollView.itemHeight;
        addChild(infoPanel);
    }
    /**
     * Returns the highlighted row cast to ItemCellRenderer, or null when nothing is selected;
     * every row the constructor adds is of that type.
     */
    private ItemCellRenderer selectedEntry() {
        Drawable menuItem;
        if ((menuItem = itemList.getSelectedItem()) != null) {
            return (ItemCellRenderer)menuItem;
        }
        return null;
    }
    private void refreshInfo() {
        // Row 0 is the 709 entry, which shows a fixed prompt instead of an item description.
        if (itemList.getSelectedIndex() == 0) {
            infoPanel.setItemsFromText(ServiceScreen.buyPrompts[2]);
            return;
        }
        ItemCellRenderer itemCell;
        if ((itemCell = this.selectedEntry()) == null) {
            infoPanel.setItemsFromText(null);
            return;
        }
        RichText richText = RichText.parse(itemCell.slot.item.getDescription());
        // For equipment, one group per party member follows the description: the hero's icon, a
        // comparison icon, and the difference unless it is zero.
        if (itemCell.slot.item.isEquipment()) {
            richText.appendChar('\n');
            EquipmentItem newEq = (EquipmentItem)itemCell.slot.item;
            // Indexes heroIcons by party position, so the array built in onShow must match the
            // current party size.
            for (int i = 0; i < StageScreen.instance.party.length; i++) {
                Hero hero = StageScreen.instance.party[i];
                richText.appendImage(heroIcons[i]);
                EquipmentItem oldEq;
                int cmp;
                // Compares the hero's item in the new item's category against it; for example cmp
                // -3 appends the down icon and "3 ", while cmp 0 appends only the even icon.
                if ((cmp = EquipmentItem.compareByStat(oldEq = hero.getEquipmentBySlot(newEq.category), newEq)) > 0) {
                    richText.appendImage(upIcon);
                } else if (cmp < 0) {
                    richText.appendImage(downIcon);
                } else {
                    richText.appendImage(evenIcon);
                }
                if (cmp != 0) {
                    richText.appendText("" + Math.abs(cmp) + " ");
                }
            }
        }
        infoPanel.setItems(richText);
        // Scrolls back to the top so a new description starts at its first line.
        infoPanel.resetScroll();
    }
    public final boolean handleKey(int keyCode, int heldKey) {
        // Advances the info panel's scroll on every tick, whatever key arrived.
        infoPanel.scrollStep();
        switch (keyCode) {
        // Key code 53 is the 5 key and confirms the current row.
        case 53: {
            ItemCellRenderer itemCell;
            if ((itemCell = this.selectedEntry()) != null) {
                // The special entry is handled by the service screen
                if (itemCell.slot.item.itemId == 709) {
                    // Mode 6 when backToMap is set, else 2; the title is refreshed because this
                    // may change gold.
                    ServiceScreen.buyItem(backToMap ? 6 : 2);
                    refreshTitle();
                } else {
                    Item itemData = itemCell.slot.item;
                    int overlayPadding = 4;
                    // Three text rows of font height plus 2, plus 8 pixels: a 12-pixel font gives
                    // 14*3+8 = 50 pixels, centered with a fixed width of 100 in the host panel.
                    int overlayHeight = (GameUtils.fontHeight + 2) * 3 + 8;
                    int overlayX = hostPanel.posX + (hostPanel.width - 100) / 2;
                    int overlayY = hostPanel.posY + (hostPanel.height - overlayHeight) / 2;
                    Graphics g2 = GameScreen.bufferGraphics;
                    int count = 0;
                    int selected = 0;
                    int tick = 0;
                    // Modal loop that reads keys itself and redraws about every 50 ms; it ends
                    // only on a successful purchase or key code -7, and other keys just redraw.
                    do {
                        tick = (tick + 1) % 20;
                        long startMillis = System.currentTimeMillis();
                        switch (keyCode = GameScreen.consumeKey()) {
                        case -7: {
                            return false;
                        }
                        case 52: {
                            // Key 52 (the 4 key) lowers the count, clamped at 0.
                            if (--count < 0) {
                                count = 0;
                            }
                            break;
                        }
                        case 53: {
                            // Confirming a zero count does nothing and the dialog stays open.
                            if (count == 0) {
                                break;
                            }
                            // selected holds the cost computed on the previous pass; when gold is
                            // short the service screen is offered, and buying continues only if
                            // that call succeeds and gold then covers the cost.
                            if (selected > StageScreen.instance.gold) {
                                (new MessageBox("金钱不够", 2000L)).run();
                                if (!ServiceScreen.buyItem(backToMap ? 6 : 2) || selected > StageScreen.instance.gold) {
                                    break;
                                }
                            }
                            int addResult;
                            // A negative result from addItem is an error code shown as a message;
                            // gold is deducted only after the items were added.
                            if ((addResult = StageScreen.instance.addItem(itemData, count)) < 0) {
                                (new MessageBox(StageScreen.errorMessage(addResult), 2000L)).run();
                                break;
                            }
                            StageScreen.instance.addGold(-selected);
                            (new MessageBox("share.example分享", 2000L)).run();
                            refreshTitle();
                            return false;
                        }
                        case 54: {
                            // Key 54 (the 6 key) raises the count up to 255; 255 units at price 30
                            // would cost 7650.
                            if (++count > 255) {
                                count = 255;
                            }
                            break;
                        }
                        }
                        // Cost is recomputed after each key, so the next confirm compares gold
                        // with the amount just drawn.
                        selected = count * itemCell.price;
                        int y = overlayY + overlayPadding;
                        g2.setColor(0x938161);
                        g2.fillRect(overlayX, y, 100, (GameUtils.fontHeight << 1) + overlayPadding);
                        GameUtils.drawTextOutline(g2, 0, 0xffffff, itemData.name, overlayX + 50, y, 17);
                        GameUtils.drawTextOutline(g2, 0x311b06, 0xffe06b, selected + " " + "金钱",
                                       overlayX + 50, y += GameUtils.fontHeight + 2, 17);
                        g2.setColor(0xc5b096);
                        g2.fillRect(overlayX, y += GameUtils.fontHeight + 2, 100, GameUtils.fontHeight + 2);
                        GameUtils.drawNumber(g2, GameData.digitsImage, count,
                                       overlayX + 50, y + (GameUtils.fontHeight / 2 + 1), 3);
                        // tick/4 runs 0 to 4, so over the 20-step cycle the left arrow drifts up
                        // to 4 pixels left and the right arrow up to 4 pixels right.
                        GameUtils.drawImageAligned(g2, GameData.arrowImage, 0, overlayX + overlayPadding + 1 + 4 - tick / 4,
                                       y + (GameUtils.fontHeight / 2 + 1), 6);
                        GameUtils.drawImageAligned(g2, GameData.arrowImage, 2, overlayX + 100 - overlayPadding
                                                                         - 5 + tick / 4, y
                                                          + (GameUtils.fontHeight / 2 + 1), 10);
                        // The border is drawn last so it sits over the filled rows.
                        FramePanel.drawFrame(g2, FramePanel.shadeColors, overlayX, overlayY, 100, overlayHeight);
                        GameScreen.instance.tickFps();
                        // Sleeps the rest of a 50 ms frame but at least 5 ms: a 10 ms pass sleeps
                        // 40, a 48 ms pass sleeps 5.
                        GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - startMillis)));
                    } while (true);
                }
            }
            break;
        }
        case 50: {
            // Up (2) and down (8) wrap around the list and refresh the description for the new
            // row.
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
        return false;
    }
    private void refreshTitle() {
        title = "拥有金钱::" + StageScreen.instance.gold;
    }
    public final void onShow() {
        background = ResourcePack.open("/battle.pak").getImage("/bg_fight2.png");
        ResourcePack pack = ResourcePack.open("/i.pak");
        upIcon = pack.getImage("/ico_u.png");
        downIcon = pack.getImage("/ico_d.png");
        evenIcon = pack.getImage("/icon_even.png");
        // One icon per current party member, indexed like the party for refreshInfo.
        heroIcons = new Image[StageScreen.instance.party.length];
        for (int i = 0; i < heroIcons.length; i++) {
            heroIcons[i] = (StageScreen.instance.party[i]).createIcon();
        }
        // Fills the info panel for the current selection now that the icons exist.
        refreshInfo();
    }
    public final void onHide() {
        // Drops image references while hidden; onShow must run again before paint or refreshInfo.
        background = null;
        upIcon = null;
        downIcon = null;
        evenIcon = null;
        heroIcons = null;
    }
}
