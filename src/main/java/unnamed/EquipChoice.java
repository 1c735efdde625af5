/*
 * Shows the bag items offered for one of a hero's equipment slots in a list, with a scrolling box
 * below that compares the highlighted item with the one the hero already wears there. layout
 * builds the list from the given slots and fills the box, so it must run before keys are handled.
 * Each up or down key moves the highlight and redraws the comparison. Confirming an item equips it
 * on the hero, records the item it replaced and returns true, after which the caller can read
 * chosen and getStatChanges.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

// Picks a bag item for one equipment slot of a hero, comparing it with the item worn there
public final class EquipChoice extends Screen {
    private Hero hero;
    private int slot;
    private Vector slots;
    private ItemList itemList = new ItemList();
    private ScrollView descBox = new ScrollView();
    /**
     * Item worn in the slot just before a confirm equipped chosen; null if the slot was empty or
     * nothing was confirmed.
     */
    private EquipmentItem previous = null;
    /**
     * Set only by a successful confirm in handleKey; stays null while the player just browses.
     */
    public EquipmentItem chosen = null;

    public EquipChoice(Hero hero, int slot, Vector slots) {
        super(hero.name);
        this.hero = hero;
        this.slot = slot;
        this.slots = slots;
    }

    public final void layout() {
        this.itemList.x = 4;
        this.itemList.y = 4;
        this.itemList.width = this.width - 8;
        // Leaves 4-pixel margins at the top and bottom, a gap of ColorBand.colorCount and the
        // 40-pixel description box: with height 200 and colorCount 4 the list gets 148, the spacer
        // sits at 152 and the box spans 156 to 196.
        this.itemList.height = this.height - 8 - ColorBand.colorCount - 40;
        // Clearing and resetting first means a repeated layout rebuilds the entries instead of
        // appending them a second time.
        this.itemList.clearItems();
        this.itemList.reset();
        for (int i = 0; i < this.slots.size(); ++i) {
            this.itemList.addItem((ItemSlot) this.slots.elementAt(i));
        }
        this.addChild(this.itemList);
        int spacerY = 4 + this.itemList.height;
        super.addSpacer(spacerY);
        this.descBox.x = 4;
        this.descBox.y = spacerY + ColorBand.colorCount;
        this.descBox.width = this.width - 8;
        this.descBox.height = 40;
        this.addChild(this.descBox);
        // Fills the box at once, so the first highlighted item is compared before any key press.
        this.refreshDescription();
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final void paint(Graphics graphics, int x, int y) {
        GameScreen.fillRect(graphics, FramePanel.defaultFillColor, x, y, this.width, this.height);
        super.paintChildren(graphics, x, y);
    }

    private EquipmentItem getSelected() {
        ItemSlot selected = (ItemSlot) this.itemList.getSelectedItem();
        // An empty list yields null, which compareText turns into empty text.
        return selected == null ? null : (EquipmentItem) selected.item;
    }

    private void refreshDescription() {
        this.descBox.setItemsFromText(compareText(this.getSelected(), this.hero.getEquipment(this.slot)));
    }

    public final boolean handleKey(int keyCode, int action) {
        // Runs on every key, before the switch, including keys that match no case.
        this.descBox.scrollStep();
        switch (keyCode) {
            case 50:
                this.itemList.moveUp();
                this.refreshDescription();
                break;
            case 53:
                EquipmentItem item;
                if ((item = this.getSelected()) != null) {
                    // Read before equip overwrites the slot, so getStatChanges still has the old
                    // item to diff against.
                    this.previous = this.hero.getEquipment(this.slot);
                    this.hero.equip(this.slot, item);
                    this.chosen = item;
                    // Only this path returns true; a confirm with nothing selected breaks out and
                    // returns false.
                    return true;
                }
                break;
            case 56:
                this.itemList.moveDown();
                this.refreshDescription();
        }
        return false;
    }

    // 攻击, 防御, 速度, 身法, 幸运, 蓄怒 of the chosen item against the one it replaced (all 0 when nothing was chosen)
    public final int[] getStatChanges() {
        int[] changes = new int[6];
        if (this.chosen != null) {
            // A freshly built EquipmentItem serves as the baseline when the slot was empty; e.g. a
            // chosen attack of 12 over an old 8 gives changes[0] = 4.
            EquipmentItem old = this.previous != null ? this.previous : new EquipmentItem();
            changes[0] = this.chosen.attack - old.attack;
            changes[1] = this.chosen.defense - old.defense;
            changes[2] = this.chosen.speed - old.speed;
            changes[3] = this.chosen.bodySkill - old.bodySkill;
            changes[4] = this.chosen.luck - old.luck;
            changes[5] = this.chosen.rageAbsorb - old.rageAbsorb;
        }
        return changes;
    }

    // same text as the item menu's equip comparison: "old -> new", then each stat old#colour -> new#
    public static String compareText(EquipmentItem newEquip, EquipmentItem oldEquip) {
        // Nothing highlighted gives empty text.
        if (newEquip == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        // With an empty slot, only the new item's name and its nonzero stats are listed, without
        // arrows.
        if (oldEquip == null) {
            buffer.append(newEquip.name);
            appendPlain(buffer, "\u751f\u547d", newEquip.life);
            appendPlain(buffer, "\u5185\u529b", newEquip.innerPower);
            appendPlain(buffer, "\u653b\u51fb", newEquip.attack);
            appendPlain(buffer, "\u9632\u5fa1", newEquip.defense);
            appendPlain(buffer, "\u901f\u5ea6", newEquip.speed);
            appendPlain(buffer, "\u8eab\u6cd5", newEquip.bodySkill);
            appendPlain(buffer, "\u5e78\u8fd0", newEquip.luck);
            appendPlain(buffer, "\u6012\u6c14\u5438\u6536", newEquip.rageAbsorb);
        } else {
            buffer.append(oldEquip.name).append(" -> ").append(newEquip.name);
            appendChange(buffer, "\u751f\u547d", oldEquip.life, newEquip.life);
            appendChange(buffer, "\u5185\u529b", oldEquip.innerPower, newEquip.innerPower);
            appendChange(buffer, "\u653b\u51fb", oldEquip.attack, newEquip.attack);
            appendChange(buffer, "\u9632\u5fa1", oldEquip.defense, newEquip.defense);
            appendChange(buffer, "\u901f\u5ea6", oldEquip.speed, newEquip.speed);
            appendChange(buffer, "\u8eab\u6cd5", oldEquip.bodySkill, newEquip.bodySkill);
            appendChange(buffer, "\u5e78\u8fd0", oldEquip.luck, newEquip.luck);
            appendChange(buffer, "\u6012\u6c14\u5438\u6536", oldEquip.rageAbsorb, newEquip.rageAbsorb);
        }
        return buffer.toString();
    }

    private static void appendPlain(StringBuffer buffer, String label, int value) {
        // Zero stats are skipped and positives get a plus sign: 5 prints as +5, -3 as -3.
        if (value != 0) {
            buffer.append("\n").append(label).append(" ").append(value > 0 ? "+" : "").append(value);
        }
    }

    private static void appendChange(StringBuffer buffer, String label, int oldValue, int newValue) {
        // A stat is shown when either side is nonzero; old 8 and new 12 give label:8#, then the
        // colour colorForValue picks for the difference 4, then -> 12#.
        if (newValue != 0 || oldValue != 0) {
            buffer.append("\n").append(label).append(":").append(oldValue).append("#").append(EquipmentItem.colorForValue(newValue - oldValue)).append(" -> ").append(newValue).append("#");
        }
    }
}
