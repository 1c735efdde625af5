package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipPanel extends Screen {
    private Image[][] nameImages	= null;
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
    private int selectedTab	= 0;
    private AnimatedSprite skillMenu	= null;
    private int selectedSlot	= 0;
    private int rowHeight = 0;
    private int marginX				= 5;
    private int marginY			= 5;
    private int gapSmall		= 1;
    private int gapLarge				= 1;
    private int spacing				= 1;
    private int lineHeight				= 0;
    private int highlightColor		= 0xFEF56A;
    private int[] background		= null;
    private int[] statChanges		= new int[6];
    private static String[] menuLabels= { "装备", "查看", "卸下", "返回" };

    static {
        String[] upgradeLabels		= { "升级","返回" };
    }

    public EquipPanel() {
        super(new Image[]{ GameData.menuPack.getImage("/smenu_2n.png"), GameData.menuPack.getImage("smenu_2.png") });
    }

    private void rebuildMenu() {
        Hero hero	= StageScreen.instance.party[selectedTab];
        skillMenu = new AnimatedSprite(hero.getAnimation());
        skillMenu.playAction(0);
        statChanges = new int[6];
    }

    public final void paint(Graphics graphics, int x, int y) {
        int top = y;
        int left	= x;
        int focalY;
        Graphics g	= graphics;
        EquipPanel this2		= this;
        int tabCount	= Math.min(3, this2.nameImages.length);
        int stride	= this2.width / 3;
        int baseX	= left;
        focalY	= top;
        int tabIdx	= 0;
        while (tabIdx < tabCount) {
            if (tabIdx == this2.selectedTab) {
                g.setColor(4950675);
                g.drawLine(baseX, top, baseX + stride, top);
                ++focalY;
                g.setColor(14412779);
                g.drawLine(baseX, focalY, baseX + stride, focalY);
                ++focalY;
                g.setColor(7121074);
                g.fillRect(baseX, focalY, stride + 1, this2.rowHeight - 2);
                focalY += this2.rowHeight - 2;
                g.setColor(5147285);
                g.drawLine(baseX, focalY, baseX + stride, focalY);
                g.drawImage(this2.nameImages[tabIdx][0], baseX + stride / 2, top + 1, 17);
            } else {
                g.setColor(2116194);
                g.drawLine(baseX, top, baseX + stride, top);
                ++focalY;
                g.setColor(8358544);
                g.drawLine(baseX, focalY, baseX + stride, focalY);
                ++focalY;
                g.setColor(3103606);
                g.fillRect(baseX, focalY, stride + 1, this2.rowHeight - 2);
                focalY += this2.rowHeight - 2;
                g.setColor(2247014);
                g.drawLine(baseX, focalY, baseX + stride, focalY);
                g.drawImage(this2.nameImages[tabIdx][1], baseX + stride / 2, top + 1, 17);
            }
            ++tabIdx;
            baseX += stride;
            focalY = top;
        }
        top = y + rowHeight + spacing;
        left	= x + marginY;
        int columnWidth	= (width - (marginY << 1)) / 2;
        int spriteY	= top + (gapSmall * 3 + (lineHeight << 2));
        skillMenu.draw(graphics, left + columnWidth / 2 + 5, spriteY);
        focalY	= x + marginY + columnWidth;
        int secondRow	= y + rowHeight + spacing + lineHeight / 2;
        graphics.setColor(0xFFFFFF);
        Hero hero = StageScreen.instance.party[selectedTab];
        if (selectedSlot == 0) {
            GameUtils.drawPatternRgb(graphics, background, 5, focalY, secondRow - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[0], focalY, secondRow, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[0], focalY, secondRow, 6);
        }

        String partyMemberName;
        if ((partyMemberName = hero.getEquipmentName(0)) != null) graphics.drawString(partyMemberName, focalY + 1 + slotIcons[0].getWidth(), secondRow - GameUtils.fontHeight / 2, 20);
        secondRow += gapSmall + lineHeight;
        if (selectedSlot == 1) {
            GameUtils.drawPatternRgb(graphics, background, 5, focalY, secondRow - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[1], focalY, secondRow, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[1], focalY, secondRow, 6);
        }

        if ((partyMemberName = hero.getEquipmentName(1)) != null) graphics.drawString(partyMemberName, focalY + 1 + slotIcons[0].getWidth(), secondRow - GameUtils.fontHeight / 2, 20);
        secondRow += gapSmall + lineHeight;
        if (selectedSlot == 2) {
            GameUtils.drawPatternRgb(graphics, background, 5, focalY, secondRow - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[2], focalY, secondRow, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[2], focalY, secondRow, 6);
        }

        if ((partyMemberName = hero.getEquipmentName(2)) != null) graphics.drawString(partyMemberName, focalY + 1 + slotIcons[0].getWidth(), secondRow - GameUtils.fontHeight / 2, 20);
        secondRow += gapSmall + lineHeight;
        if (selectedSlot == 3) {
            GameUtils.drawPatternRgb(graphics, background, 5, focalY, secondRow - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[3], focalY, secondRow, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[3], focalY, secondRow, 6);
        }

        if ((partyMemberName = hero.getEquipmentName(3)) != null) graphics.drawString(partyMemberName, focalY + 1 + slotIcons[0].getWidth(), secondRow - GameUtils.fontHeight / 2, 20);
        secondRow += gapSmall + lineHeight;
        if (selectedSlot == 5) {
            GameUtils.drawPatternRgb(graphics, background, 5, focalY, secondRow - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[4], focalY, secondRow, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[4], focalY, secondRow, 6);
        }

        if ((partyMemberName = hero.getEquipmentName(5)) != null) graphics.drawString(partyMemberName, focalY + 1 + slotIcons[0].getWidth(), secondRow - GameUtils.fontHeight / 2, 20);
        // slots 4 and 6 sit in the left column, slot 4 on the same row as slot 5
        y		= x + marginY;
        if (selectedSlot == 4) {
            GameUtils.drawPatternRgb(graphics, background, 5, y, secondRow - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[5], y, secondRow, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[5], y, secondRow, 6);
        }

        if ((partyMemberName = hero.getEquipmentName(4)) != null) graphics.drawString(partyMemberName, y + 1 + slotIcons[0].getWidth(), secondRow - GameUtils.fontHeight / 2, 20);
        secondRow += gapSmall + lineHeight;
        if (selectedSlot == 6) {
            GameUtils.drawPatternRgb(graphics, background, 5, y, secondRow - GameUtils.fontHeight / 2, columnWidth, lineHeight);
            graphics.setColor(highlightColor);
            graphics.drawImage(selectedSlotIcons[6], y, secondRow, 6);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawImage(slotIcons[6], y, secondRow, 6);
        }

        if ((partyMemberName = hero.getEquipmentName(6)) != null) graphics.drawString(partyMemberName, y + 1 + slotIcons[0].getWidth(), secondRow - GameUtils.fontHeight / 2, 20);
        secondRow += spacing + lineHeight / 2 + atkIcon.getHeight() / 2;
        focalY	= x + marginX;
        atkIcon.getWidth();
        arrowUp.getWidth();
        int step	= ((width - (marginX << 1)) / 2 - atkIcon.getWidth() - arrowUp.getWidth() - (GameData.digitWidth << 2)) / 3;
        int advance	= atkIcon.getWidth() + step + (GameData.digitWidth << 2);
        graphics.drawImage(atkIcon, focalY, secondRow, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.getAttack(), focalY + advance, secondRow, 10);
        if (statChanges[0] != 0) graphics.drawImage(statChanges[0] > 0 ? arrowUp : arrowDown, focalY + advance + step, secondRow, 6);
        graphics.drawImage(defIcon, focalY = x + width / 2, secondRow, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.getDefense(), focalY + advance, secondRow, 10);
        if (statChanges[1] != 0) graphics.drawImage(statChanges[1] > 0 ? arrowUp : arrowDown, focalY + advance + step, secondRow, 6);
        secondRow += atkIcon.getHeight() + gapLarge;
        focalY	= x + marginX;
        graphics.drawImage(agiIcon, focalY, secondRow, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.getAgility(), focalY + advance, secondRow, 10);
        if (statChanges[2] != 0) graphics.drawImage(statChanges[2] > 0 ? arrowUp : arrowDown, focalY + advance + step, secondRow, 6);
        graphics.drawImage(dodIcon, focalY = x + width / 2, secondRow, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.getLuck(), focalY + advance, secondRow, 10);
        if (statChanges[3] != 0) graphics.drawImage(statChanges[3] > 0 ? arrowUp : arrowDown, focalY + advance + step, secondRow, 6);
        secondRow += atkIcon.getHeight() + gapLarge;
        focalY	= x + marginX;
        graphics.drawImage(lukIcon, focalY, secondRow, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.getCritRate(), focalY + advance, secondRow, 10);
        if (statChanges[4] != 0) graphics.drawImage(statChanges[4] > 0 ? arrowUp : arrowDown, focalY + advance + step, secondRow, 6);
        graphics.drawImage(xinuIcon, focalY = x + width / 2, secondRow, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, hero.rageRate, focalY + advance, secondRow, 10);
        if (statChanges[5] == 0) return;
        graphics.drawImage(statChanges[5] > 0 ? arrowUp : arrowDown, focalY + advance + step, secondRow, 6);
    }

    public final void layout() {
    }

    public final boolean handleKey(int key, int repeat) {
        skillMenu.update();
        CaptionPanel choiceDialog;
        OptionDialog optionDialog;
        switch (key) {
            case 50:
                selectedSlot	= (selectedSlot - 1 + 7) % 7;
                break;
            case 52:
                selectedTab	= (selectedTab - 1 + StageScreen.instance.party.length) % StageScreen.instance.party.length;
                rebuildMenu();
                break;
            case 53:
                if (selectedSlot == 0) {
                    Hero hero;
                    if ((hero = StageScreen.instance.getPartyMember(selectedTab)) != null) {
                        EquipmentItem upgradeTarget;
                        if ((upgradeTarget = hero.getEquipment(0)) != null) {
                            EquipmentItem next	= GameData.findEquipment(upgradeTarget.itemId + 1);
                            if (upgradeTarget.levelRequired > 0 && next != null) {
                                UpgradePanel upgradeInfo = new UpgradePanel(hero, upgradeTarget, next);
                                (choiceDialog	= new CaptionPanel(upgradeInfo)).leftIcon = 6;
                                choiceDialog.run();
                                if (upgradeInfo.upgraded) {
                                    rebuildMenu();
                                    skillMenu.playActionFrom(2, 0);
                                    skillMenu.queueFrame(0, -1);
                                    if (next.levelRequired <= 0) {
                                        StageScreen.instance.addEnergy(50);
                                        new MessageBox(new StringBuffer().append("成就增加#B91F1450#!\n当前成就达到了#B91F14 ").append(StageScreen.instance.energy).append(" #!").toString()).run();
                                    }
                                }
                            } else new MessageBox(upgradeTarget.name + "已达到最高等级!").run();
                        }
                    }
                } else {
                    (optionDialog				= new OptionDialog(menuLabels, true)).run();
                    if (optionDialog.getSpacing() != 1) {
                        statChanges = new int[6];
                        String selectedItem;
                        if ((selectedItem = optionDialog.getSelectedText()).equals("装备")) {
                            Hero targetHero;
                            byte slotType = (targetHero = StageScreen.instance.party[selectedTab]).getSlotType(selectedSlot);
                            Vector availableItems;
                            if ((availableItems = StageScreen.instance.getSlotsOfKind(slotType)) != null && availableItems.size() != 0) {
                                EquipChoice equipChoice = new EquipChoice(targetHero, selectedSlot, availableItems);
                                (choiceDialog	= new CaptionPanel(equipChoice, true)).run();
                                statChanges = equipChoice.getStatChanges();
                            } else new MessageBox("无可用装备!").run();
                        } else if (selectedItem.equals("卸下")) {
                            StageScreen.instance.party[selectedTab].unequip(selectedSlot);
                        } else if (selectedItem.equals("查看")) {
                            Hero targetHero;
                            EquipmentItem targetItem;
                            if ((targetItem = (targetHero = StageScreen.instance.party[selectedTab]).getEquipment(selectedSlot)) != null)
                                new OptionDialog(targetItem.getDescription(), StageScreen.okLabels, true).run();
                        }
                    }
                }
                break;
            case 54:
                selectedTab	= (selectedTab + 1 + StageScreen.instance.party.length) % StageScreen.instance.party.length;
                rebuildMenu();
                break;
            case 56:
                selectedSlot	= (selectedSlot + 1 + 7) % 7;
        }

        return false;
    }

    public final void onShow() {
        EquipPanel this2	= this;
        ResourcePack resourcePack = ResourcePack.open("/i.pak");
        this2.nameImages = new Image[StageScreen.instance.party.length][2];

        for (int i = 0; i < this2.nameImages.length; ++i) {
            Sprite sprite;
            if ((sprite = StageScreen.instance.party[i]).name.equals("李四")) {
                this2.nameImages[i][0] = resourcePack.getImage("/name_5n.png");
                this2.nameImages[i][1] = resourcePack.getImage("/name_5.png");
            } else {
                this2.nameImages[i][0] = resourcePack.getImage((new StringBuffer()).append("/name_").append(sprite.typeId).append("n.png").toString());
                this2.nameImages[i][1] = resourcePack.getImage((new StringBuffer()).append("/name_").append(sprite.typeId).append(".png").toString());
            }
        }

        this2.atkIcon = resourcePack.getImage("/ifo_atk.png");
        this2.defIcon = resourcePack.getImage("/ifo_def.png");
        this2.agiIcon = resourcePack.getImage("/ifo_agi.png");
        this2.dodIcon = resourcePack.getImage("/ifo_dod.png");
        this2.lukIcon = resourcePack.getImage("/ifo_luk.png");
        this2.xinuIcon = resourcePack.getImage("/ifo_xinu.png");
        this2.slotIcons = new Image[7];
        this2.selectedSlotIcons = new Image[7];

        for (int i = 0; i < this2.slotIcons.length; ++i) {
            this2.slotIcons[i] = resourcePack.getImage((new StringBuffer()).append("/zb_").append(i).append(".png").toString());
            this2.selectedSlotIcons[i] = resourcePack.getImage((new StringBuffer()).append("/gear_").append(i).append(".png").toString());
        }

        this2.arrowUp = resourcePack.getImage("/ico_u.png");
        this2.arrowDown = resourcePack.getImage("/ico_d.png");
        this2.image = resourcePack.getImage("/menu_3.png");
        rebuildMenu();
        rowHeight	= this2.nameImages[0][0].getHeight() + 1;
        marginX = 4;
        marginY = 5;
        lineHeight	= Math.max(GameUtils.fontHeight, this2.slotIcons[0].getHeight());
        spacing	= (height - this2.rowHeight - 5 * this2.gapSmall - 6 * lineHeight - 2 * this2.gapLarge - 3 * this2.atkIcon.getHeight()) / 3;
        this2.background	= new int[this2.lineHeight * 5];

        for (int i = 0; i < this2.background.length; ++i) {
            this2.background[i] = -1308025033;
        }

    }

    public final void onHide() {
        nameImages = null;
        atkIcon	= null;
        defIcon	= null;
        agiIcon			= null;
        dodIcon			= null;
        lukIcon			= null;
        xinuIcon			= null;
        skillMenu	= null;
        background		= null;
        image = null;
        slotIcons		= null;
        selectedSlotIcons		= null;
    }
}
