/*
 * Shows one party member's equipment and stats: hero tabs along the top, seven equipment slots
 * beside the hero's animated sprite, and six stats, each with an optional up or down arrow. onShow
 * loads every image and works out the row spacing from the panel height, paint lays everything out
 * from those values, and onHide drops them again, so paint and handleKey rely on onShow having run
 * first. On the fire key, handleKey either starts the upgrade flow for slot 0 or opens a menu to
 * equip, view or unequip the item in another slot. statChanges carries the stat differences
 * reported by the equip chooser, so paint keeps drawing their arrows until the next menu action or
 * hero change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipPanel extends Screen {
    /**
     * For each party member, a pair of tab name images: index 0 is drawn on the selected tab and
     * index 1 on the others.
     */
    private Image[][] nameImages	= null;
    /**
     * Slot icons are indexed by drawing position, not by slot number, with a plain set and a
     * highlighted set; paint uses the highlighted icon for the slot under the cursor.
     */
    private Image[] slotIcons		= null;
    private Image[] selectedSlotIcons		= null;
    private Image arrowUp	= null;
    private Image arrowDown	= null;
    private Image atkIcon	= null;
    private Image defIcon	= null;
    private Image agiIcon			= null;
    private Image dodIcon			= null;
    private Image lukIcon			= null;
    private Image xinuIcon			= null;
    /**
     * Index into StageScreen.instance.party of the hero shown; handleKey wraps it over the whole
     * party.
     */
    private int selectedTab	= 0;
    private AnimatedSprite heroSprite	= null;
    /**
     * Cursor over the seven equipment slots, 0 to 6; on slot 0 the fire key starts the upgrade
     * flow instead of the menu.
     */
    private int selectedSlot	= 0;
    private int tabHeight = 0;
    private int statMarginX				= 5;
    private int slotMarginX			= 5;
    private int gapSmall		= 1;
    private int gapLarge				= 1;
    private int spacing				= 1;
    private int lineHeight				= 0;
    /**
     * Text color of the slot under the cursor; every other slot is written in white.
     */
    private int highlightColor		= 0xFEF56A;
    /**
     * Pixel buffer passed to drawPatternRgb as the backdrop of the selected slot; onShow sizes it
     * to lineHeight * 5 and fills every entry with the same value.
     */
    private int[] highlightPixels		= null;
    /**
     * One sign per stat, in paint's order attack, defense, agility, dodge, luck and rage rate:
     * positive draws arrowUp, negative draws arrowDown and zero draws no arrow.
     */
    private int[] statChanges		= new int[6];
    private static String[] menuLabels= { "装备", "查看", "卸下", "返回" };

    public EquipPanel() {
        super(new Image[]{ GameData.menuPack.getImage("/smenu_2n.png"), GameData.menuPack.getImage("smenu_2.png") });
    }

    /**
     * Rebuilds the sprite from the hero at selectedTab and starts action 0. It also zeroes
     * statChanges, so arrows from an earlier equip choice never carry over to another hero; it
     * runs after each tab change, after an upgrade and at the end of onShow.
     */
    private void loadHeroSprite() {
        Hero hero	= StageScreen.instance.party[selectedTab];
        heroSprite = new AnimatedSprite(hero.getAnimation());
        heroSprite.playAction(0);
        statChanges = new int[6];
    }

    public final void paint(Graphics graphics, int x, int y) {
        int top = y;
        int left	= x;
        int focalY;
        Graphics g	= graphics;
        // At most three tabs are drawn, each a third of the width; in a larger party only the
        // first three members get a tab, although selectedTab can still reach later members.
        int tabCount	= Math.min(3, this.nameImages.length);
        int stride	= this.width / 3;
        int baseX	= left;
        focalY	= top;
        int tabIdx	= 0;
        while (tabIdx < tabCount) {
            // Each tab is a top line, a second line, a fill of tabHeight - 2 rows and a closing
            // line, so its bottom edge lands at top + tabHeight; the selected tab uses lighter
            // colors and name image 0, and focalY, the running row, is reset to top after each
            // tab.
            if (tabIdx == this.selectedTab) {
                g.setColor(4950675);
                g.drawLine(baseX, top, baseX + stride, top);
                ++focalY;
                g.setColor(14412779);
                g.drawLine(baseX, focalY, baseX + stride, focalY);
                ++focalY;
                g.setColor(7121074);
                g.fillRect(baseX, focalY, stride + 1, this.tabHeight - 2);
                focalY += this.tabHeight - 2;
                g.setColor(5147285);
                g.drawLine(baseX, focalY, baseX + stride, focalY);
                // Anchor 17 is HCENTER|TOP, which centres the name in its tab one pixel below the
                // tab's top.
                g.drawImage(this.nameImages[tabIdx][0], baseX + stride / 2, top + 1, 17);
            } else {
                g.setColor(2116194);
                g.drawLine(baseX, top, baseX + stride, top);
                ++focalY;
                g.setColor(8358544);
                g.drawLine(baseX, focalY, baseX + stride, focalY);
                ++focalY;
                g.setColor(3103606);
                g.fillRect(baseX, focalY, stride + 1, this.tabHeight - 2);
                focalY += this.tabHeight - 2;
                g.setColor(2247014);
                g.drawLine(baseX, focalY, baseX + stride, focalY);
                g.drawImage(this.nameImages[tabIdx][1], baseX + stride / 2, top + 1, 17);
            }
            ++tabIdx;
            baseX += stride;
            focalY = top;
        }
        // The slot area starts one spacing share below the tabs; columnWidth is half of the width
        // left between the two margins.
        top = y + tabHeight + spacing;
        left	= x + slotMarginX;
        int columnWidth	= (width - (slotMarginX << 1)) / 2;
        // The sprite's y is three small gaps and four rows below the slot area, the bottom of the
        // fourth right-hand row; its x is the middle of the left column plus 5.
        int spriteY	= top + (gapSmall * 3 + (lineHeight << 2));
        heroSprite.draw(graphics, left + columnWidth / 2 + 5, spriteY);
        // focalY now holds the x of the right column, and rowY is the vertical centre of the first
        // slot row, matching anchor 6 (VCENTER|LEFT) used for the icons.
        focalY	= x + slotMarginX + columnWidth;
        int rowY	= y + tabHeight + spacing + lineHeight / 2;
        graphics.setColor(0xFFFFFF);
        Hero hero = StageScreen.instance.party[selectedTab];
        // Right-column rows, top to bottom, are slots 0, 1, 2, 3 and 5. The highlight strip and
        // the name are placed half a font height above the row centre, and the setColor here also
        // sets the color of the name drawn after it.
        if (selectedSlot == 0) {
            GameUtils.drawPatternRgb(graphics, highlightPixels, 5, focalY, rowY - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[0], focalY, rowY, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[0], focalY, rowY, 6);
        }

        String equipmentName;
        // Every name is offset by the width of slot icon 0, so all names line up in one column; a
        // null name leaves only the icon in that row.
        if ((equipmentName = hero.getEquipmentName(0)) != null) graphics.drawString(equipmentName, focalY + 1 + slotIcons[0].getWidth(), rowY - GameUtils.fontHeight / 2, 20);
        rowY += gapSmall + lineHeight;
        if (selectedSlot == 1) {
            GameUtils.drawPatternRgb(graphics, highlightPixels, 5, focalY, rowY - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[1], focalY, rowY, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[1], focalY, rowY, 6);
        }

        if ((equipmentName = hero.getEquipmentName(1)) != null) graphics.drawString(equipmentName, focalY + 1 + slotIcons[0].getWidth(), rowY - GameUtils.fontHeight / 2, 20);
        rowY += gapSmall + lineHeight;
        if (selectedSlot == 2) {
            GameUtils.drawPatternRgb(graphics, highlightPixels, 5, focalY, rowY - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[2], focalY, rowY, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[2], focalY, rowY, 6);
        }

        if ((equipmentName = hero.getEquipmentName(2)) != null) graphics.drawString(equipmentName, focalY + 1 + slotIcons[0].getWidth(), rowY - GameUtils.fontHeight / 2, 20);
        rowY += gapSmall + lineHeight;
        if (selectedSlot == 3) {
            GameUtils.drawPatternRgb(graphics, highlightPixels, 5, focalY, rowY - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[3], focalY, rowY, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[3], focalY, rowY, 6);
        }

        if ((equipmentName = hero.getEquipmentName(3)) != null) graphics.drawString(equipmentName, focalY + 1 + slotIcons[0].getWidth(), rowY - GameUtils.fontHeight / 2, 20);
        rowY += gapSmall + lineHeight;
        // Slot 5 takes the fifth right-hand row and icon index 4, because icons follow drawing
        // position rather than slot number.
        if (selectedSlot == 5) {
            GameUtils.drawPatternRgb(graphics, highlightPixels, 5, focalY, rowY - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[4], focalY, rowY, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[4], focalY, rowY, 6);
        }

        if ((equipmentName = hero.getEquipmentName(5)) != null) graphics.drawString(equipmentName, focalY + 1 + slotIcons[0].getWidth(), rowY - GameUtils.fontHeight / 2, 20);
        // slots 4 and 6 sit in the left column, slot 4 on the same row as slot 5
        y		= x + slotMarginX;
        if (selectedSlot == 4) {
            GameUtils.drawPatternRgb(graphics, highlightPixels, 5, y, rowY - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[5], y, rowY, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[5], y, rowY, 6);
        }

        if ((equipmentName = hero.getEquipmentName(4)) != null) graphics.drawString(equipmentName, y + 1 + slotIcons[0].getWidth(), rowY - GameUtils.fontHeight / 2, 20);
        rowY += gapSmall + lineHeight;
        if (selectedSlot == 6) {
            GameUtils.drawPatternRgb(graphics, highlightPixels, 5, y, rowY - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[6], y, rowY, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[6], y, rowY, 6);
        }

        if ((equipmentName = hero.getEquipmentName(6)) != null) graphics.drawString(equipmentName, y + 1 + slotIcons[0].getWidth(), rowY - GameUtils.fontHeight / 2, 20);
        // Moves from the centre of the last slot row to the centre of the first stat row: half a
        // slot row, one spacing share and half a stat icon.
        rowY += spacing + lineHeight / 2 + atkIcon.getHeight() / 2;
        focalY	= x + statMarginX;
        // step splits the half width left after the icon, one arrow and four digit widths into
        // three equal gaps; the number is drawn at advance and the arrow one step further. For
        // example, width 176, statMarginX 4, a 16-pixel icon, an 8-pixel arrow and 6-pixel digits
        // give step = (84 - 16 - 8 - 24) / 3 = 12 and advance = 16 + 12 + 24 = 52.
        int step	= ((width - (statMarginX << 1)) / 2 - atkIcon.getWidth() - arrowUp.getWidth() - (GameData.digitWidth << 2)) / 3;
        int advance	= atkIcon.getWidth() + step + (GameData.digitWidth << 2);
        graphics.drawImage(atkIcon, focalY, rowY, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.getAttack(), focalY + advance, rowY, 10);
        if (statChanges[0] != 0) graphics.drawImage(statChanges[0] > 0 ? arrowUp : arrowDown, focalY + advance + step, rowY, 6);
        // The right stat column starts at the middle of the panel and the left one at the stat
        // margin; both use the same advance and step.
        graphics.drawImage(defIcon, focalY = x + width / 2, rowY, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.getDefense(), focalY + advance, rowY, 10);
        if (statChanges[1] != 0) graphics.drawImage(statChanges[1] > 0 ? arrowUp : arrowDown, focalY + advance + step, rowY, 6);
        rowY += atkIcon.getHeight() + gapLarge;
        focalY	= x + statMarginX;
        graphics.drawImage(agiIcon, focalY, rowY, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.getAgility(), focalY + advance, rowY, 10);
        if (statChanges[2] != 0) graphics.drawImage(statChanges[2] > 0 ? arrowUp : arrowDown, focalY + advance + step, rowY, 6);
        graphics.drawImage(dodIcon, focalY = x + width / 2, rowY, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.getDodge(), focalY + advance, rowY, 10);
        if (statChanges[3] != 0) graphics.drawImage(statChanges[3] > 0 ? arrowUp : arrowDown, focalY + advance + step, rowY, 6);
        rowY += atkIcon.getHeight() + gapLarge;
        focalY	= x + statMarginX;
        graphics.drawImage(lukIcon, focalY, rowY, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.getLuck(), focalY + advance, rowY, 10);
        if (statChanges[4] != 0) graphics.drawImage(statChanges[4] > 0 ? arrowUp : arrowDown, focalY + advance + step, rowY, 6);
        graphics.drawImage(xinuIcon, focalY = x + width / 2, rowY, 6);
        // The sixth stat is read straight from the hero's rageRate field.
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.rageRate, focalY + advance, rowY, 10);
        if (statChanges[5] == 0) return;
        graphics.drawImage(statChanges[5] > 0 ? arrowUp : arrowDown, focalY + advance + step, rowY, 6);
    }

    public final void layout() {
    }

    /**
     * Advances the hero animation on every call, then handles key codes 50, 52, 53, 54 and 56, the
     * MIDP number keys 2, 4, 5, 6 and 8; it returns false for every key.
     */
    public final boolean handleKey(int key, int repeat) {
        heroSprite.update();
        CaptionPanel choiceDialog;
        OptionDialog optionDialog;
        switch (key) {
            case 50:
                // Adding 7 before the modulo keeps the result non-negative: from slot 0 this gives
                // (0 - 1 + 7) % 7 = 6.
                selectedSlot	= (selectedSlot - 1 + 7) % 7;
                break;
            case 52:
                // Changing hero reloads the sprite, which also clears the stat arrows.
                selectedTab	= (selectedTab - 1 + StageScreen.instance.party.length) % StageScreen.instance.party.length;
                loadHeroSprite();
                break;
            case 53:
                // Nothing happens if the party member or its slot 0 item is missing.
                if (selectedSlot == 0) {
                    Hero hero;
                    if ((hero = StageScreen.instance.getPartyMember(selectedTab)) != null) {
                        EquipmentItem upgradeTarget;
                        if ((upgradeTarget = hero.getEquipment(0)) != null) {
                            // The next tier is the item with the following id; an upgrade is
                            // offered only when the current item's upgradeCost is positive and
                            // that next item exists, and otherwise the max-level message is shown.
                            EquipmentItem next	= GameData.findEquipment(upgradeTarget.itemId + 1);
                            if (upgradeTarget.upgradeCost > 0 && next != null) {
                                UpgradePanel upgradeInfo = new UpgradePanel(hero, upgradeTarget, next);
                                (choiceDialog	= new CaptionPanel(upgradeInfo)).leftIcon = 6;
                                choiceDialog.run();
                                // After a successful upgrade the sprite is rebuilt, plays action 2
                                // from frame 0 and then goes back to action 0; reaching a tier
                                // whose own upgradeCost is zero or less adds 50 energy and reports
                                // the new total.
                                if (upgradeInfo.upgraded) {
                                    loadHeroSprite();
                                    heroSprite.playActionFrom(2, 0);
                                    heroSprite.queueAction(0, -1);
                                    if (next.upgradeCost <= 0) {
                                        StageScreen.instance.addEnergy(50);
                                        new MessageBox(new StringBuffer().append("成就增加#B91F1450#!\n当前成就达到了#B91F14 ").append(StageScreen.instance.energy).append(" #!").toString()).run();
                                    }
                                }
                            } else new MessageBox(upgradeTarget.name + "已达到最高等级!").run();
                        }
                    }
                } else {
                    (optionDialog				= new OptionDialog(menuLabels, true)).run();
                    // Any result other than 1 goes on to the chosen label, and statChanges is
                    // cleared first so old arrows disappear even if the action changes nothing;
                    // the fourth label matches no branch and does nothing.
                    if (optionDialog.getResult() != 1) {
                        statChanges = new int[6];
                        String selectedItem;
                        if ((selectedItem = optionDialog.getSelectedText()).equals("装备")) {
                            Hero targetHero;
                            // Candidate items come from the stage by the slot's kind; a null or
                            // empty list shows a message instead of the chooser.
                            byte slotType = (targetHero = StageScreen.instance.party[selectedTab]).getSlotType(selectedSlot);
                            Vector availableItems;
                            if ((availableItems = StageScreen.instance.getSlotsOfKind(slotType)) != null && availableItems.size() != 0) {
                                EquipChoice equipChoice = new EquipChoice(targetHero, selectedSlot, availableItems);
                                (choiceDialog	= new CaptionPanel(equipChoice, true)).run();
                                // The stat differences reported by the chooser become the arrows
                                // painted next to each stat.
                                statChanges = equipChoice.getStatChanges();
                            } else new MessageBox("无可用装备!").run();
                        } else if (selectedItem.equals("卸下")) {
                            StageScreen.instance.party[selectedTab].unequip(selectedSlot);
                        } else if (selectedItem.equals("查看")) {
                            Hero targetHero;
                            EquipmentItem targetItem;
                            // The description is shown only when the slot holds an item.
                            if ((targetItem = (targetHero = StageScreen.instance.party[selectedTab]).getEquipment(selectedSlot)) != null)
                                new OptionDialog(targetItem.getDescription(), StageScreen.okLabels, true).run();
                        }
                    }
                }
                break;
            case 54:
                // Mirrors the left key: the result is the next member, wrapping to 0 after the
                // last.
                selectedTab	= (selectedTab + 1 + StageScreen.instance.party.length) % StageScreen.instance.party.length;
                loadHeroSprite();
                break;
            case 56:
                // (6 + 1 + 7) % 7 = 0, so moving down from the last slot wraps back to the first.
                selectedSlot	= (selectedSlot + 1 + 7) % 7;
        }

        return false;
    }

    /**
     * Loads every image from /i.pak and then derives the layout from their sizes; the tab height
     * read from nameImages[0] and loadHeroSprite both need a non-empty party.
     */
    public final void onShow() {
        ResourcePack resourcePack = ResourcePack.open("/i.pak");
        this.nameImages = new Image[StageScreen.instance.party.length][2];

        for (int i = 0; i < this.nameImages.length; ++i) {
            Sprite sprite;
            // A member with this name uses the name_5 images, and every other member's images are
            // chosen by its typeId; in each pair, the file ending in "n" goes in slot 0 for the
            // selected tab.
            if ((sprite = StageScreen.instance.party[i]).name.equals("李四")) {
                this.nameImages[i][0] = resourcePack.getImage("/name_5n.png");
                this.nameImages[i][1] = resourcePack.getImage("/name_5.png");
            } else {
                this.nameImages[i][0] = resourcePack.getImage((new StringBuffer()).append("/name_").append(sprite.typeId).append("n.png").toString());
                this.nameImages[i][1] = resourcePack.getImage((new StringBuffer()).append("/name_").append(sprite.typeId).append(".png").toString());
            }
        }

        this.atkIcon = resourcePack.getImage("/ifo_atk.png");
        this.defIcon = resourcePack.getImage("/ifo_def.png");
        this.agiIcon = resourcePack.getImage("/ifo_agi.png");
        this.dodIcon = resourcePack.getImage("/ifo_dod.png");
        this.lukIcon = resourcePack.getImage("/ifo_luk.png");
        this.xinuIcon = resourcePack.getImage("/ifo_xinu.png");
        this.slotIcons = new Image[7];
        this.selectedSlotIcons = new Image[7];

        // Loads seven plain zb_ icons and seven highlighted gear_ icons, one of each per drawing
        // position.
        for (int i = 0; i < this.slotIcons.length; ++i) {
            this.slotIcons[i] = resourcePack.getImage((new StringBuffer()).append("/zb_").append(i).append(".png").toString());
            this.selectedSlotIcons[i] = resourcePack.getImage((new StringBuffer()).append("/gear_").append(i).append(".png").toString());
        }

        this.arrowUp = resourcePack.getImage("/ico_u.png");
        this.arrowDown = resourcePack.getImage("/ico_d.png");
        this.image = resourcePack.getImage("/menu_3.png");
        loadHeroSprite();
        // tabHeight leaves one row below the name image, and lineHeight fits both the font and a
        // slot icon.
        tabHeight	= this.nameImages[0][0].getHeight() + 1;
        statMarginX = 4;
        slotMarginX = 5;
        lineHeight	= Math.max(GameUtils.fontHeight, this.slotIcons[0].getHeight());
        // spacing divides the height left after the tabs, six slot rows with five small gaps, and
        // three stat rows with two large gaps into three shares; paint uses one share below the
        // tabs and one above the stats. For example, height 208, tabHeight 17, lineHeight 16, a
        // 14-pixel stat icon and gaps of 1 give (208 - 17 - 5 - 96 - 2 - 42) / 3 = 15.
        spacing	= (height - this.tabHeight - 5 * this.gapSmall - 6 * lineHeight - 2 * this.gapLarge - 3 * this.atkIcon.getHeight()) / 3;
        // lineHeight rows of 5 pixels, every entry set to the same color value.
        this.highlightPixels	= new int[this.lineHeight * 5];

        for (int i = 0; i < this.highlightPixels.length; ++i) {
            this.highlightPixels[i] = -1308025033;
        }

    }

    /**
     * Drops every image and the sprite; paint and handleKey dereference these fields, so onShow
     * has to run again before either is used.
     */
    public final void onHide() {
        nameImages = null;
        atkIcon	= null;
        defIcon	= null;
        agiIcon			= null;
        dodIcon			= null;
        lukIcon			= null;
        xinuIcon			= null;
        heroSprite	= null;
        highlightPixels		= null;
        image = null;
        slotIcons		= null;
        selectedSlotIcons		= null;
    }
}
