/*
 * Lets the player raise party members' attribute levels. A row of name tabs picks the member, a
 * list shows that member's five attributes, and a panel below describes the selected one. Pressing
 * '5' shows the cost and level change in a dialog. Confirming spends five of item 701, raises the
 * level and recalculates the hero's stats, and reaching level 9 grants a linked skill and 25
 * energy. onShow loads the images that paint and key handling rely on, and onHide drops them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillUpgradeMenu extends Screen {

    /**
     * Index 0 of each pair is the image for the selected tab, and index 1 the image for unselected
     * tabs.
     */
    private Image[][] nameImages = null; // 人物名称图片
    private ItemList attributeList = new ItemList(); // 技能列表
    private ScrollView infoPanel = new ScrollView(); // 下方的技能介绍
    private int selectedIndex = 0; // 当前选中人物
    private static int footerHeight = GameUtils.fontHeight * 3;
    /**
     * 14 is only a starting value; onShow resets it to the first name image's height plus 2.
     */
    private int tabHeight = 14;
    private static String[] upgradeLabels = {"升级", "返回"};

    public SkillUpgradeMenu() {
        super(new Image[]{GameData.menuPack.getImage("/smenu_4n.png"), GameData.menuPack.getImage("smenu_4.png")});
    }

    private void refreshItems() {
        // Clearing first means a missing party member leaves an empty list, so
        // getSelectedAttribute returns null.
        this.attributeList.clearItems();
        this.attributeList.reset();
        Hero hero;
        if ((hero = StageScreen.instance.getPartyMember(this.selectedIndex)) == null) {
            return;
        }
        // Attributes are listed in the fixed order 1, 4, 2, 3, 0 rather than in array order.
        this.attributeList.addItem(hero.attributes[1]);
        this.attributeList.addItem(hero.attributes[4]);
        this.attributeList.addItem(hero.attributes[2]);
        this.attributeList.addItem(hero.attributes[3]);
        this.attributeList.addItem(hero.attributes[0]);
    }

    public final void paint(Graphics graphics, int x, int y) {
        int top = y;
        int left = x;
        Graphics gfx = graphics;
        // At most three tabs are drawn, each a third of the screen width, starting at x.
        int min = Math.min(3, this.nameImages.length);
        int cellWidth = this.width / 3;
        int cellX = left;
        int cellY = top;
        int i = 0;
        while (i < min) {
            // Each tab has a line at top, a line at top+1, a fill of tabHeight-2 rows from top+2
            // and a closing line at top+tabHeight. The selected tab uses lighter colours and image
            // 0, the others image 1, drawn with anchor 17 (HCENTER | TOP) at the tab's centre.
            if (i == this.selectedIndex) {
                gfx.setColor(4950675);
                gfx.drawLine(cellX, top, cellX + cellWidth, top);
                ++cellY;
                gfx.setColor(14412779);
                gfx.drawLine(cellX, cellY, cellX + cellWidth, cellY);
                ++cellY;
                gfx.setColor(7121074);
                gfx.fillRect(cellX, cellY, cellWidth + 1, this.tabHeight - 2);
                int bottom = cellY + (this.tabHeight - 2);
                gfx.setColor(5147285);
                gfx.drawLine(cellX, bottom, cellX + cellWidth, bottom);
                gfx.drawImage(this.nameImages[i][0], cellX + cellWidth / 2, top + 1, 17);
            } else {
                gfx.setColor(2116194);
                gfx.drawLine(cellX, top, cellX + cellWidth, top);
                ++cellY;
                gfx.setColor(8358544);
                gfx.drawLine(cellX, cellY, cellX + cellWidth, cellY);
                ++cellY;
                gfx.setColor(3103606);
                gfx.fillRect(cellX, cellY, cellWidth + 1, this.tabHeight - 2);
                int bottom = cellY + (this.tabHeight - 2);
                gfx.setColor(2247014);
                gfx.drawLine(cellX, bottom, cellX + cellWidth, bottom);
                gfx.drawImage(this.nameImages[i][1], cellX + cellWidth / 2, top + 1, 17);
            }
            ++i;
            cellX += cellWidth;
            // cellY is reset so the next tab draws its lines from the same top.
            cellY = top;
        }
        super.paintChildren(graphics, x, y);
    }

    public final void layout() {
        this.attributeList.x = 0;
        this.attributeList.y = this.tabHeight + 2;
        this.attributeList.width = this.width - (this.attributeList.x << 1);
        // The list fills the space between the tabs and the footer. For example, height 200,
        // tabHeight 14 and fontHeight 16 (footer 48) leave 134 minus ColorBand.colorCount rows.
        this.attributeList.height = this.height - this.tabHeight - 4 - footerHeight - ColorBand.colorCount;
        this.refreshItems();
        this.addChild(this.attributeList);
        int spacerY = this.tabHeight + this.attributeList.height;
        this.addSpacer(spacerY);
        // The panel starts ColorBand.colorCount rows below the spacer, the same amount already
        // taken off the list height.
        int panelY = spacerY + ColorBand.colorCount;
        this.infoPanel.x = 0;
        this.infoPanel.y = panelY;
        this.infoPanel.width = this.width - 8;
        this.infoPanel.height = footerHeight;
        this.addChild(this.infoPanel);
        this.refreshInfo();
    }

    private void refreshInfo() {
        AttributeEffect effect;
        if ((effect = this.getSelectedAttribute()) != null) {
            this.infoPanel.setItemsFromText(effect.getDescription());
            return;
        }
        this.infoPanel.setItemsFromText("");
    }

    private AttributeEffect getSelectedAttribute() {
        Drawable item;
        if ((item = this.attributeList.getSelectedItem()) == null) {
            return null;
        }
        return (AttributeEffect) item;
    }

    public final boolean handleKey(int keyCode, int action) {
        // The panel advances one scroll step on every key before the key itself is handled.
        this.infoPanel.scrollStep();
        switch (keyCode) {
            case 52: // '4'
                // Adding the length before the modulo keeps the index non-negative. With three
                // members, '4' moves 0 to 2 and '6' moves 2 to 0.
                this.selectedIndex = (this.selectedIndex - 1 + this.nameImages.length) % this.nameImages.length;
                this.refreshItems();
                this.refreshInfo();
                break;
            case 54: // '6'
                this.selectedIndex = (this.selectedIndex + 1 + this.nameImages.length) % this.nameImages.length;
                this.refreshItems();
                this.refreshInfo();
                break;
            case 50: // '2'
                this.attributeList.moveUp();
                this.refreshInfo();
                break;
            case 56: // '8'
                this.attributeList.moveDown();
                this.refreshInfo();
                break;
            case 53: // '5'
                {
                    AttributeEffect skill;
                    if ((skill = this.getSelectedAttribute()) != null) {
                        if (skill.level >= 9) {
                            new MessageBox(new StringBuffer().append(skill.getName()).append("已达到最高等级!").toString()).run();
                            break;
                        }
                        // The skill taught at level 9 is looked up before the dialog so the text
                        // can name it; it may be null.
                        ItemRecord learnable = GameData.findSkill(AttributeEffect.itemIds[skill.type]);
                        String header = new StringBuffer().append(skill.getName()).append("\n").toString();
                        String costLine = new StringBuffer().append(header).append("需要丹田石 #FEF6685#个\n").toString();
                        String ownedLine = new StringBuffer().append(costLine).append("拥有丹田石 #FEF668").append(StageScreen.instance.countCoins(701)).append("#").append("个").append("\n").toString();
                        String levelLine = new StringBuffer().append(ownedLine).append("等级:").append(skill.level).append("#").append(EquipmentItem.colorForValue(1)).append(" -> ").append(skill.level + 1).append("#\n").toString();
                        String body = new StringBuffer().append(levelLine).append(AttributeEffect.formatChange(skill.type, skill.level, skill.level + 1)).toString();
                        if (learnable != null) {
                            body = new StringBuffer().append(body).append("\n升级到9级可学会 #FEF668").append(learnable.name).append("#").toString();
                        }
                        OptionDialog dialog;
                        (dialog = new OptionDialog(body, upgradeLabels, true)).run();
                        String choice;
                        // Only result 0 with the upgrade label spends anything; backing out
                        // changes nothing.
                        if (dialog.getResult() == 0 && (choice = dialog.getSelectedText()).equals("升级")) {
                            // With fewer than 5 of item 701, a purchase is offered. If buyItem
                            // returns false the press ends; otherwise 5 are removed without
                            // recounting.
                            if (StageScreen.instance.countCoins(701) < 5) {
                                new MessageBox("丹田石不足!").run();
                                if (!ServiceScreen.buyItem(1)) {
                                    break;
                                }
                            }
                            StageScreen.instance.removeItemById(701, 5);
                            skill.level++;
                            Hero hero;
                            (hero = StageScreen.instance.getPartyMember(this.selectedIndex)).recalculateStats();
                            // The skill is granted only on the press that reaches 9, since
                            // attributes already at 9 were turned away before the dialog.
                            if (learnable != null && skill.level == 9 && skill.type >= 0 && skill.type <= AttributeEffect.itemIds.length) {
                                hero.addSkill(learnable, 1);
                                new MessageBox(new StringBuffer().append(hero.name).append("学会了").append("#B91F14").append(learnable.name).append("#!").toString()).run();
                            }
                            this.refreshInfo();
                            // The level was below 9 before the increment, so this adds the 25
                            // energy once per attribute.
                            if (skill.level >= 9) {
                                StageScreen.instance.addEnergy(25);
                                new MessageBox(new StringBuffer().append("成就增加#B91F1425#!\n当前成就达到了#B91F14 ").append(StageScreen.instance.energy).append(" #!").toString()).run();
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }

    public final void onShow() {
        ResourcePack pack = ResourcePack.open("/i.pak");
        // One image pair is made per party member. The member whose name is checked below uses
        // fixed name_5 images, and all others use images named after their typeId.
        this.nameImages = new Image[StageScreen.instance.party.length][2];
        for (int i = 0; i < this.nameImages.length; ++i) {
            Sprite member;
            if ((member = StageScreen.instance.party[i]).name.equals("李四")) {
                this.nameImages[i][0] = pack.getImage("/name_5n.png");
                this.nameImages[i][1] = pack.getImage("/name_5.png");
            } else {
                this.nameImages[i][0] = pack.getImage(new StringBuffer().append("/name_").append(member.typeId).append("n.png").toString());
                this.nameImages[i][1] = pack.getImage(new StringBuffer().append("/name_").append(member.typeId).append(".png").toString());
            }
        }
        // These static AttributeEffect images are set here and cleared in onHide.
        AttributeEffect.starIcon = pack.getImage("/lv.png");
        AttributeEffect.gaugeTick = pack.getImage("/ball_nei.png");
        AttributeEffect.gaugeBase = pack.getImage("/banner_nei.png");
        this.image = pack.getImage("/menu_5.png");
        // layout reads tabHeight, so its sizes follow this value only if onShow ran before it.
        this.tabHeight = this.nameImages[0][0].getHeight() + 2;
        this.refreshInfo();
    }

    public final void onHide() {
        this.nameImages = null;
        AttributeEffect.starIcon = null;
        AttributeEffect.gaugeTick = null;
        AttributeEffect.gaugeBase = null;
        super.image = null;
    }
}
