/*
 * Shows the party as a vertical list of hero cards with gold, coin count and exploration value
 * below, plus an optional blinking hand pointing at the selected hero. onShow loads every image
 * and builds each hero's icon, onHide drops them all, and paint assumes onShow has run since it
 * draws those images directly. handleKey moves the selection with wrap-around and advances the
 * blink counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroListPanel extends Screen {
    private Image[] heroIcons = null;
    private Image[] heroNames = null;
    private Image levelImage = null;
    private Image moneyImage = null;
    private Image stoneImage = null;
    private Image discoverImage = null;
    public int selectedIndex = 0;
    public boolean showHand = false;
    private int blinkCounter = 0;
    private Image handImage = null;
    private int rowSpacing = 5;
    private int leftMargin = 5;
    private int stoneCount = 0;

    public HeroListPanel() {
        super("");
    }

    public final void layout() {
        // Centres a 100-pixel-wide card, e.g. width 240 gives a margin of 70.
        this.leftMargin = (this.width - 100) / 2;
        // Leaves 24 pixels plus three 42-pixel cards and divides the rest into four gaps, e.g.
        // height 320 gives (320 - 150) / 4 = 42.
        this.rowSpacing = (this.height - 24 - 126) / 4;
    }

    public final void onShow() {
        ResourcePack pack = ResourcePack.open("/i.pak");
        this.heroIcons = new Image[StageScreen.instance.party.length];
        this.heroNames = new Image[StageScreen.instance.party.length];

        for (int index = 0; index < this.heroIcons.length; ++index) {
            Hero hero = StageScreen.instance.party[index];
            this.heroIcons[index] = hero.createIcon();
            // A hero with this name uses name image 5 instead of the one for its type id.
            if (hero.name.equals("李四")) {
                this.heroNames[index] = pack.getImage("/name_5n.png");
            } else {
                this.heroNames[index] = pack.getImage("/name_" + hero.typeId + "n.png");
            }
        }

        this.levelImage = pack.getImage("lv.png");
        this.moneyImage = pack.getImage("money.png");
        this.stoneImage = pack.getImage("mock.png");
        // The hand image is loaded only when showHand is already set at show time.
        if (this.showHand) {
            this.handImage = pack.getImage("/hand.png");
        }

        this.image = pack.getImage("/menu_0.png");
        this.discoverImage = pack.getImage("/discover.png");
        // The coin count is read once here, while gold is read on every paint.
        this.stoneCount = StageScreen.instance.countCoins(701);
    }

    public final void onHide() {
        this.heroIcons = null;
        this.heroNames = null;
        this.levelImage = null;
        this.moneyImage = null;
        this.stoneImage = null;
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
            // Rows step by the 42-pixel card height plus the gap.
            rowY += 42 + this.rowSpacing;
        }

        // Places the money line midway through the space under three rows, e.g. height 320 and gap
        // 42 give 320 - (320 - 252) / 2 = 286 below y.
        int moneyY = y + this.height - (this.height - 3 * (this.rowSpacing + 42)) / 2;
        graphics.drawImage(this.moneyImage, x + this.width / 2, moneyY, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, StageScreen.instance.gold, x + this.width / 2 + this.moneyImage.getWidth() + 2, moneyY, 6);
        int mockY = moneyY + (this.moneyImage.getHeight() + 2);
        graphics.drawImage(this.stoneImage, x + this.width / 2, mockY, 6);
        GameUtils.drawNumber(graphics, GameData.digitsImage, this.stoneCount, x + this.width / 2 + this.stoneImage.getWidth() + 2, mockY, 6);
        // The exploration image sits above the digit row, both centred a quarter of the width in
        // from the left.
        int discoverY = y + this.height - this.discoverImage.getHeight()
                - GameData.digitsImage.getHeight();
        int discoverX = x + this.width / 4;
        graphics.drawImage(this.discoverImage, discoverX, discoverY, 3);
        GameUtils.drawNumber(
                graphics, GameData.digitsImage, StageScreen.instance.exploration, discoverX, discoverY + this.discoverImage.getHeight(), 3);
    }

    public final boolean handleKey(int keyCode, int extra) {
        // The counter cycles 0 to 15 once per key event, and paint shows the hand only for values
        // 9 to 15.
        this.blinkCounter = (this.blinkCounter + 1) % 16;
        // '2' moves the selection up, '8' moves it down
        switch (keyCode) {
            case 50:
                // Adding the party size before the modulo keeps the result non-negative, so moving
                // up from index 0 in a party of 3 gives 2.
                this.selectedIndex = (this.selectedIndex
                        - 1
                        + StageScreen.instance.party.length) % StageScreen.instance.party.length;
                break;
            case 56:
                this.selectedIndex = (this.selectedIndex
                        + 1
                        + StageScreen.instance.party.length) % StageScreen.instance.party.length;
        }

        // Always returns false, whatever key was handled.
        return false;
    }
}
