/*
 * Lets the player choose a battle command for one hero by cycling through icons placed on a ring
 * around a central bar, with the whole battle redrawn behind them. The constructor loads one icon
 * and one name image for each entry of BattleScreen.commandNames. handleKey moves the index and,
 * on the fire key, hides the ring and runs the chosen command; paint draws the ring with the
 * current choice highlighted and its name in the middle. setHero reuses the ring for another hero
 * and resets the choice to the middle command.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

/** Battle command selector: command icons laid out on a circle around the central bar. */
final class IconRing extends FramePanel {
   /**
    * The selected command, an index into BattleScreen.commandNames that starts at the middle
    * entry.
    */
   private int index;
   private Image[] iconImages;
   private Image[] nameImages;
   private Image bigBar;
   private Image[] barImages;
   /**
    * Counts key calls modulo 10; it drives the blinking icon.
    */
   private int frame;
   private Hero hero;
   private final BattleScreen battle;

   public final void setHero(Hero hero) {
      this.hero = hero;
      visible = true;
      index = BattleScreen.commandNames.length / 2;
   }

   public IconRing(BattleScreen battle, Hero hero) {
      this.battle = battle;
      index = BattleScreen.commandNames.length / 2;
      iconImages = null;
      nameImages = null;
      bigBar = null;
      barImages = null;
      frame = 0;
      this.hero = null;
      this.hero = hero;
      iconImages = new Image[BattleScreen.commandNames.length];
      nameImages = new Image[BattleScreen.commandNames.length];
      ResourcePack battleImages = ResourcePack.open("/battle.pak");

      int i;
      for(i = 0; i < iconImages.length; ++i) {
         iconImages[i] = battleImages.getImage((new StringBuffer()).append("/fui_ico_").append(i).append(".png").toString());
         nameImages[i] = battleImages.getImage((new StringBuffer()).append("/fui_name_").append(i).append(".png").toString());
      }

      bigBar = battleImages.getImage("/fui_bigbar.png");
      barImages = new Image[2];

      for(i = 0; i < barImages.length; ++i) {
         barImages[i] = battleImages.getImage((new StringBuffer()).append("/b_hl_").append(i).append(".png").toString());
      }

   }

   public final void hide() {
      super.hide();
      BattleScreen.clearAnnounce(battle, null);
   }

   public final boolean handleKey(int key, int repeat) {
      // frame advances and the battle sprites tick on every call, even for keys that do nothing,
      // so both keep animating while the ring waits.
      frame = (frame + 1) % 10;
      BattleScreen.tickSprites(battle);
      switch(key) {
      case 50:
      case 52:
         // Up and left step back and down and right step forward, both wrapping over the command
         // list.
         index = (index - 1 + BattleScreen.commandNames.length) % BattleScreen.commandNames.length;
         return false;
      case 53:
         // The ring hides before the command runs; if runCommand reports failure, the hero's name
         // is announced again and the ring reappears, and the success flag is returned either way.
         visible = false;
         String name = BattleScreen.commandNames[index];
         boolean success;
         if (!(success = BattleScreen.runCommand(battle, name, hero))) {
            BattleScreen.setAnnounce(battle, hero.name);
            visible = true;
         }

         return success;
      case 54:
      case 56:
         index = (index + 1 + BattleScreen.commandNames.length) % BattleScreen.commandNames.length;
         return false;
      default:
         return false;
      }
   }

   public final void paint(Graphics graphics, int x, int y) {
      BattleScreen.paintField(battle, graphics);
      BattleScreen.paintUnits(battle, graphics);
      BattleScreen.paintTopBar(battle, graphics);
      int centerx = GameScreen.centerX;
      int cY = GameScreen.centerY;
      graphics.drawImage(bigBar, centerx, cY, 3);
      // Icons start at angle 315 and step back 45 per icon, at a radius of half the bar plus half
      // a highlight plus 3; sineOf and cosineOf are scaled by 1024, and y subtracts the cosine so
      // that angle 0 falls directly above the centre.
      int theta = 315;
      int radius = bigBar.getHeight() / 2 + barImages[0].getHeight() / 2 + 3;
      // state is the transform for each highlight bar and goes through rotateTransform after each
      // icon.
      int state = 6;

      int j = 0;
      while (j < iconImages.length) {
         int px = centerx + radius * GameUtils.sineOf(theta) / 1024;
         int py = cY - radius * GameUtils.cosineOf(theta) / 1024;
         GameUtils.drawImageAligned(graphics, barImages[j == index ? 1 : 0], state, px, py, 3);
         Image icon;
         // frame runs from 0 to 9, so the alternative image shows on frames 6 to 9, four calls out
         // of every ten.
         if (j == 1 && hero.getEnergy() == 100) {
            // full rage: the second icon blinks
            icon = frame > 5 ? BattleScreen.getFuiImage(battle) : iconImages[j];
         } else {
            icon = iconImages[j];
         }

         graphics.drawImage(icon, px, py, 3);
         ++j;
         theta -= 45;
         state = GameUtils.rotateTransform(state);
      }

      graphics.drawImage(nameImages[index], centerx, cY, 3);
   }

    /**
     * Ignores value; it sets the ring's index to 0 and returns 0.
     */
    static int resetIndex(IconRing ring, int value) {
        ring.index = 0;
        return 0;
    }
}
