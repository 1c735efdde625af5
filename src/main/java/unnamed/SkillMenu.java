package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillMenu extends Screen
{
    private Image[][] nameImages = null;

    private ItemList cursor = new ItemList();

    private ScrollView info = new ScrollView();

    private int selected = 0;

    private static int spacing = GameUtils.fontHeight * 3;

    private int buttonHeight = 14;

    private static String[] options = {"\u5347\u7ea7", "\u8fd4\u56de"};

    public SkillMenu()
    {
        super(new Image[]{GameData.menuPack.getImage("/smenu_3n.png"), GameData.menuPack.getImage("smenu_3.png")});
    }

    private void loadItems()
    {
        this.cursor.clearItems();
        this.cursor.reset();
        Hero hero = StageScreen.instance.getPartyMember(this.selected);
        if(hero == null) {
            return;
        }
        Vector skills = hero.getSkillList();
        for(int i = 0; i < skills.size(); i++) {
            SkillSlot skill = (SkillSlot)skills.elementAt(i);
            this.cursor.addItem(skill);
        }
    }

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
                g.fillRect(x, y, unitW + 1, this.buttonHeight - 2);
                y += this.buttonHeight - 2;
                g.setColor(5147285);
                g.drawLine(x, y, x + unitW, y);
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

                g.fillRect(x, y, unitW + 1, this.buttonHeight - 2);
                y += this.buttonHeight - 2;
                g.setColor(2247014);
                g.drawLine(x, y, x + unitW, y);
                g.drawImage(this.nameImages[i][1], x + unitW / 2, absY + 1, 17);
            }

            x += unitW;
            y = absY;
        }
        super.paintChildren(g, absX, absY);
    }

    public final void layout()
    {
        int titleH = this.buttonHeight;
        this.cursor.x = 0;
        this.cursor.y = (titleH + 2);
        this.cursor.width = (this.width - (this.cursor.x << 1));
        this.cursor.height = (this.height - titleH - 4 - spacing - ColorBand.colorCount);

        loadItems();
        addChild(this.cursor);
        int sepY = titleH + this.cursor.height;
        addSpacer(sepY);

        int infoY = sepY + ColorBand.colorCount;
        this.info.x = 0;
        this.info.y = infoY;
        this.info.width = (this.width - 8);
        this.info.height = spacing;
        addChild(this.info);

        refreshDetail();
    }

    /**
     * 菜单键
     *
     * @param keyCode 键盘码
     */
    public final boolean handleKey(int keyCode, int _Direction)
    {
        this.info.scrollStep();
        switch(keyCode)
        {
            case 50:
                this.cursor.moveUp();
                refreshDetail();
                break;
            case 52:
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
                        if((skill.level < 9) && (skill.getRange() != 0))
                        {
                            int needExp = skill.getRange();
                            String title = skill.skill.name + "\n";
                            title = title + "等级:" + oldLv + "#" + EquipmentItem.colorForValue(1) + " -> " + (oldLv + 1) + "#\n";
                            title = title + "需要丹田石 #FEF668" + needExp + "#" + "个" + "\n";
                            title = title + "拥有丹田石 #FEF668" + StageScreen.instance.countCoins(701) + "#" + "个" + "\n";
                            if(skill.getDamageAt(oldLv) < 0)
                            {
                                title = title + "恢复生命:" + -skill.getDamageAt(oldLv) + "#" + EquipmentItem.colorForValue(1) + " -> " + -skill.getDamageAt(oldLv + 1) + "#\n";
                            }
                            else
                            {
                                title = title + "攻击力:" + skill.getDamageAt(oldLv) + "#" + EquipmentItem.colorForValue(1) + " -> " + skill.getDamageAt(oldLv + 1) + "#\n";
                            }
                            title = title + "内力消耗:" + skill.getLevelValue(oldLv) + "#" + EquipmentItem.colorForValue(1) + " -> " + skill.getLevelValue(oldLv + 1) + "#";
                            OptionDialog dia = new OptionDialog(title, options, true);
                            dia.run();

                            if(dia.getSpacing() == 0)
                            {
                                String str = dia.getSelectedText();
                                if(str.equals("升级"))
                                {
                                    if(skill.getLevelValue(oldLv + 1) > hero.getMaxMp())
                                    {
                                        dia = new OptionDialog("技能升级后的内力消耗#ff0000大于角色的最大内力值#!", StageScreen.cancelOkLabels, true);
                                        dia.run();
                                        if((dia.getSpacing() == 1) || !dia.getSelectedText().equals("确定"))
                                        {
                                            return false;
                                        }
                                    }
                                    if(StageScreen.instance.countCoins(701) < needExp)
                                    {
                                        new MessageBox("丹田石不足!").run();
                                        if(!ServiceScreen.buyItem(1) || StageScreen.instance.countCoins(701) < needExp) {
                                            return false;
                                        }
                                    }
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
                this.cursor.moveDown();
                refreshDetail();
                break;
            case 54:
                this.selected = ((this.selected + 1 + this.nameImages.length) % this.nameImages.length);
                loadItems();
                refreshDetail();
        }
        return false;
    }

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
        this.buttonHeight = (this.nameImages[0][0].getHeight() + 2);

        refreshDetail();
    }

    public final void onHide()
    {
        this.nameImages = null;

        SkillSlot.iconImage = null;
        SkillSlot.barImage = null;
        SkillSlot.pipImage = null;

        image = null;
    }

    private void refreshDetail()
    {
        SkillSlot slot = getSelectedSkill();
        if(slot != null) {
            this.info.setItemsFromText(slot.getDescription());
        } else {
            this.info.setItemsFromText("");
        }
    }

    private SkillSlot getSelectedSkill()
    {
        Drawable item = this.cursor.getSelectedItem();
        if(item == null) {
            return null;
        }
        SkillSlot slot = (SkillSlot)item;

        return slot;
    }
}
