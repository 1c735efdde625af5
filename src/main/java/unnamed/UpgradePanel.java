/*
 * Shows a weapon and its upgraded form in two rows split by a ColorBand strip. On confirmation it
 * trades the old weapon plus upgradeCost units of item 701 for the upgraded one. onShow must run
 * before paint or handleKey, because it sizes the rows and loads the animations and images both
 * use; onHide drops the images again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Weapon upgrade screen comparing the current item with its upgraded form
public final class UpgradePanel extends Screen {

    private Hero hero;
    private EquipmentItem weapon;
    private EquipmentItem upgradedWeapon;
    private Image icon;
    private int rowHeight;
    private int textHeight;
    private int padding;
    private Animation weaponAnimation;
    private Animation upgradedAnimation;
    private int animationHeight;
    private Image background;
    public boolean upgraded;
    private static String[] buttonLabels = {"升级", "返回"};

    public UpgradePanel(Hero hero, EquipmentItem weapon, EquipmentItem upgradedWeapon) {
        // The title carries the count of item 701, read once when the panel is built.
        super(new StringBuffer().append("拥有丹田石:").append(StageScreen.instance.countCoins(701)).toString());
        this.hero = null;
        this.weapon = null;
        this.upgradedWeapon = null;
        this.icon = null;
        this.rowHeight = 0;
        this.textHeight = Math.max(GameData.levelIcon.getHeight(), GameData.bigDigitsImage.getHeight());
        this.padding = 0;
        this.weaponAnimation = null;
        this.upgradedAnimation = null;
        this.animationHeight = 0;
        this.background = null;
        this.upgraded = false;
        this.hero = hero;
        this.weapon = weapon;
        this.upgradedWeapon = upgradedWeapon;
    }
    public final void paint(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Clips to the panel so row contents stay inside it; the caller's clip is saved above and
        // restored at the end.
        g.clipRect(x, y, width, height);
        g.setColor(0x00060A16);
        g.fillRect(x, y, this.icon.getWidth(), this.height);
        int iconY = y + this.rowHeight / 2;
        // The row image is drawn twice at the row's vertical midpoint: bottom-anchored, then
        // top-anchored through GameUtils.drawImageAligned with mode 3.
        g.drawImage(this.icon, x, iconY, 36);
        GameUtils.drawImageAligned(g, this.icon, 3, x, iconY, 20);
        g.setColor(0x002F5B76);
        g.fillRect(x + this.icon.getWidth(), y, this.width - this.icon.getWidth(), this.rowHeight);
        this.weaponAnimation.draw(g, x + this.icon.getWidth() / 2 + 5, y + this.rowHeight / 2 + this.animationHeight / 2);
        iconY = y + this.rowHeight + ColorBand.colorCount + this.rowHeight / 2;
        g.drawImage(this.icon, x, iconY, 36);
        GameUtils.drawImageAligned(g, this.icon, 3, x, iconY, 20);
        g.setColor(0x002F5B76);
        g.fillRect(x + this.icon.getWidth(), y + ColorBand.colorCount + this.rowHeight, this.width - this.icon.getWidth(), this.rowHeight);
        this.upgradedAnimation.draw(g, x + this.icon.getWidth() / 2 + 5, y + this.rowHeight + ColorBand.colorCount + this.rowHeight / 2 + this.animationHeight / 2);
        ColorBand.drawBands(g, x, y + this.rowHeight, this.width);
        GameUtils.drawImageAligned(g, this.background, 6, x + this.icon.getWidth() / 2, y + this.rowHeight + ColorBand.colorCount / 2, 3);
        int textX = x + this.icon.getWidth() + (this.width - this.icon.getWidth()) / 2;
        // Each row holds three text lines (name, level and attack) separated by padding; the names
        // and attack lines are bottom-centred on textX.
        int textY = y + this.padding + GameUtils.fontHeight;
        g.setColor(0x00FEF667);
        g.drawString(this.weapon.name, textX, textY, 33);
        textY += this.padding + this.textHeight;
        g.drawImage(GameData.levelIcon, textX, textY, 40);
        // The level shown is the last decimal digit of itemId, drawn right of the level icon;
        // itemId 123 shows 3.
        GameUtils.drawNumber(g, GameData.bigDigitsImage, this.weapon.itemId % 10, textX, textY, 36);
        textY += this.padding + GameUtils.fontHeight;
        g.setColor(0x00FFFFFF);
        String weaponAttackLabel = new StringBuffer().append("攻击:").append(this.weapon.attack).toString();
        g.drawString(weaponAttackLabel, textX, textY, 33);
        textY = y + this.padding + GameUtils.fontHeight + ColorBand.colorCount + this.rowHeight;
        g.setColor(0x00FEF667);
        g.drawString(this.upgradedWeapon.name, textX, textY, 33);
        textY += this.padding + this.textHeight;
        g.drawImage(GameData.levelIcon, textX, textY, 40);
        GameUtils.drawNumber(g, GameData.bigDigitsImage, this.upgradedWeapon.itemId % 10, textX, textY, 36);
        textY += this.padding + GameUtils.fontHeight;
        g.setColor(0x00FFFFFF);
        String upgradedAttackLabel = new StringBuffer().append("攻击:").append(this.upgradedWeapon.attack).toString();
        g.drawString(upgradedAttackLabel, textX, textY, 33);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void layout() {
    }

    public final boolean handleKey(int key, int keyCode) {
        // The animations step once per key event, not once per frame.
        this.weaponAnimation.advance();
        this.upgradedAnimation.advance();
        // Key -7 closes the panel; -6 or the '5' key (code 53) opens the cost confirmation.
        switch (key) {
            case -7:
                return true;
            case -6:
            case 53:
                UpgradePanel self = this;
                OptionDialog dialog = new OptionDialog(
                    new StringBuffer().append("需要丹田石:") .append(self.weapon.upgradeCost).append("个").append(".").toString(),
                    buttonLabels,
                    true);
                dialog.run();
                if (dialog.getResult() == 0 && dialog.getSelectedText().equals("升级")) {
                    if (StageScreen.instance.countCoins(701) < self.weapon.upgradeCost) {
                        new MessageBox("丹田石不足!").run();
                        // When the player is short, a failed purchase, or a purchase that still
                        // leaves too few, exits the switch and returns false with nothing changed.
                        if (!ServiceScreen.buyItem(1) || StageScreen.instance.countCoins(701) < self.weapon.upgradeCost) break;
                    }
                    // The upgraded weapon goes into slot 0, then one old weapon and upgradeCost
                    // units of item 701 are removed; returning true closes the panel.
                    self.hero.equip(0, self.upgradedWeapon);
                    StageScreen.instance.removeItemById(self.weapon.itemId, 1);
                    StageScreen.instance.removeItemById(701, self.weapon.upgradeCost);
                    self.upgraded = true;
                    return self.upgraded;
                }
                return false;
            default:
                return false;
        }
        return false;
    }

    public final void onShow() {
        // Two equal rows fill the height left after the band, and padding splits a row's spare
        // height into four gaps around its three lines. Height 130, band 4, font height 16 and
        // textHeight 12 give rowHeight 63 and padding (63-32-12)/4 = 4.
        this.rowHeight = (this.height - ColorBand.colorCount) / 2;
        this.padding = (this.rowHeight - (GameUtils.fontHeight << 1) - this.textHeight) / 4;
        this.weaponAnimation = this.hero.loadAnimation(this.weapon.spriteVariant).getSequence(0, false);
        this.upgradedAnimation = this.hero.loadAnimation(this.upgradedWeapon.spriteVariant).getSequence(0, false);
        this.animationHeight = this.weaponAnimation.getMaxHeight();
        // The images are read from the pack on every show and released by onHide; the animations
        // stay loaded.
        ResourcePack pack = ResourcePack.open("/i.pak");
        this.background = pack.getImage("/sys_0.png");
        this.icon = pack.getImage("/bg_wep.png");
    }

    public final void onHide() {
        this.background = null;
        this.icon = null;
    }
}
