/*
 * Shows a skill screen for each party member: a row of name tabs at the top, a list of that
 * member's skills and a scrolling description box below. onShow loads the tab images and the
 * static SkillSlot images, and onHide releases them. layout places the list and the box and fills
 * the list. Key presses move the list selection, switch the tab through selected, or run an
 * upgrade dialog that spends items with id 701 and raises the chosen skill's level. After each
 * change, refreshDetail copies the selected skill's description into the box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillMenu extends Screen
{
    /**
     * For each party member, index 0 is the image drawn on the active tab and index 1 the image
     * drawn on inactive tabs.
     */
    private Image[][] nameImages = null;

    private ItemList skillList = new ItemList();

    private ScrollView descBox = new ScrollView();

    /**
     * Index into the party of the tab being shown; handleKey wraps it at both ends.
     */
    private int selected = 0;

    /**
     * Height of the description box: room for three lines of text.
     */
    private static int footerHeight = GameUtils.fontHeight * 3;

    private int tabHeight = 14;

    /**
     * handleKey compares the chosen option against the first label's text to confirm an upgrade.
     */
    private static String[] upgradeLabels = {"\u5347\u7ea7", "\u8fd4\u56de"};

    public SkillMenu()
    {
        super(new Image[]{GameData.menuPack.getImage("/smenu_3n.png"), GameData.menuPack.getImage("smenu_3.png")});
    }

    /**
     * Rebuilds the list from scratch for the selected party member; if that member is absent, the
     * list stays empty.
     */
    private void loadItems()
    {
        this.skillList.clearItems();
        this.skillList.reset();
        Hero hero = StageScreen.instance.getPartyMember(this.selected);
        if(hero == null) {
            return;
        }
        Vector skills = hero.getSkillList();
        for(int i = 0; i < skills.size(); i++) {
            SkillSlot skill = (SkillSlot)skills.elementAt(i);
            this.skillList.addItem(skill);
        }
    }

    /**
     * Draws at most three tabs, each a third of the width: two top lines, a fill of tabHeight - 2
     * rows and a bottom line, with the name image centred. y is reset after each tab so every tab
     * starts at absY, and child views are drawn afterwards on top.
     */
    public final void paint(Graphics g, int absX, int absY)
    {
        int count = Math.min(3, this.nameImages.length);
        int unitW = this.width / 3;
        int x = absX, y = absY;
        for(int i = 0; i < count; i++)
        {
            if(i == this.selected)
            {
                g.setColor(4950675);
                g.drawLine(x, absY, x + unitW, absY);
                y++;
                g.setColor(14412779);
                g.drawLine(x, y, x + unitW, y);
                y++;
                g.setColor(7121074);
                g.fillRect(x, y, unitW + 1, this.tabHeight - 2);
                y += this.tabHeight - 2;
                g.setColor(5147285);
                g.drawLine(x, y, x + unitW, y);
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the image is centred on x +
                // unitW / 2.
                g.drawImage(this.nameImages[i][0], x + unitW / 2, absY + 1, 17);
            }
            else
            {
                g.setColor(2116194);
                g.drawLine(x, absY, x + unitW, absY);
                y++;
                g.setColor(8358544);
                g.drawLine(x, y, x + unitW, y);
                y++;
                g.setColor(3103606);

                g.fillRect(x, y, unitW + 1, this.tabHeight - 2);
                y += this.tabHeight - 2;
                g.setColor(2247014);
                g.drawLine(x, y, x + unitW, y);
                g.drawImage(this.nameImages[i][1], x + unitW / 2, absY + 1, 17);
            }

            x += unitW;
            y = absY;
        }
        super.paintChildren(g, absX, absY);
    }

    /**
     * The list sits below the tabs and gets the height left after the tabs, a 4-pixel margin, the
     * footer and a spacer band of ColorBand.colorCount rows; with height 200, tabHeight 16,
     * footerHeight 36 and colorCount 4 it gets 140. tabHeight matches the name image only once
     * onShow has run.
     */
    public final void layout()
    {
        this.skillList.x = 0;
        this.skillList.y = (this.tabHeight + 2);
        this.skillList.width = (this.width - (this.skillList.x << 1));
        this.skillList.height = (this.height - this.tabHeight - 4 - footerHeight - ColorBand.colorCount);

        loadItems();
        addChild(this.skillList);
        // The spacer goes right after the list, and the description box starts one band height
        // below it.
        int sepY = this.tabHeight + this.skillList.height;
        addSpacer(sepY);

        int infoY = sepY + ColorBand.colorCount;
        this.descBox.x = 0;
        this.descBox.y = infoY;
        this.descBox.width = (this.width - 8);
        this.descBox.height = footerHeight;
        addChild(this.descBox);

        refreshDetail();
    }

    /**
     * 菜单键
     *
     * @param keyCode 键盘码
     */
    public final boolean handleKey(int keyCode, int action)
    {
        // Key codes are the MIDP digit keys: 50 and 56 move within the list, 52 and 54 switch
        // party member, and 53 opens the upgrade dialog. The description box advances one scroll
        // step on every key before dispatch, and every path returns false.
        this.descBox.scrollStep();
        switch(keyCode)
        {
            case 50:
                this.skillList.moveUp();
                refreshDetail();
                break;
            case 52:
                // Adding the length before the modulo keeps the result non-negative: with 3
                // members, selected 0 becomes (0 - 1 + 3) % 3 = 2.
                this.selected = ((this.selected - 1 + this.nameImages.length) % this.nameImages.length);
                loadItems();
                refreshDetail();
                break;
            case 53:
                Combatant hero = StageScreen.instance.getPartyMember(this.selected);
                if(hero != null)
                {
                    SkillSlot skill = getSelectedSkill();
                    if(skill != null)
                    {
                        int oldLv = skill.level;
                        // An upgrade is offered only below level 9 and when getUpgradeStones is
                        // nonzero; otherwise the max-level message is shown.
                        if((skill.level < 9) && (skill.getUpgradeStones() != 0))
                        {
                            // needExp is how many items with id 701 the upgrade consumes; the
                            // dialog lists that cost, the amount held, and the current versus
                            // next-level values.
                            int needExp = skill.getUpgradeStones();
                            String title = skill.skill.name + "\n";
                            title = title + "等级:" + oldLv + "#" + EquipmentItem.colorForValue(1) + " -> " + (oldLv + 1) + "#\n";
                            title = title + "需要丹田石 #FEF668" + needExp + "#" + "个" + "\n";
                            title = title + "拥有丹田石 #FEF668" + StageScreen.instance.countCoins(701) + "#" + "个" + "\n";
                            // A negative damage value is shown as a positive amount of life
                            // restored.
                            if(skill.getDamageAt(oldLv) < 0)
                            {
                                title = title + "恢复生命:" + -skill.getDamageAt(oldLv) + "#" + EquipmentItem.colorForValue(1) + " -> " + -skill.getDamageAt(oldLv + 1) + "#\n";
                            }
                            else
                            {
                                title = title + "攻击力:" + skill.getDamageAt(oldLv) + "#" + EquipmentItem.colorForValue(1) + " -> " + skill.getDamageAt(oldLv + 1) + "#\n";
                            }
                            title = title + "内力消耗:" + skill.getCostAt(oldLv) + "#" + EquipmentItem.colorForValue(1) + " -> " + skill.getCostAt(oldLv + 1) + "#";
                            OptionDialog dia = new OptionDialog(title, upgradeLabels, true);
                            dia.run();

                            // Only result 0 with the upgrade label chosen goes ahead; anything
                            // else closes without change.
                            if(dia.getResult() == 0)
                            {
                                String str = dia.getSelectedText();
                                if(str.equals("升级"))
                                {
                                    // If the next level would cost more than the hero's maximum
                                    // MP, the player must confirm; result 1 or any label other
                                    // than the confirm text aborts.
                                    if(skill.getCostAt(oldLv + 1) > hero.getMaxMp())
                                    {
                                        dia = new OptionDialog("技能升级后的内力消耗#ff0000大于角色的最大内力值#!", StageScreen.cancelOkLabels, true);
                                        dia.run();
                                        if((dia.getResult() == 1) || !dia.getSelectedText().equals("确定"))
                                        {
                                            return false;
                                        }
                                    }
                                    // When items are short, a purchase through
                                    // ServiceScreen.buyItem(1) is offered, and the count is
                                    // checked again so that a purchase which still leaves too few
                                    // items aborts.
                                    if(StageScreen.instance.countCoins(701) < needExp)
                                    {
                                        new MessageBox("丹田石不足!").run();
                                        if(!ServiceScreen.buyItem(1) || StageScreen.instance.countCoins(701) < needExp) {
                                            return false;
                                        }
                                    }
                                    // The items are removed before the level rises, and the
                                    // description is then refreshed for the new level.
                                    StageScreen.instance.removeItemById(701, needExp);
                                    skill.level += 1;
                                    refreshDetail();
                                }
                            }
                        }
                        else
                        {
                            String msg = skill.skill.name + "已达到最高等级!";
                            new MessageBox(msg).run();
                        }
                    }
                }
                break;
            case 56:
                this.skillList.moveDown();
                refreshDetail();
                break;
            case 54:
                this.selected = ((this.selected + 1 + this.nameImages.length) % this.nameImages.length);
                loadItems();
                refreshDetail();
        }
        return false;
    }

    /**
     * Builds one pair of name images per party member from the member's typeId, except that one
     * specific name maps to the name_5 images. Also sets the static SkillSlot images, the screen's
     * background image, and tabHeight as the first name image's height plus 2.
     */
    public final void onShow()
    {
        ResourcePack pak = ResourcePack.open("/i.pak");

        this.nameImages = new Image[StageScreen.instance.party.length][2];
        for(int i = 0; i < this.nameImages.length; i++)
        {
            Sprite s = StageScreen.instance.party[i];
            if(s.name.equals("李四"))
            {
                this.nameImages[i][0] = pak.getImage("/name_5n.png");
                this.nameImages[i][1] = pak.getImage("/name_5.png");
            }
            else
            {
                this.nameImages[i][0] = pak.getImage("/name_" + s.typeId + "n.png");
                this.nameImages[i][1] = pak.getImage("/name_" + s.typeId + ".png");
            }
        }

        SkillSlot.iconImage = pak.getImage("/lv.png");
        SkillSlot.pipImage = pak.getImage("/ball_wai.png");
        SkillSlot.barImage = pak.getImage("/banner_wai.png");

        image = pak.getImage("/menu_4.png");
        this.tabHeight = (this.nameImages[0][0].getHeight() + 2);

        refreshDetail();
    }

    /**
     * Clears every image that onShow set, including the static SkillSlot images shared across
     * instances.
     */
    public final void onHide()
    {
        this.nameImages = null;

        SkillSlot.iconImage = null;
        SkillSlot.barImage = null;
        SkillSlot.pipImage = null;

        image = null;
    }

    /**
     * Falls back to an empty string so the box is cleared when no skill is selected.
     */
    private void refreshDetail()
    {
        SkillSlot slot = getSelectedSkill();
        if(slot != null) {
            this.descBox.setItemsFromText(slot.getDescription());
        } else {
            this.descBox.setItemsFromText("");
        }
    }

    private SkillSlot getSelectedSkill()
    {
        Drawable item = this.skillList.getSelectedItem();
        if(item == null) {
            return null;
        }
        return (SkillSlot)item;
    }
}
