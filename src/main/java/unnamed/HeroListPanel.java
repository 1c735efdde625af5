package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroListPanel extends Screen {
    private Image[] heroIcons = null;
    private Image[] heroNames = null;
    private Image levelImage = null;
    private Image moneyImage = null;
    private Image mockImage = null;
    private Image discoverImage = null;
    public int selectedIndex = 0;
    public boolean showHand = false;
    private int blinkCounter = 0;
    private Image handImage = null;
    private int rowSpacing = 5;
    private int leftMargin = 5;
    private int mockCount = 0;

    public HeroListPanel() {
        super("");
    }

    public final void layout() {
        this.leftMargin = (this.width - 100) / 2;
        this.rowSpacing = (this.height - 24 - 126) / 4;
    }

    public final void onShow() {
        HeroListPanel panel = this;
        ResourcePack pack = ResourcePack.open("/i.pak");
        panel.heroIcons = new Image[StageScreen.instance.party.length];
        panel.heroNames = new Image[StageScreen.instance.party.length];

        for (int index = 0; index < panel.heroIcons.length; ++index) {
            Hero hero = StageScreen.instance.party[index];
            panel.heroIcons[index] = hero.createIcon();
            if (hero.name.equals("李四")) {
                panel.heroNames[index] = pack.getImage("/name_5n.png");
            } else {
                panel.heroNames[index] = pack.getImage("/name_" + hero.typeId + "n.png");
            }
        }

        panel.levelImage = pack.getImage("lv.png");
        panel.moneyImage = pack.getImage("money.png");
        panel.mockImage = pack.getImage("mock.png");
        if (panel.showHand) {
            panel.handImage = pack.getImage("/hand.png");
        }

        panel.image = pack.getImage("/menu_0.png");
        panel.discoverImage = pack.getImage("/discover.png");
        this.mockCount = StageScreen.instance.countCoins(701);
    }

    public final void onHide() {
        this.heroIcons = null;
        this.heroNames = null;
        this.levelImage = null;
        this.moneyImage = null;
        this.mockImage = null;
        this.handImage = null;
        this.image = null;
        this.discoverImage = null;
    }

    public final void paint(Graphics graphics, int x, int y) {
        int rowX = x + this.leftMargin;
        int rowY = y + this.rowSpacing;

        for (int index = 0; index < StageScreen.instance.party.length; ++index) {
            // the hand pointer blinks next to the selected hero
            if (this.showHand && index == this.selectedIndex && this.blinkCounter > 8) {
                GameUtils.drawImage(graphics, this.handImage, rowX - 2, rowY + 21, 10);
            }

            StageScreen.instance.party[index].drawCard(graphics, rowX, rowY, this.heroNames[index], this.heroIcons[index], this.levelImage);
            rowY += 42 + this.rowSpacing;
        }

        int moneyY = y + this.height - (this.height - 3 * (this.rowSpacing + 42)) / 2;
        graphics.drawImage(this.moneyImage, x + this.width / 2, moneyY, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, StageScreen.instance.gold, x + this.width / 2 + this.moneyImage.getWidth() + 2, moneyY, 6);
        int mockY = moneyY + (this.moneyImage.getHeight() + 2);
        graphics.drawImage(this.mockImage, x + this.width / 2, mockY, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, this.mockCount, x + this.width / 2 + this.mockImage.getWidth() + 2, mockY, 6);
        int discoverY = y + this.height - this.discoverImage.getHeight()
                - GameData.digitsImage.getHeight();
        int discoverX = x + this.width / 4;
        graphics.drawImage(this.discoverImage, discoverX, discoverY, 3);
        GameUtils.drawNumber(
                graphics, GameData.digitsImage, StageScreen.instance.exploration, discoverX, discoverY + this.discoverImage.getHeight(), 3);
    }

    public final boolean handleKey(int keyCode, int extra) {
        this.blinkCounter = (this.blinkCounter + 1) % 16;
        // '2' moves the selection up, '8' moves it down
        switch (keyCode) {
            case 50:
                this.selectedIndex = (this.selectedIndex
                        - 1
                        + StageScreen.instance.party.length) % StageScreen.instance.party.length;
                break;
            case 56:
                this.selectedIndex = (this.selectedIndex
                        + 1
                        + StageScreen.instance.party.length) % StageScreen.instance.party.length;
        }

        return false;
    }
}
