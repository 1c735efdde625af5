/*
 * A tabbed inventory screen: each tab index selects an item kind from filterTypes, refreshList
 * fills the ItemList with StageScreen's slots of that kind, and the ScrollView below shows the
 * selected item's description. handleKey moves the selection and switches tabs. On select it opens
 * a menu whose chosen label drives use, discard or equip, each of which updates the slot in both
 * the list and StageScreen. onShow has to run before paint, since it loads the tab images that
 * paint draws and onHide drops. Using an item on one hero runs its own key-and-paint loop until a
 * hero is picked or the choice is cancelled.
 */
package unnamed;

import java.util.Vector;

import game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenuScreen extends Screen {
    // fields
    private ItemList itemList = new ItemList();
    private ScrollView descriptionBox = new ScrollView();
    /**
     * Room for three text lines; layout uses it both to shorten the list and as the description
     * box height.
     */
    private static int footerHeight = GameUtils.fontHeight * 3;
    /**
     * Index into filterTypes for the current tab, kept in range by the wrap-around in handleKey.
     */
    private int selectedIndex = 0;
    // item kind shown on each tab
    private static final int[] filterTypes = {1, 6, 4, 0};
    /**
     * Starts at 14 and is replaced in onShow by the first tab image's height plus 2.
     */
    private int tabHeight = 14;
    /**
     * For each tab, element 0 is drawn when that tab is selected and element 1 otherwise; null
     * while the screen is hidden.
     */
    private Image[][] tabImages = null;

    /**
     * handleKey matches the chosen action by comparing label text, so these strings must stay
     * equal to the literals it checks.
     */
    private static String[] useMenuLabels = {"\u4f7f\u7528", "\u4e22\u5f03", "\u8fd4\u56de"};
    private static String[] defaultMenuLabels = {"\u8fd4\u56de", "\u4e22\u5f03"};
    /**
     * Also reused as the confirm dialog when equipping over an existing item, where the second
     * label cancels.
     */
    private static String[] equipMenuLabels = {"\u88c5\u5907", "\u8fd4\u56de"};

    // ctor
    public ItemMenuScreen() {
        super(new Image[] {
            GameData.menuPack.getImage("/smenu_1n.png"),
            GameData.menuPack.getImage("smenu_1.png")
        });
    }

    // layout
    public final void layout() {
        // The list sits just under the tab bar and takes the height left after the tabs, a 4-pixel
        // margin, the footer and the color band. With height 200, tabHeight 14, footerHeight 36
        // and colorCount 4, it is 142 pixels tall.
        this.itemList.x = 0;
        this.itemList.y = this.tabHeight + 2;
        this.itemList.width = this.width - (this.itemList.x << 1);
        this.itemList.height = this.height - this.tabHeight - 4 - footerHeight - ColorBand.colorCount;
        // Fills the list before adding it as a child; refreshList also updates the description,
        // which is repeated at the end once the box is in place.
        this.refreshList();
        this.addChild(this.itemList);
        int listBottom = this.tabHeight + this.itemList.height;
        this.addSpacer(listBottom);
        // The description box starts below the list plus the color band's height and is 8 pixels
        // narrower than the screen.
        int descY = listBottom + ColorBand.colorCount;
        this.descriptionBox.x = 0;
        this.descriptionBox.y = descY;
        this.descriptionBox.width = this.width - 8;
        this.descriptionBox.height = footerHeight;
        this.addChild(this.descriptionBox);
        this.updateDescription();
    }

    // refresh item list for selected tab
    private void refreshList() {
        // Clearing and resetting before refilling keeps the previous tab's entries out of the
        // list.
        this.itemList.clearItems();
        this.itemList.reset();

        // filterTypes maps the tab index to the item kind, so tab 1 lists kind 6; slots are added
        // in the order StageScreen returns them.
        Vector items = StageScreen.instance.getSlotsByType(filterTypes[this.selectedIndex]);
        for (int i = 0; i < items.size(); i++) {
            ItemSlot slot = (ItemSlot)items.elementAt(i);
            this.itemList.addItem(slot);
        }

        // Keeps the description in step with the new selection, or blank when the tab is empty.
        this.updateDescription();
    }

    // paint tab bar
    public final void paint(Graphics g, int x, int y) {
        // Draws up to four tabs left to right, each a quarter of the screen wide.
        int tabCount = Math.min(4, filterTypes.length);
        int tabWidth = this.width / 4;
        int curX = x;

        for (int i = 0; i < tabCount; i++) {
            int curY = y;

            // Each tab is stacked from the top: an edge line, a highlight line, a fill of
            // tabHeight - 2, then a closing line at y + tabHeight. Only the colors and the image
            // differ between the selected and unselected look.
            if (i == this.selectedIndex) {
                // selected tab highlight
                g.setColor(0x4B8A93);
                g.drawLine(curX, curY, curX + tabWidth, curY);
                curY++;

                g.setColor(0xDBEBEB);
                g.drawLine(curX, curY, curX + tabWidth, curY);
                curY++;

                g.setColor(0x6CA8B2);
                g.fillRect(curX, curY, tabWidth + 1, this.tabHeight - 2);
                curY += this.tabHeight - 2;

                g.setColor(0x4E8A95);
                g.drawLine(curX, curY, curX + tabWidth, curY);

                // Anchor 17 is HCENTER | TOP, so the image is centered on the tab, one pixel below
                // its top; this relies on onShow having loaded tabImages.
                g.drawImage(this.tabImages[i][0], curX + tabWidth / 2, y + 1, 17);
            } else {
                // unselected tab
                g.setColor(0x204A62);
                g.drawLine(curX, curY, curX + tabWidth, curY);
                curY++;

                g.setColor(0x7F8A90);
                g.drawLine(curX, curY, curX + tabWidth, curY);
                curY++;

                g.setColor(0x2F5B76);
                g.fillRect(curX, curY, tabWidth + 1, this.tabHeight - 2);
                curY += this.tabHeight - 2;

                g.setColor(0x224966);
                g.drawLine(curX, curY, curX + tabWidth, curY);

                g.drawImage(this.tabImages[i][1], curX + tabWidth / 2, y + 1, 17);
            }

            curX += tabWidth;
        }

        // The list and the description box are painted after the tab bar.
        super.paintChildren(g, x, y);
    }

    // handle key
    public final boolean handleKey(int key, int action) {
        // Every key press first advances the description box's scroll, whatever the key.
        this.descriptionBox.scrollStep();

        switch (key) {
            // Key codes are the ASCII values of keypad digits, so 50 is '2', 52 '4', 54 '6', 56
            // '8' and 53 '5'.
            case 50: // 2 = up
                this.itemList.moveUp();
                this.updateDescription();
                break;

            case 52: // 4 = prev tab
                // Adding the tab count before the modulo wraps backward: from tab 0 it gives (0 -
                // 1 + 4) % 4 = 3, the last tab.
                this.selectedIndex = (this.selectedIndex - 1 + filterTypes.length) % filterTypes.length;
                this.refreshList();
                break;

            case 54: // 6 = next tab
                // Wraps forward the same way: from tab 3 it gives (3 + 1 + 4) % 4 = 0.
                this.selectedIndex = (this.selectedIndex + 1 + filterTypes.length) % filterTypes.length;
                this.refreshList();
                break;

            case 56: // 8 = down
                this.itemList.moveDown();
                this.updateDescription();
                break;

            case 53: // 5 = select
                // Nothing opens on an empty list or a slot without an item.
                if (this.itemList.getItemCount() == 0) break;
                ItemSlot selected = this.getSelectedItem();
                if (selected == null || selected.item == null) break;

                // The menu depends on the item. Kind 1 with side 0 gets the use menu, reading the
                // item as an Effect. Kind 6 gets the equip menu, and kind 4 gets nothing. Any
                // other item, including kind 1 with a non-zero side, gets the two-entry default
                // menu.
                OptionDialog menu;
                // determine menu type
                if (selected.item.kind == 1 && ((Effect)selected.item).side == 0) {
                    // effect item - use/discard/cancel
                    menu = new OptionDialog(useMenuLabels, 4, 1, true);
                } else if (selected.item.kind == 4) {
                    break; // kind 4 items can't be interacted with
                } else if (selected.item.kind == 6) {
                    // equipment
                    menu = new OptionDialog(equipMenuLabels, 4, 1, true);
                } else {
                    // default - return/discard
                    menu = new OptionDialog(defaultMenuLabels, 4, 1, true);
                }

                // The choice is read after run returns, and only a result of 0 acts on it.
                menu.run();

                if (menu.getResult() == 0) {
                    String choice = menu.getSelectedText();

                    if (choice.equals("\u4f7f\u7528")) { // 使用
                        // The slot is looked up again rather than reusing selected. This branch
                        // reads the item as an Effect, which matches the only menu that offers
                        // this label.
                        ItemSlot target = this.getSelectedItem();
                        if (target != null) {
                            // Scope 2 applies the item to every party member who is alive, or to
                            // dead ones too when the item revives, with no target choice.
                            if (((Effect)target.item).scope == 2) {
                                // whole party
                                for (int i = 0; i < StageScreen.instance.party.length; i++) {
                                    Hero hero = StageScreen.instance.party[i];
                                    if (!hero.isDead() || target.item.revives())
                                    target.item.applyTo(hero);
                                }
                            } else {
                                // select target
                                HeroListPanel heroPanel = new HeroListPanel();
                                heroPanel.showHand = true;
                                heroPanel.onShow();
                                heroPanel.width = this.width;
                                heroPanel.height = this.height;
                                heroPanel.offsetX = this.hostPanel.posX + this.offsetX;
                                heroPanel.offsetY = this.hostPanel.posY + this.offsetY;
                                heroPanel.layout();
                                boolean done = false;

                                // Each pass takes one key and acts on it, then repaints the panel
                                // into the buffer and ticks the frame counter, sleeping 30 ms.
                                while (!done) {
                                    int heroKey = GameScreen.consumeKey();

                                    switch (heroKey) {
                                        // Cancelling returns at once, before the count is reduced,
                                        // so the item is not used up.
                                        case -7: // CANCEL
                                            heroPanel.onHide();
                                            return false;

                                        case 53:  // 5 = select
                                            Hero hero = StageScreen.instance.party[heroPanel.selectedIndex];

                                            // A dead hero can take only an item that revives.
                                            // Otherwise a message is shown and the method returns
                                            // without using the item.
                                            if (hero.isDead() && !target.item.revives()) {
                                                new MessageBox("\u65e0\u6cd5\u5bf9\u5df2\u6b7b\u4ea1\u7684\u89d2\u8272\u4f7f\u7528!").run();
                                                return false;
                                            }

                                            target.item.applyTo(hero);
                                            done = true;
                                            // This break leaves only the inner switch; the loop
                                            // ends through done after one more repaint.
                                            break;

                                        default:
                                            // Other keys move the panel's own selection.
                                            heroPanel.handleKey(heroKey, heroKey);
                                            break;
                                    }

                                    GameScreen.fillRect(
                                        GameScreen.bufferGraphics,
                                        197141,
                                        heroPanel.offsetX, heroPanel.offsetY,
                                        heroPanel.width, heroPanel.height);

                                    if (this.hostPanel.icon != null) {
                                        GameScreen.bufferGraphics.drawImage(
                                            this.hostPanel.icon,
                                            heroPanel.offsetX + heroPanel.width / 2,
                                            heroPanel.offsetY + heroPanel.height / 2,
                                            3);
                                    }

                                    heroPanel.paint(
                                        GameScreen.bufferGraphics,
                                        heroPanel.offsetX, heroPanel.offsetY);
                                    GameScreen.instance.tickFps();
                                    GameUtils.sleep(30L);

                                    // After a pick, an extra 500 ms pause keeps the final frame on
                                    // screen.
                                    if (done) {
                                        GameUtils.sleep(500L);
                                    }
                                }
                                heroPanel.onHide();
                            }

                            // Reaching here consumes one from the count, whether the item went to
                            // one hero or the whole party.
                            target.count--;

                            // An emptied slot is removed from both the list and StageScreen.
                            // Otherwise the slot is moved to the front in StageScreen and the list
                            // is rebuilt.
                            if (target.count <= 0) {
                                this.itemList.removeItem(target);
                                StageScreen.instance.removeSlot(target);
                                this.updateDescription();
                            } else {
                                StageScreen.instance.moveSlotToFront(target);
                                this.refreshList();
                            }

                            new MessageBox("\u4f7f\u7528\u6210\u529f").run();
                        }
                    } else if (choice.equals("\u4e22\u5f03")) { // 丢弃
                        ItemSlot target = this.getSelectedItem();
                        if (target != null) {
                            // Discarding removes the whole slot, whatever its count.
                            this.itemList.removeItem(target);
                            StageScreen.instance.removeSlot(target);
                            this.updateDescription();
                        }
                    } else if (choice.equals("\u88c5\u5907")) { // 装备
                        ItemSlot target = this.getSelectedItem();
                        // Only kind 6 items are equipped, and the item is then read as an
                        // EquipmentItem.
                        if (target != null && target.item.kind == 6) {
                            // select hero to equip
                            OptionDialog heroMenu = StageScreen.instance.buildChoiceMenu();
                            heroMenu.run();

                            // A result of 1, or picking the same back label used in the menus
                            // above, ends without equipping.
                            if (heroMenu.getResult() != 1 && !heroMenu.getSelectedText().equals("\u8fd4\u56de")) {
                                // The hero is found by the chosen label's text, so hero names must
                                // match the menu entries.
                                Hero hero = StageScreen.instance.findHeroByName(heroMenu.getSelectedText());
                                if (hero != null) {
                                    EquipmentItem equip = (EquipmentItem)target.item;
                                    // The equipment slot comes from the item's category. If
                                    // typeForSlot gives a negative value, slot 0 is still used
                                    // when the category matches the hero's slot-0 type. Otherwise
                                    // the break leaves the whole key switch without equipping.
                                    byte slotType = Hero.typeForSlot(equip.category);
                                    if (slotType < 0 && equip.category == hero.getSlotType(0)) slotType = 0;
                                    if (slotType < 0) break;
                                    EquipmentItem current = hero.getEquipment(slotType);

                                    // A slot that already holds an item shows a comparison that
                                    // must be confirmed; an empty slot is equipped directly.
                                    if (current != null) {
                                        // show comparison and confirm
                                        EquipmentItem newEquip = equip;
                                        EquipmentItem oldEquip = current;
                                        String text;

                                        if (newEquip == null) {
                                            text = "";
                                        } else if (oldEquip == null) {
                                            // show equipment preview
                                            StringBuffer buffer = new StringBuffer();
                                            buffer.append(new StringBuffer().append("").append(newEquip.name).toString());

                                            if (newEquip.life != 0) {
                                                buffer.append(new StringBuffer().append("\n\u751f\u547d ").append(newEquip.life > 0 ? "+" : "").append(newEquip.life).toString());
                                            }
                                            if (newEquip.innerPower != 0) {
                                                buffer.append(new StringBuffer().append("\n\u5185\u529b ").append(newEquip.innerPower > 0 ? "+" : "").append(newEquip.innerPower).toString());
                                            }
                                            if (newEquip.attack != 0) {
                                                buffer.append(new StringBuffer().append("\n\u653b\u51fb ").append(newEquip.attack > 0 ? "+" : "").append(newEquip.attack).toString());
                                            }
                                            if (newEquip.defense != 0) {
                                                buffer.append(new StringBuffer().append("\n\u9632\u5fa1 ").append(newEquip.defense > 0 ? "+" : "").append(newEquip.defense).toString());
                                            }
                                            if (newEquip.speed != 0) {
                                                buffer.append(new StringBuffer().append("\n\u901f\u5ea6 ").append(newEquip.speed > 0 ? "+" : "").append(newEquip.speed).toString());
                                            }
                                            if (newEquip.bodySkill != 0) {
                                                buffer.append(new StringBuffer().append("\n\u8eab\u6cd5 ").append(newEquip.bodySkill > 0 ? "+" : "").append(newEquip.bodySkill).toString());
                                            }
                                            if (newEquip.luck != 0) {
                                                buffer.append(new StringBuffer().append("\n\u5e78\u8fd0 ").append(newEquip.luck > 0 ? "+" : "").append(newEquip.luck).toString());
                                            }
                                            if (newEquip.rageAbsorb != 0) {
                                                buffer.append(new StringBuffer().append("\n\u6012\u6c14\u5438\u6536 ").append(newEquip.rageAbsorb > 0 ? "+" : "").append(newEquip.rageAbsorb).toString());
                                            }

                                            text = buffer.toString();
                                        } else {
                                            // compare old vs new
                                            StringBuffer buffer = new StringBuffer();
                                            // The heading shows old name -> new name, then one
                                            // line per stat the new item sets non-zero. Stats the
                                            // new item leaves at zero are not listed, even if the
                                            // old one has them.
                                            buffer.append(new StringBuffer().append(oldEquip.name).append(" -> ").append(newEquip.name).toString());

                                            int diff;
                                            if (newEquip.life != 0) {
                                                // Each stat line shows the old value, then the new
                                                // value between # markers, with a color from
                                                // colorForValue of the difference. For example, old
                                                // attack 10 and new 15 give diff 5 and the text
                                                // ':10#' + colorForValue(5) + ' -> 15#'.
                                                diff = newEquip.life - oldEquip.life;
                                                buffer.append(new StringBuffer().append("\n\u751f\u547d:").append(oldEquip.life).append("#").append(EquipmentItem.colorForValue(diff)).append(" -> ").append(newEquip.life).append("#").toString());
                                            }
                                            if (newEquip.innerPower != 0) {
                                                diff = newEquip.innerPower - oldEquip.innerPower;
                                                buffer.append(new StringBuffer().append("\n\u5185\u529b:").append(oldEquip.innerPower).append("#").append(EquipmentItem.colorForValue(diff)).append(" -> ").append(newEquip.innerPower).append("#").toString());
                                            }
                                            if (newEquip.attack != 0) {
                                                diff = newEquip.attack - oldEquip.attack;
                                                buffer.append(new StringBuffer().append("\n\u653b\u51fb:").append(oldEquip.attack).append("#").append(EquipmentItem.colorForValue(diff)).append(" -> ").append(newEquip.attack).append("#").toString());
                                            }
                                            if (newEquip.defense != 0) {
                                                diff = newEquip.defense - oldEquip.defense;
                                                buffer.append(new StringBuffer().append("\n\u9632\u5fa1:").append(oldEquip.defense).append("#").append(EquipmentItem.colorForValue(diff)).append(" -> ").append(newEquip.defense).append("#").toString());
                                            }
                                            if (newEquip.speed != 0) {
                                                diff = newEquip.speed - oldEquip.speed;
                                                buffer.append(new StringBuffer().append("\n\u901f\u5ea6:").append(oldEquip.speed).append("#").append(EquipmentItem.colorForValue(diff)).append(" -> ").append(newEquip.speed).append("#").toString());
                                            }
                                            if (newEquip.bodySkill != 0) {
                                                diff = newEquip.bodySkill - oldEquip.bodySkill;
                                                buffer.append(new StringBuffer().append("\n\u8eab\u6cd5:").append(oldEquip.bodySkill).append("#").append(EquipmentItem.colorForValue(diff)).append(" -> ").append(newEquip.bodySkill).append("#").toString());
                                            }
                                            if (newEquip.luck != 0) {
                                                diff = newEquip.luck - oldEquip.luck;
                                                buffer.append(new StringBuffer().append("\n\u5e78\u8fd0:").append(oldEquip.luck).append("#").append(EquipmentItem.colorForValue(diff)).append(" -> ").append(newEquip.luck).append("#").toString());
                                            }
                                            if (newEquip.rageAbsorb != 0) {
                                                diff = newEquip.rageAbsorb - oldEquip.rageAbsorb;
                                                buffer.append(new StringBuffer().append("\n\u6012\u6c14\u5438\u6536:").append(oldEquip.rageAbsorb).append("#").append(EquipmentItem.colorForValue(diff)).append(" -> ").append(newEquip.rageAbsorb).append("#").toString());
                                            }

                                            text = buffer.toString();
                                        }

                                        // The confirm dialog reuses the equip labels. Result 1 or
                                        // the back label cancels through the break, leaving the
                                        // current item in place.
                                        OptionDialog confirmMenu = new OptionDialog(text, equipMenuLabels, true);
                                        confirmMenu.run();

                                        if (confirmMenu.getResult() == 1 || confirmMenu.getSelectedText().equals("\u8fd4\u56de")) {
                                            break; // cancel
                                        }
                                    }

                                    // After equipping, the list is rebuilt and a success message
                                    // names the hero and the item.
                                    hero.equip(slotType, equip);
                                    this.refreshList();
                                    new MessageBox(new StringBuffer().append(hero.name).append("\u88c5\u5907").append(equip.name).append("\u6210\u529f").append("!").toString()).run();
                                }
                            }
                        }
                    }
                }
                break;
        }

        // Always returns false, including after an item is used, discarded or equipped.
        return false;
    }

    // get selected item
    private ItemSlot getSelectedItem() {
        // Any non-null entry is cast to ItemSlot, as refreshList adds only ItemSlot entries.
        Drawable item = this.itemList.getSelectedItem();
        if (item == null) {
            return null;
        }
        return (ItemSlot)item;
    }

    // update description box
    private void updateDescription() {
        // An empty selection blanks the box.
        ItemSlot slot = this.getSelectedItem();
        if (slot != null) {
            this.descriptionBox.setItemsFromText(slot.item.getDescription());
        } else {
            this.descriptionBox.setItemsFromText("");
        }
    }

    // on show
    public final void onShow() {
        // Refills the list, then loads the tab images and background from the pack. tabHeight is
        // taken from the loaded image, so layout and paint use the new height from then on.
        this.refreshList();
        ResourcePack pack = ResourcePack.open("/i.pak");

        this.tabImages = new Image[4][2];
        for (int i = 0; i < this.tabImages.length; i++) {
            // For tab i, the name ending in 'n' is stored at index 0 and drawn when the tab is
            // selected; the other name is stored at index 1.
            this.tabImages[i][0] = pack.getImage(new StringBuffer().append("/zbtop_").append(i).append("n.png").toString());
            this.tabImages[i][1] = pack.getImage(new StringBuffer().append("/zbtop_").append(i).append(".png").toString());
        }

        this.image = pack.getImage("/menu_2.png");
        this.tabHeight = this.tabImages[0][0].getHeight() + 2;
    }

    // on hide
    public final void onHide() {
        // Releases the image references while hidden; onShow must run again before the next paint.
        this.tabImages = null;
        this.image = null;
    }
}
