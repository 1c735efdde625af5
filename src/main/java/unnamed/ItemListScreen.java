/*
 * Lists the stage's item slots of one type with their counts, and shows the selected item's
 * description in a box below. The slot vector fetched in the constructor backs both the menu rows
 * and the description lookups, so row i maps to element i. handleKey returns true on cancel or on
 * a pick, and getSelectedItem stays null unless a pick was made.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

final class ItemListScreen extends Screen {
    private Vector items = null;
    private ListMenu listMenu = new ListMenu();
    private ScrollView descBox = new ScrollView();
    private Item selectedItem = null;

    public ItemListScreen(int type) {
        super("物品");
        this.items = StageScreen.instance.getSlotsByType(type);
    }

    public final Item getSelectedItem() {
        return this.selectedItem;
    }

    public final void paint(Graphics graphics, int x, int y) {
        GameScreen.fillRect(graphics, FramePanel.defaultFillColor, x, y, this.width, this.height);
        super.paintChildren(graphics, x, y);
    }

    /**
     * Skipped on an empty list, where there is no slot for the selected index.
     */
    private void refreshDescription() {
        if (this.items.size() > 0) {
            ItemSlot slot = (ItemSlot) this.items.elementAt(this.listMenu.getSelectedIndex());
            this.descBox.setItemsFromText(slot.item.getDescription());
        }

    }

    public final void layout() {
        this.listMenu.x = 4;
        this.listMenu.y = 4;
        this.listMenu.width = this.width - 8;
        // Leaves room for the spacer and the 40-pixel description box: with height 200 and
        // colorCount 4, the list gets 148, the spacer sits at 152, and the box spans 156 to 196,
        // keeping a 4-pixel bottom margin.
        this.listMenu.height = this.height - 8 - ColorBand.colorCount - 40;

        for (int index = 0; index < this.items.size(); ++index) {
            ItemSlot slot = (ItemSlot) this.items.elementAt(index);
            this.listMenu.addItem(slot.item.name, "" + slot.count);
        }

        this.addChild(this.listMenu);
        int spacerY = 4 + this.listMenu.height;
        super.addSpacer(spacerY);
        int descY = spacerY + ColorBand.colorCount;
        this.descBox.x = 4;
        this.descBox.y = descY;
        this.descBox.width = this.width - 8;
        this.descBox.height = 40;
        this.addChild(this.descBox);
        this.refreshDescription();
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final boolean handleKey(int keyCode, int action) {
        // Every key press advances the description scroll first, whatever the key is.
        this.descBox.scrollStep();
        // 50, 53 and 56 are the MIDP Canvas codes for keys 2, 5 and 8.
        switch (keyCode) {
            case -7:
                return true;
            case 50:
                this.listMenu.selectPrevious();
                this.refreshDescription();
                break;
            case 53:
                if (this.items.size() > 0) {
                    ItemSlot slot = (ItemSlot) this.items.elementAt(this.listMenu.getSelectedIndex());
                    this.selectedItem = slot.item;
                    return true;
                }
                break;
            case 56:
                this.listMenu.selectNext();
                this.refreshDescription();
        }

        return false;
    }
}
