/*
 * Runs a turn-based fight between the party and up to three enemies. show saves the lead hero's
 * map pose and the map record, unloads the map, loads battle art, lays out slots from the screen
 * size and builds two arrays over the same units: unitList, sorted by Y for drawing, and
 * turnOrder, sorted by agility for acting. Each tick walks turnOrder once. Enemies summon, cast or
 * attack at random, and heroes act through the IconRing menu, with runCommand carrying out a
 * chosen command. Every action is a blocking loop that updates sprites, repaints and sleeps toward
 * 50 ms a frame, applying ActorState lists on animation key frames. checkBattleEnd settles
 * victory, defeat or flight, and hide restores pose, music and map.
 */
package unnamed;

import game.GameScreen;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen itself. The constructor only records its arguments; show does all loading and
 * layout and must run before tick or paint, because the static slot tables and panel sizes are
 * filled in there.
 */
public final class BattleScreen extends ModalScreen {
    /**
     * Set by the constructor and cleared first thing in hide, so it is non-null only while a
     * battle is constructed and not yet hidden.
     */
    public static BattleScreen instance = null;
    /**
     * Each row is {acting hero typeId, partner typeId, effect number loaded as "a_m" plus that
     * number, target mode}, where mode 2 hits every living enemy and any other value hits one
     * chosen enemy. useRage takes the first row matching the ordered pair, so {0,1} and {1,0} are
     * separate combos. A pair with no row makes the rage command return false without spending
     * energy.
     */
    private static int[][] comboTable = new int[][]{{0, 1, 21, 2}, {0, 3, 41, 1}, {0, 2, 34, 1}, {1, 0, 1, 1}, {1, 3, 42, 2}, {1, 2, 3, 1}, {3, 0, 11, 1}, {3, 1, 4, 1}, {3, 2, 35, 2}, {2, 0, 14, 2}, {2, 1, 24, 1}, {2, 3, 2, 1}};
    /**
     * Gradient palette for hp bars. Besides colouring, the layout math uses hpColors.length as a
     * bar's vertical extent when stacking rows, so changing its length moves the panel rows.
     */
    private static int[] hpColors = new int[]{11938062, 16142400, 11938061, 10357258, 12200206};
    private static int[] mpColors = new int[]{9877, 3577068, 9877, 921198, 9877};
    private static int[] rageColors = new int[]{12033049, 15124280, 12098329, 8942611, 12098329};
    /**
     * Used instead of rageColors once a unit's energy reaches 100, which is the value useRage
     * requires.
     */
    private static int[] rageFullColors = new int[]{16774807, 16710321, 16775064, 15854737, 16775066};
    /**
     * Height of the bottom status panel. It is computed in show and shared by drawing, movement
     * targets and the field clip, which all treat the field as the band between the 58-pixel top
     * bar and this panel.
     */
    private static int panelHeight = 0;
    /**
     * Horizontal anchors for the two sides: heroes stand toward the right edge and enemies toward
     * the left. For example, a 240-pixel screen gives 216 and 24.
     */
    private static int heroColumnX = GameScreen.screenWidth * 9 / 10;
    private static int enemyColumnX = GameScreen.screenWidth / 10;
    private static int centerX = (GameScreen.screenWidth - 8) / 3;
    /**
     * Y of the top battle row. The other two rows are placed at this value plus one and two times
     * rowSpacing.
     */
    private static int rowTopY = 164;
    /**
     * Half of the vertical space between rowTopY and the panel, set in show. For example, a
     * 320-pixel screen with an 80-pixel panel gives (320 - 164 - 80) / 2 = 38, so the rows sit at
     * 164, 202 and 240.
     */
    private static int rowSpacing = 0;
    /**
     * Three {x, y} positions per side, built in show. placeHeroes and placeEnemies index them by
     * array position, so each side can place at most three units.
     */
    private static int[][] heroSlots = null;
    private static int[][] enemySlots = null;
    /**
     * Item ids offered by the GoldShopScreen that opens for commandNames[5] in runCommand.
     */
    private static int[] shopItemIds = new int[]{101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 115};
    /**
     * Width of the hero slot drawn expanded in the panel. Together with two slotWidth columns it
     * fills the inner panel width exactly.
     */
    private int activeSlotWidth = 0;
    private int slotWidth = 0;
    private Image digitsImage = null;
    private int digitWidth = 0;
    /**
     * The map pose of party[0], captured in show before placeHeroes moves the heroes. hide writes
     * this pose back onto every hero, not only the first.
     */
    private int[] savedHeroPos = new int[2];
    private int savedHeroAction = 0;
    private int savedHeroFrame = 0;
    private boolean savedHeroMirrored = false;
    private int savedHeroFacing = 2;
    public Enemy[] enemies = null;
    public Hero[] heroes = null;
    /**
     * Parallel to heroes: nameImages[i] is the name banner drawn for heroes[i].
     */
    private Image[] nameImages = null;
    /**
     * The same units as unitList, sorted by agility in descending order. tick iterates it, so
     * faster units act first in every round.
     */
    private Combatant[] turnOrder = null;
    /**
     * The units drawn and updated each frame, sorted by offsetY so lower units paint over higher
     * ones. useRage swaps in a shorter list during a combo and puts the original back afterwards.
     */
    private Combatant[] unitList = null;
    private Image arrowImage = null;
    private Image dimImage = null;
    private Image fuiImage = null;
    private int bgIndex = 0;
    private int bgMusic = 0;
    private int battleMusic = 0;
    private boolean canFlee = true;
    private boolean canRetry = false;
    private boolean toughEnemies = false;
    private Image bgImage = null;
    private Image fieldImage = null;
    private Image missImage = null;
    private Image strikeImage = null;
    private Image hpIcon = null;
    private Image mpIcon = null;
    private Image rageIcon = null;
    /**
     * While true, drawBattle only clears the screen, so the field, top bar and panel vanish and
     * drawEffects draws the units over a blank background. performAttack sets it for multi-hit
     * attacks and clears it at the end.
     */
    private boolean darkened = false;
    /**
     * While true, drawBattle replaces the background with scrolling lines from lineOffsets. It is
     * set only for the duration of a rage combo.
     */
    private boolean speedLines = false;
    private FrameSet hitEffect = null;
    private FrameSet deadEffect = null;
    /**
     * Set by the commandNames[6] command. checkBattleEnd makes the escape roll on its next call
     * and clears the flag whether or not the escape succeeds.
     */
    private boolean fleeing = false;
    /**
     * Index into heroes of the slot drawn wide in the panel. tick sets it to -1 on enemy turns, so
     * all three slots are drawn compact then.
     */
    private int activeIndex = 0;
    /**
     * Outcome marker: checkBattleEnd sets 1 on victory, defeatScreen sets 2 and a successful
     * escape sets 3. paint adds a dim overlay only in state 1, behind the reward screen.
     */
    public int battleState = 2;
    /**
     * The length of this palette is used throughout as the frame thickness in pixels, for insets,
     * separators and slot widths alike.
     */
    private static int[] borderColors = FramePanel.shadeColors;
    /**
     * Transient sprites such as damage numbers, labels, flashes and spell effects. updateSprites
     * removes each one once isFinished reports true, and flushEffects blocks until the vector is
     * empty.
     */
    public Vector effects = new Vector();
    /**
     * Text drawn centred in the top bar: a unit's name during its turn, a target's name while
     * selecting, or an outcome message.
     */
    private String announce = null;
    private int unusedA = 0;
    private int unusedB = 0;
    /**
     * X positions of the six speed lines drawn during a combo. useRage randomises them, and
     * drawBattle moves them each frame.
     */
    private int[] lineOffsets = new int[6];
    /**
     * Vertical distance between speed lines: the field height divided into seven equal bands by
     * useRage.
     */
    private static int lineSpacing = 0;
    /**
     * Vertical gap between rows in the expanded hero slot, from show. It is one fifth of the panel
     * height left after the frame, three bar rows and the name image.
     */
    private static int rowGap = 0;
    /**
     * Same idea as rowGap but for compact slots, whose bars take hpColors.length pixels each
     * instead of an icon's height.
     */
    private static int slotGap = 0;
    /**
     * Command menu shown on a hero's turn. It is created in show with no hero, and tick rebinds it
     * to whichever hero is acting.
     */
    private IconRing battleMenu = null;
    /**
     * Rectangle for item and skill dialogs: seven eighths of the screen, centred. For example, a
     * 240x320 screen gives 210x280 at (15, 20).
     */
    private static int fieldWidth = GameScreen.screenWidth * 7 / 8;
    private static int fieldHeight = GameScreen.screenHeight * 7 / 8;
    private static int fieldX = (GameScreen.screenWidth - fieldWidth) / 2;
    private static int fieldY = (GameScreen.screenHeight - fieldHeight) / 2;
    private int animTick = 0;
    /**
     * Command labels. runCommand compares its argument against these same seven strings.
     */
    public static final String[] commandNames = new String[]{"\u4f11\u606f", "\u6012\u51fb", "\u795e\u529f", "\u51fb\u6253", "\u7269\u54c1", "\u5546\u5e97", "\u9003\u8dd1"};

    /**
     * Takes the visible party from the stage screen and remembers the current music id, so hide
     * can switch back to it. Nothing is loaded until show.
     */
    public BattleScreen(Enemy[] enemyUnits, int bgIdx, int music, boolean canFlee2, boolean canRetry2, boolean toughEnemies) {
        super(3);
        this.toughEnemies = toughEnemies;
        this.enemies = enemyUnits;
        this.heroes = StageScreen.instance.getVisibleParty();
        this.bgIndex = bgIdx;
        this.bgMusic = GameData.musicId;
        this.battleMusic = music;
        this.canFlee = canFlee2;
        this.canRetry = canRetry2;
        instance = this;
    }

    /**
     * The setup order matters. The map record is saved before the map's images and objects are
     * released, because hide rebuilds the map from that record. The lead hero's pose is captured
     * before placeHeroes moves the party, and positions are set before sortByY orders the draw
     * list.
     */
    public final void show() {
        super.show();
        GameUtils.wipeHorizontal(GameScreen.bufferGraphics, GameScreen.instance);
        TileMap map = StageScreen.instance.map;
        StageScreen.instance.saveMapRecord();
        map.releaseImages();
        map.releaseObjects();
        GameScreen.loadTip();
        GameScreen.drawProgress(10);
        Hero hero = StageScreen.instance.party[0];
        this.savedHeroPos[0] = hero.offsetX;
        this.savedHeroPos[1] = hero.offsetY;
        this.savedHeroFacing = hero.getFacing();
        this.savedHeroAction = hero.actionIndex;
        this.savedHeroFrame = hero.getFrameIndex();
        this.savedHeroMirrored = hero.isMirrored();
        // Falls back to background 0 when the numbered image fails to load, so bgImage is non-null
        // for the layout math below.
        this.bgImage = GameUtils.loadImage(new StringBuffer().append("/bg_").append(this.bgIndex).append(".png").toString());
        if (this.bgImage == null) {
            this.bgImage = GameUtils.loadImage("/bg_0.png");
        }
        ResourcePack battlePack = ResourcePack.open("/battle.pak");
        this.arrowImage = battlePack.getImage("/arrow1.png");
        this.dimImage = battlePack.getImage("/aphla.png");
        this.fuiImage = battlePack.getImage("/fui_ico_2_.png");
        this.fieldImage = battlePack.getImage("/bg_fight2.png");
        this.missImage = battlePack.getImage("/miss.png");
        this.strikeImage = battlePack.getImage("/strike.png");
        this.hpIcon = GameData.hpIcon;
        this.mpIcon = GameData.mpIcon;
        this.rageIcon = GameData.energyIcon;
        this.digitsImage = GameData.digitsImage;
        this.digitWidth = GameData.digitWidth;
        ResourcePack namePack = ResourcePack.open("/i.pak");
        this.nameImages = new Image[this.heroes.length];
        for (int idx = 0; idx < this.nameImages.length; idx++) {
            // One hero name string gets a fixed banner file. Every other hero's banner is chosen
            // by its typeId.
            if (this.heroes[idx].name.equals("\u674e\u56db")) {
                this.nameImages[idx] = namePack.getImage("/name_5n.png");
            } else {
                this.nameImages[idx] = namePack.getImage(new StringBuffer().append("/name_").append(this.heroes[idx].typeId).append("n.png").toString());
            }
        }
        // Slot layout. For example, with a 36-pixel name image (w = 40), a 10-pixel hp icon,
        // 6-pixel digits (max = 64), a border of 3 and a 240-pixel screen: slotWidth = 40 + (240 -
        // 6 - 80 - 64) / 4 = 62 and activeSlotWidth = 234 - 124 = 110. Two compact slots plus the
        // active one then fill the 234-pixel inner width.
        int w = this.nameImages[0].getWidth() + 4;
        int max = Math.max(this.hpIcon.getWidth() + this.digitWidth * 9, this.nameImages[0].getWidth() + 4);
        this.slotWidth = w + (GameScreen.screenWidth - 2 * borderColors.length - w * 2 - max) / 4;
        this.activeSlotWidth = GameScreen.screenWidth - 2 * borderColors.length - (this.slotWidth << 1);
        // The panel takes whatever height is left under the background and top bar, but never less
        // than the frame plus a name image, three icon rows and 5 pixels.
        panelHeight = Math.max(GameScreen.screenHeight - this.bgImage.getHeight() - 58, 8 + this.hpIcon.getHeight() * 3 + this.nameImages[0].getHeight() + 5);
        rowGap = (panelHeight - 8 - Math.max(this.hpIcon.getHeight(), hpColors.length) * 3 - this.nameImages[0].getHeight()) / 5;
        slotGap = (panelHeight - 8 - 3 * hpColors.length - this.nameImages[0].getHeight()) / 5;
        rowSpacing = (GameScreen.screenHeight - rowTopY - panelHeight) / 2;
        // The three slots per side step diagonally: the first is farthest from its screen edge and
        // highest, the last sits on the column anchor and lowest. For example, a 240-pixel screen
        // puts heroes at x 168, 192, 216 and enemies at x 72, 48, 24.
        heroSlots = new int[][]{new int[]{heroColumnX - GameScreen.screenWidth / 5, rowTopY}, new int[]{heroColumnX - GameScreen.screenWidth / 10, rowTopY + rowSpacing}, new int[]{heroColumnX, rowTopY + 2 * rowSpacing}};
        enemySlots = new int[][]{new int[]{enemyColumnX + GameScreen.screenWidth / 5, rowTopY}, new int[]{enemyColumnX + GameScreen.screenWidth / 10, rowTopY + rowSpacing}, new int[]{enemyColumnX, rowTopY + 2 * rowSpacing}};
        FrameSet.load("a_hit");
        this.hitEffect = FrameSet.load("a_hit_1");
        this.deadEffect = FrameSet.load("a_dead");
        this.deadEffect.getSequence(0, false);
        GameScreen.drawProgress(20);
        // Heroes and enemies need their offsets before the draw list is sorted by Y.
        placeHeroes();
        placeEnemies();
        GameScreen.drawProgress(60);
        sortUnits();
        sortByY();
        GameScreen.drawProgress(80);
        GameData.playMusic(this.battleMusic, -1, GameData.volumeIndex);
        GameScreen.drawProgress(100);
        GameScreen.clearTip();
        // The menu starts without a hero. tick calls setHero before each use.
        this.battleMenu = new IconRing(this, null);
        GameUtils.wipeRevealVertical(GameScreen.bufferGraphics, GameScreen.instance, this);
        // Plays the heroes' entry action 14 and blocks until it finishes, so the first tick starts
        // from settled idle poses.
        resetUnits();
    }

    /**
     * Builds unitList as all heroes followed by all enemies, then copies it into turnOrder and
     * bubble-sorts that copy by agility, highest first. The comparison is strict, so equal agility
     * keeps the original order, which puts heroes ahead of enemies of the same speed. Null entries
     * sink to the end. For example, agilities {5, 9, 9} end as {9, 9, 5}, with the first 9 still
     * first.
     */
    private void sortUnits() {
        this.unitList = new Combatant[(this.heroes.length + this.enemies.length)];
        int pos = 0;
        for (int idx = 0; idx < this.heroes.length; idx++) {
            this.unitList[pos] = this.heroes[idx];
            pos++;
        }
        for (int idx2 = 0; idx2 < this.enemies.length; idx2++) {
            this.unitList[pos] = this.enemies[idx2];
            pos++;
        }
        this.turnOrder = new Combatant[this.unitList.length];
        System.arraycopy(this.unitList, 0, this.turnOrder, 0, this.unitList.length);
        Combatant[] us = this.turnOrder;
        // Fastest units act first
        if (us != null && us.length > 1) {
            for (int idx3 = 1; idx3 < us.length; idx3++) {
                for (int idx4 = us.length - 1; idx4 >= idx3; idx4--) {
                    if (us[idx4] != null && (us[idx4 - 1] == null || us[idx4].getAgility() > us[idx4 - 1].getAgility())) {
                        Combatant t = us[idx4 - 1];
                        us[idx4 - 1] = us[idx4];
                        us[idx4] = t;
                    }
                }
            }
        }
    }

    /**
     * waitSprites returns only after every hero's action 14 is done and its queue is empty.
     */
    private void resetUnits() {
        for (int idx = 0; idx < this.heroes.length; idx++) {
            this.heroes[idx].playActionFrom(14, 0);
        }
        waitSprites(this.heroes);
    }

    /**
     * Resets each hero to its battle slot facing the enemies. Statuses left from earlier are
     * cleared before the idle pose is chosen, because getAnimState reads the status.
     */
    private void placeHeroes() {
        for (int idx = 0; idx < this.heroes.length; idx++) {
            Hero hero = this.heroes[idx];
            hero.spritePack = hero.getAnimation();
            hero.offsetX = heroSlots[idx][0];
            hero.offsetY = heroSlots[idx][1];
            hero.mirror = false;
            hero.setFacing(1);
            hero.clearStatus();
            hero.idleAction = getAnimState(hero);
            applyFacing(hero);
        }
    }

    /**
     * Enemies are mirrored and face the heroes. With toughEnemies set, max hp and exp each grow by
     * one fifth with integer division (max hp 123 becomes 147) before reset runs.
     */
    private void placeEnemies() {
        for (int idx = 0; idx < this.enemies.length; idx++) {
            Enemy enemyUnit = this.enemies[idx];
            enemyUnit.mirror = true;
            enemyUnit.loadSprite();
            enemyUnit.setActionRange(0, 0, -1, true);
            enemyUnit.idleAction = 0;
            enemyUnit.offsetX = enemySlots[idx][0];
            enemyUnit.offsetY = enemySlots[idx][1];
            enemyUnit.setFacing(0);
            if (this.toughEnemies) {
                enemyUnit.setMaxHp(enemyUnit.getMaxHp() + enemyUnit.getMaxHp() / 5);
                enemyUnit.setExp(enemyUnit.getExp() + enemyUnit.getExp() / 5);
                enemyUnit.reset();
            }
        }
    }

    /**
     * Undoes show. Each hero drops its battle sprite and reloads its map sprite, then every hero
     * takes the pose saved from party[0]. Any hero left dead is set to 1 hp, so nobody returns to
     * the map dead. The map is restored from the record saved in show before its images and
     * sprites are reloaded, and super.hide runs last.
     */
    public final void hide() {
        GameScreen.loadTip();
        GameScreen.drawProgress(10);
        instance = null;
        this.enemies = null;
        this.bgImage = null;
        this.enemies = null;
        this.deadEffect = null;
        this.hpIcon = null;
        this.mpIcon = null;
        this.rageIcon = null;
        this.nameImages = null;
        this.digitsImage = null;
        this.fuiImage = null;
        this.dimImage = null;
        this.arrowImage = null;
        GameScreen.drawProgress(30);
        for (int idx = 0; idx < this.heroes.length; idx++) {
            this.heroes[idx].release();
        }
        for (int idx2 = 0; idx2 < this.heroes.length; idx2++) {
            Hero hero = this.heroes[idx2];
            hero.loadSprite();
            hero.offsetX = this.savedHeroPos[0];
            hero.offsetY = this.savedHeroPos[1];
            hero.setAction(this.savedHeroAction, this.savedHeroFrame, -1, this.savedHeroMirrored, true);
            hero.setFacing(this.savedHeroFacing);
            if (hero.isDead()) {
                hero.setHp(1);
            }
        }
        GameScreen.drawProgress(50);
        GameScreen.drawProgress(60);
        GameData.playMusic(this.bgMusic, -1, GameData.volumeIndex);
        GameScreen.drawProgress(70);
        TileMap map = StageScreen.instance.map;
        map.restoreState(StageScreen.instance.findRecord(map.mapId));
        GameScreen.drawProgress(80);
        map.loadImages();
        GameScreen.drawProgress(90);
        map.reloadSprites();
        GameScreen.drawProgress(100);
        GameScreen.clearTip();
        super.hide();
    }

    /**
     * Draws the backdrop, top bar and status panel. Units and effects are drawn separately by
     * drawEffects. The panel slots are laid out left to right, and the slot at activeIndex takes
     * activeSlotWidth.
     */
    private void drawBattle(Graphics g) {
        if (this.darkened) {
            GameScreen.clearScreen(g);
            return;
        }
        if (this.speedLines) {
            for (int idx = 0; idx < this.lineOffsets.length; idx++) {
                this.lineOffsets[idx] = (this.lineOffsets[idx] - 15 + GameScreen.screenWidth + 5) % (GameScreen.screenWidth + 5);
            }
            g.setColor(255);
            g.fillRect(0, 58, GameScreen.screenWidth, GameScreen.screenHeight - 58 - panelHeight);
            g.setColor(16777215);
            int lineY = lineSpacing;
            for (int idx2 = 0; idx2 < this.lineOffsets.length; idx2++) {
                g.fillRoundRect(this.lineOffsets[idx2], lineY, 15, 5, 5, 5);
                lineY += lineSpacing;
            }
        } else if (this.bgImage != null) {
            // The background is cropped to the screen width and to the field height between the
            // top bar and the panel.
            GameUtils.drawImageRegion(g, this.bgImage, 0, 0, Math.min(this.bgImage.getWidth(), GameScreen.screenWidth), Math.min(this.bgImage.getHeight(), GameScreen.screenHeight - 58 - panelHeight), 0, 0, 58, 20);
        }
        drawTopBar(g);
        int panelY = GameScreen.screenHeight - panelHeight;
        g.setColor(3418665);
        g.fillRect(borderColors.length, panelY + borderColors.length, GameScreen.screenWidth - 2 * borderColors.length, panelHeight - 2 * borderColors.length);
        int slotX2 = borderColors.length;
        // Always three slots. The draw helpers return early for indexes past the end of heroes,
        // which leaves empty panel space for a smaller party.
        for (int idx3 = 0; idx3 < 3; idx3++) {
            if (idx3 != this.activeIndex) {
                drawCompactUnit(g, idx3, slotX2, panelY);
            } else {
                drawActiveUnit(g, idx3, slotX2, panelY);
            }
            slotX2 += idx3 == this.activeIndex ? this.activeSlotWidth : this.slotWidth;
        }
        // The frame is drawn last, so it covers the slot edges.
        FramePanel.drawFrame(g, borderColors, 0, panelY, GameScreen.screenWidth, panelHeight);
    }

    /**
     * Compact slot: a centred name banner, then hp, mp and energy bars stacked with slotGap
     * between them. The bars are two thirds of the slot width and centred, so a 62-pixel slot
     * gives 41-pixel bars starting 10 pixels in.
     */
    private void drawCompactUnit(Graphics g, int unitIndex, int slotX, int panelY) {
        if (unitIndex < 0 || unitIndex >= this.heroes.length) {
            return;
        }
        Combatant unit = this.heroes[unitIndex];
        Image nameImg = this.nameImages[unitIndex];
        int w = this.slotWidth;
        int y = panelY + borderColors.length + slotGap;
        int f = (w << 1) / 3;
        int slotX2 = slotX + (w - f) / 2;
        g.drawImage(nameImg, slotX + w / 2, y, 17);
        int y2 = y + (nameImg.getHeight() + slotGap);
        GameUtils.drawGradientBar(g, slotX2, y2, f, 0, hpColors, unit.getHpPercent());
        int y3 = y2 + (hpColors.length + slotGap);
        GameUtils.drawGradientBar(g, slotX2, y3, f, 0, mpColors, unit.getMpPercent());
        // Energy is passed straight as the fill value where hp and mp pass percentages, so it is
        // on the same 0 to 100 scale. The brighter palette shows at 100 or more.
        GameUtils.drawGradientBar(g, slotX2, y3 + (hpColors.length + slotGap), f, 0, unit.getEnergy() >= 100 ? rageFullColors : rageColors, unit.getEnergy());
    }

    /**
     * Expanded slot for the acting hero: name banner, then hp and mp rows with icon, bar and
     * current/maximum numbers, then an energy row with icon and bar only. A separator stripe is
     * drawn on each side that has a neighbouring slot, and each stripe narrows the usable width w.
     */
    private void drawActiveUnit(Graphics g, int unitIndex, int slotX, int panelY) {
        if (unitIndex < 0 || unitIndex >= this.heroes.length) {
            return;
        }
        Combatant unit = this.heroes[unitIndex];
        Image nameImg = this.nameImages[unitIndex];
        int w = this.activeSlotWidth;
        int panelY2 = panelY + borderColors.length;
        if (unitIndex > 0) {
            GameUtils.drawVerticalStripes(g, borderColors, slotX, panelY2, panelHeight - (borderColors.length << 1));
            slotX += borderColors.length;
            w -= borderColors.length;
        }
        if (unitIndex < this.heroes.length - 1) {
            GameUtils.drawVerticalStripes(g, borderColors, slotX + w - borderColors.length, panelY2, panelHeight - (borderColors.length << 1));
            w -= borderColors.length;
        }
        // pad splits the width left after the icon and a nine-digit bar into three equal gaps:
        // left margin, icon-to-bar gap and right margin.
        int pad = (w - (this.hpIcon.getWidth() + this.digitWidth * 9)) / 3;
        if (this.fieldImage == null) {
            g.setColor(10721137);
            g.fillRect(slotX, panelY2, w, panelHeight - 2 * borderColors.length);
        } else if (this.fieldImage != null) {
            GameUtils.drawImageTiled(g, this.fieldImage, slotX, panelY2, w, panelHeight - 2 * borderColors.length);
        }
        int textLeft = slotX + pad;
        int rowY = panelY2 + rowGap;
        // Anchor 17 is HCENTER | TOP in MIDP Graphics, so the banner hangs centred from rowY.
        g.drawImage(nameImg, slotX + w / 2, rowY, 17);
        int rowY2 = rowY + (nameImg.getHeight() + rowGap + this.hpIcon.getHeight() / 2);
        // Anchor 6 is VCENTER | LEFT, so rowY2 is the icon's vertical centre. That is why half the
        // icon height was added above.
        g.drawImage(this.hpIcon, textLeft, rowY2, 6);
        int barX = textLeft + (pad + this.hpIcon.getWidth());
        GameUtils.drawGradientBar(g, barX, rowY2 + this.digitsImage.getHeight() / 2 - hpColors.length, this.digitWidth * 9, 0, hpColors, unit.getHpPercent());
        // The current value, separator and maximum are placed around a point four digit widths
        // into the bar, so the numbers overlay the bar.
        int numberX = barX + (this.digitWidth << 2);
        GameUtils.drawNumber(g, this.digitsImage, unit.getHp(), numberX, rowY2, 10);
        GameUtils.drawNumberSeparator(g, this.digitsImage, numberX, rowY2, 6);
        GameUtils.drawNumber(g, this.digitsImage, unit.getMaxHp(), numberX + this.digitWidth, rowY2, 6);
        int rowY3 = rowY2 + (Math.max(this.hpIcon.getHeight(), hpColors.length) + rowGap);
        g.drawImage(this.mpIcon, slotX + pad, rowY3, 6);
        int barX2 = slotX + pad + (pad + this.hpIcon.getWidth());
        GameUtils.drawGradientBar(g, barX2, rowY3 + this.digitsImage.getHeight() / 2 - hpColors.length, this.digitWidth * 9, 0, mpColors, unit.getMpPercent());
        int numberX2 = barX2 + (this.digitWidth << 2);
        GameUtils.drawNumber(g, this.digitsImage, unit.getMp(), numberX2, rowY3, 10);
        GameUtils.drawNumberSeparator(g, this.digitsImage, numberX2, rowY3, 6);
        GameUtils.drawNumber(g, this.digitsImage, unit.getMaxMp(), numberX2 + this.digitWidth, rowY3, 6);
        int rowY4 = rowY3 + (Math.max(this.hpIcon.getHeight(), hpColors.length) + rowGap);
        g.drawImage(this.rageIcon, slotX + pad, rowY4, 6);
        GameUtils.drawGradientBar(g, slotX + pad + (pad + this.hpIcon.getWidth()), rowY4, this.digitWidth * 9, 0, unit.getEnergy() >= 100 ? rageFullColors : rageColors, unit.getEnergy());
    }

    /**
     * Draws the backdrop and panel, then units and effects. In state 1 a dim overlay follows, and
     * the reward loop in checkBattleEnd draws its text over it.
     */
    public final void paint(Graphics g, int clipX, int clipY) {
        drawBattle(g);
        drawEffects(g);
        if (this.battleState == 1) {
            GameUtils.drawImageTiled(g, this.dimImage, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }

    /**
     * Clips drawing to the field between the top bar and the panel, so units and effects never
     * cover either. The caller's clip is saved first and restored at the end. Units draw in
     * unitList order, so lower units overlap higher ones, and transient effects draw after every
     * unit.
     */
    private void drawEffects(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(0, 58, GameScreen.screenWidth, GameScreen.screenHeight - 58 - panelHeight);
        if (this.unitList != null) {
            for (int idx = 0; idx < this.unitList.length; idx++) {
                Combatant unit;
                if ((unit = this.unitList[idx]) != null) {
                    unit.draw(g, unit.offsetX, unit.offsetY);
                    // A living unit's status sprite is drawn near its head, 15 pixels below its
                    // top, centred horizontally.
                    if (!unit.isDead() && unit.effectSprite != null) {
                        unit.effectSprite.drawFrame(g, unit.offsetX, unit.offsetY - unit.height + 15, 17);
                    }
                }
            }
        }
        for (int idx2 = 0; idx2 < this.effects.size(); idx2++) {
            Sprite effect;
            (effect = (Sprite) this.effects.elementAt(idx2)).draw(g, effect.offsetX, effect.offsetY);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Null entries are skipped, so a partly filled array from applyEffects can be passed as it is.
     */
    private void addEffects(Sprite[] sprites) {
        if (sprites == null) {
            return;
        }
        for (int idx = 0; idx < sprites.length; idx++) {
            if (sprites[idx] != null) {
                addEffect(sprites[idx]);
            }
        }
    }

    private void addEffect(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        this.effects.addElement(sprite);
    }

    /**
     * The banner is 58 pixels tall, the same height that every field calculation reserves. The
     * announce text is centred on its middle row, 29.
     */
    private void drawTopBar(Graphics g) {
        g.setColor(2954256);
        g.fillRect(0, 0, GameScreen.screenWidth, 58);
        FramePanel.drawFrame(g, borderColors, 0, 0, GameScreen.screenWidth, 58);
        GameUtils.drawTextOutline(GameScreen.bufferGraphics, 0, 16776960, this.announce, GameScreen.centerX, 29 - GameUtils.fontHeight / 2, 17);
    }

    /**
     * Runs one round. Each unit in turnOrder that is non-null and alive takes a turn, and
     * checkBattleEnd runs after each turn and for each dead or empty slot. It returns true when
     * the battle is over: victory, escape, or defeat without a purchased retry. It returns false
     * after a complete round, so the caller keeps calling it.
     */
    public final boolean tick() {
        for (int idx = 0; idx < this.turnOrder.length; idx++) {
            Combatant unit;
            if ((unit = this.turnOrder[idx]) == null || unit.isDead()) {
                if (checkBattleEnd()) {
                    return true;
                }
            } else {
                showAnnounce(unit.name);
                // Category 3 units are handled as enemies. applyStatus returns true for status
                // kinds 2 and 3, and that skips the rest of the turn. Kind 2 has already made its
                // own attack inside applyStatus.
                if (unit.category == 3) {
                    this.activeIndex = -1;
                    Enemy enemy = (Enemy) unit;
                    boolean skipTurn = applyStatus(enemy);
                    flushEffects();
                    if (!skipTurn) {
                        ItemSlot item;
                        // A summon is used only when this enemy holds one and is the last living
                        // enemy. It spends one charge and revives every dead enemy by resetting it
                        // and starting its action 0.
                        if ((item = enemy.findSummon()) != null && aliveUnits(this.enemies).length == 1) {
                            // Last enemy standing calls its companions back
                            item.count--;
                            showAnnounce("\u53ec\u5524");
                            if (enemy.hasAction(((ItemRecord) item.item).actionIndex)) {
                                enemy.playActionFrom(((ItemRecord) item.item).actionIndex, 0);
                            } else {
                                enemy.playActionFrom(2, 0);
                            }
                            waitSprite(enemy);
                            for (int idx2 = 0; idx2 < this.enemies.length; idx2++) {
                                Enemy summon;
                                if ((summon = this.enemies[idx2]).isDead()) {
                                    summon.reset();
                                    summon.playAction(0);
                                }
                            }
                        } else if ((item = enemy.pickRandomSkill()) == null) {
                            performAttack(enemy, pickRandom(this.heroes, 1)[0]);
                        } else {
                            item.count--;
                            ItemRecord skill = (ItemRecord) item.item;
                            Combatant[] side;
                            // For an enemy, skill side 1 means the heroes. In runCommand side 1
                            // means the enemies, so side 1 always points at the caster's
                            // opponents. Scope 1 picks one random living unit; any other scope
                            // asks for the whole side, and pickRandom caps that at the living
                            // count.
                            if (skill.side == 1) {
                                side = this.heroes;
                            } else {
                                side = this.enemies;
                            }
                            Combatant[] targets = pickRandom(side, skill.scope == 1 ? 1 : side.length);
                            performSkill(enemy, new SkillSlot(skill, 1), targets);
                        }
                    }
                    showAnnounce(null);
                } else {
                    // Finds the acting hero's position so the panel can draw its slot expanded.
                    int heroIndex = -1;
                    if (unit != null) {
                        for (int idx3 = 0; idx3 < this.heroes.length; idx3++) {
                            if (unit == this.heroes[idx3]) {
                                heroIndex = idx3;
                                break;
                            }
                        }
                    }
                    this.activeIndex = heroIndex;
                    Hero hero = (Hero) unit;
                    if (hero != null && !hero.isDead()) {
                        boolean skipTurn = applyStatus(hero);
                        flushEffects();
                        if (!skipTurn) {
                            if (this.battleMenu == null) {
                                this.battleMenu = new IconRing(this, hero);
                            } else {
                                this.battleMenu.setHero(hero);
                            }
                            // For typeId 2 while ServiceScreen.beautyUnlocked is false, the menu
                            // is reset to index 0 before it runs. runCommand refuses every other
                            // command for that hero in that state.
                            if (hero.typeId == 2 && !ServiceScreen.beautyUnlocked) {
                                IconRing.resetIndex(this.battleMenu, 0);
                            }
                            this.battleMenu.run();
                        }
                    }
                }
                // Clears leftover effects before checking the outcome, so numbers and flashes
                // finish playing before any result screen.
                flushEffects();
                if (checkBattleEnd()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plays a full basic attack: hit roll, optional multi-hit, an approach run, damage with an
     * optional guard, a counterattack roll, then the return run. Nothing happens if either side is
     * already dead. It blocks until every animation and effect has finished.
     */
    private void performAttack(Combatant actor, Combatant target) {
        if (actor != null && target != null && !actor.isDead() && !target.isDead()) {
            int ox = actor.offsetX;
            int oy = actor.offsetY;
            Combatant linkedActor = null;
            int linkedOx = 0;
            int linkedOy = 0;
            // A hit needs a roll above dodgeChance: with dodgeChance 20, only rolls of 21 or more
            // hit.
            boolean hit = target != null && GameUtils.randomBelow(100) > target.dodgeChance;
            int hitCount = 1;
            // Crits apply only on a hit. A successful rollCrit adds a second hit, and a further
            // roll of 30 or less adds a third.
            if (hit && actor.rollCrit()) {
                hitCount++;
                if (GameUtils.randomBelow(100) <= 30) {
                    hitCount++;
                }
            }
            if (hitCount > 1) {
                this.darkened = true;
                FrameSet e1;
                if ((e1 = FrameSet.load("a_e1")) != null) {
                    AnimatedSprite flash = new AnimatedSprite(e1);
                    flash.playActionFrom(0, 0);
                    flash.offsetX = actor.offsetX;
                    flash.offsetY = actor.offsetY - actor.height / 2;
                    addEffect(flash);
                    waitSprite(flash);
                }
            }
            // Units on opposite sides face differently, so this is a cross-field attack. Faction 2
            // never moves. Faction 1 runs beside the target, on the side the target faces, with
            // the two sprites' half-widths touching. Any other faction runs to a point a quarter
            // of the screen from centre on its own side, at mid-field height.
            if (actor.getFacing() != target.getFacing() && actor.faction != 2) {
                int dx;
                int dy;
                if (actor.faction == 1) {
                    dx = target.offsetX + (target.getFacing() == 1 ? (-target.getSpriteWidth() - actor.getSpriteWidth()) / 2 : (target.getSpriteWidth() + actor.getSpriteWidth()) / 2);
                    dy = target.offsetY;
                } else {
                    dx = GameScreen.centerX + (actor.getFacing() == 0 ? -GameScreen.centerX / 2 : GameScreen.centerX / 2);
                    dy = 58 + (GameScreen.screenHeight - 58 - panelHeight) / 2 + target.height / 2;
                }
                // The run uses action 5 only when the sprite pack has it. Otherwise the unit
                // slides in its current pose.
                if (actor.spritePack != null && actor.spritePack.getSequence(5, false) != null) {
                    actor.setActionRange(5, 0, -1, actor.getFacing() == 0);
                    refresh();
                }
                moveSprite(actor, dx, dy);
            }
            ActorState[][] arr = new ActorState[1][];
            if (hit) {
                actor.rollCrit();
                arr[0] = actor.calcAttack(target);
                Combatant[] hitTargets;
                // Guarding is considered only between opposing categories and only when the target
                // is below 40% hp. Guards come from the target's own side.
                if (actor.category != target.category && target.getHpPercent() < 40) {
                    Combatant[] shields;
                    if (target.category == 3) {
                        shields = this.enemies;
                    } else {
                        shields = this.heroes;
                    }
                    Combatant[] guards = findGuards(target, arr[0], shields);
                    if (guards != null) {
                        // A healthy teammate steps in and shares the blow
                        linkedActor = guards[GameUtils.randomBelow(guards.length)];
                        linkedOx = linkedActor.offsetX;
                        linkedOy = linkedActor.offsetY;
                        linkedActor.playActionFrom(5, 0);
                        // The guard runs to the target's front edge, plays its guard action 9 and
                        // stays until the hits are over.
                        moveSprite(linkedActor, target.offsetX + (target.getFacing() == 0 ? target.width / 2 : -target.width / 2), target.offsetY);
                        linkedActor.playActionFrom(9, 0);
                        waitSprite(linkedActor);
                        hitTargets = new Combatant[]{target, linkedActor};
                        // Every hp entry (kind 5) is halved in place. The new two-row array holds
                        // that same effect list twice, so the target and the guard each take the
                        // halved amount: a -80 hit becomes -40 on both.
                        for (int idx = 0; idx < arr[0].length; idx++) {
                            if (arr[0][idx] != null && arr[0][idx].kind == 5) {
                                arr[0][idx].param /= 2;
                            }
                        }
                        ActorState[][] tmp = new ActorState[2][];
                        for (int idx2 = 0; idx2 < tmp.length; idx2++) {
                            tmp[idx2] = arr[0];
                        }
                        arr = tmp;
                    } else {
                        hitTargets = new Combatant[]{target};
                    }
                } else {
                    hitTargets = new Combatant[]{target};
                }
                // Each hit uses action 2, 3 or 4 in turn when the sprite has it, and action 2
                // otherwise. Only the last hit passes action = true, so death poses start after
                // the final blow. Multi-hit attacks add the hit decoration to every blow.
                for (int idx3 = 0; idx3 < hitCount; idx3++) {
                    if (actor.hasAction(idx3 + 2)) {
                        actor.setActionRange(idx3 + 2, 0, 0, actor.getFacing() == 0);
                    } else {
                        actor.setActionRange(2, 0, 0, actor.getFacing() == 0);
                    }
                    playAnimation(actor.getAnimator(), hitTargets, arr, idx3 == hitCount - 1, hitCount > 1);
                }
                // The guard plays action 6 and returns to the position it left.
                if (linkedActor != null) {
                    linkedActor.playActionFrom(6, 0);
                    moveSprite(linkedActor, linkedOx, linkedOy);
                }
            } else {
                actor.setActionRange(2, 0, 0, actor.getFacing() == 0);
                if (target.hasAction(10)) {
                    target.playActionFrom(10, 0);
                }
                waitSprite(actor);
                // Label creation sets dy to -2. Setting it to 0 here keeps the miss label in
                // place.
                Badge miss = createImageLabel(this.missImage, target.offsetX, target.offsetY - target.height, 33);
                miss.dy = 0;
                addEffect(miss);
            }
            // A surviving target may strike back with a roll below counterChance. Its calcAttack
            // result overwrites the first effect row, and only that row is used because the
            // counter has the single target actor.
            if (!target.isDead() && GameUtils.randomBelow(100) < target.counterChance) {
                // Counterattack
                Badge strike = createImageLabel(this.strikeImage, target.offsetX, target.offsetY - target.height, 33);
                strike.dy = 0;
                addEffect(strike);
                arr[0] = target.calcAttack(actor);
                target.setActionRange(2, 0, 0, target.getFacing() == 0);
                playAnimation(target.getAnimator(), new Combatant[]{actor}, arr, true, false);
            }
            // A dead actor keeps its death pose, so the return run and idle reset happen only for
            // a living one. For faction 2 the actor never left, so moveSprite returns at once
            // apart from re-sorting the draw order.
            if (!actor.isDead()) {
                if (actor.getFacing() != target.getFacing()) {
                    if (actor.spritePack != null && actor.spritePack.getSequence(6, false) != null) {
                        actor.setActionRange(6, 0, -1, actor.getFacing() == 0);
                        refresh();
                    }
                    moveSprite(actor, ox, oy);
                }
                applyFacing(actor);
                refresh();
            }
            flushEffects();
            this.darkened = false;
        }
    }

    /**
     * Lists teammates that may step in front of a badly hurt target. damage is half the total
     * negative hp change, with each entry halved by integer division, and a guard must have more
     * hp than that amount so the shared hit cannot kill it. For example, one entry of -90 gives
     * -45, so a guard needs more than 45 hp. Each candidate rolls its own blockChance. The result
     * is null when nobody qualifies.
     */
    private static Combatant[] findGuards(Combatant target, ActorState[] effects, Combatant[] shields) {
        if (shields == null || target == null || effects == null) {
            return null;
        }
        int damage = 0;
        for (int idx = 0; idx < effects.length; idx++) {
            ActorState effect;
            if ((effect = effects[idx]) != null && effect.kind == 5 && effect.param < 0) {
                damage += effect.param / 2;
            }
        }
        Vector candidates = new Vector();
        for (int idx2 = 0; idx2 < shields.length; idx2++) {
            Combatant guard;
            // Candidates must be alive, at 60% hp or more, not the target itself, pass the block
            // roll and survive the shared damage.
            if ((guard = shields[idx2]) != null && !guard.isDead() && guard.getHpPercent() >= 60 && guard != target && GameUtils.randomBelow(100) < guard.blockChance
                    && Math.abs(damage) < guard.getHp()) {
                candidates.addElement(guard);
            }
        }
        if (candidates.size() == 0) {
            return null;
        }
        Combatant[] guards = new Combatant[candidates.size()];
        for (int idx3 = 0; idx3 < guards.length; idx3++) {
            guards[idx3] = (Combatant) candidates.elementAt(idx3);
        }
        return guards;
    }

    /**
     * Casts a skill on the chosen targets. The first target decides whether and where the caster
     * moves: moveMode 2 stays put, 1 runs beside the target, and any other mode goes to the
     * caster's mid-field point. Effect lists are computed per target before any animation plays.
     */
    private void performSkill(Combatant actor, SkillSlot slot, Combatant[] targets) {
        if (actor != null && targets != null && !actor.isDead()) {
            int ox = actor.offsetX;
            int oy = actor.offsetY;
            Combatant target = targets[0];
            if (actor.getFacing() != targets[0].getFacing() && slot.skill.moveMode != 2) {
                int dx;
                int dy;
                if (slot.skill.moveMode == 1) {
                    dx = target.offsetX + (target.getFacing() == 1 ? (-target.getSpriteWidth() - actor.getSpriteWidth()) / 2 : (target.getSpriteWidth() + actor.getSpriteWidth()) / 2);
                    dy = target.offsetY;
                } else {
                    dx = GameScreen.centerX + (actor.getFacing() == 0 ? -GameScreen.centerX / 2 : GameScreen.centerX / 2);
                    dy = 58 + (GameScreen.screenHeight - 58 - panelHeight) / 2 + target.height / 2;
                }
                if (actor.spritePack != null && actor.spritePack.getSequence(5, false) != null) {
                    actor.setActionRange(5, 0, -1, actor.getFacing() == 0);
                    refresh();
                }
                moveSprite(actor, dx, dy);
            }
            // A negative actionIndex means the default cast action 8, and a sprite lacking the
            // chosen action falls back to 2.
            int actionIndex2 = slot.skill.actionIndex < 0 ? 8 : slot.skill.actionIndex;
            if (actor.hasAction(actionIndex2)) {
                actor.playActionFrom(actionIndex2, 0);
            } else {
                actor.playActionFrom(2, 0);
            }
            FrameSet frameSet = FrameSet.load(new StringBuffer().append("a_m").append(slot.skill.effectAnimation).toString());
            ActorState[][] arr = new ActorState[targets.length][];
            for (int idx = 0; idx < targets.length; idx++) {
                arr[idx] = slot.createActions(actor, targets[idx]);
            }
            AnimatedSprite animated = null;
            // Without an effect animation the caster's own animation drives the key frames.
            // Otherwise the caster finishes casting first, then one effect sprite is spawned on
            // each target, mirrored for targets facing 1. The last sprite created drives the
            // damage timing for all targets.
            if (frameSet == null) {
                animated = actor;
            } else {
                waitSprite(actor);
                for (int idx2 = 0; idx2 < targets.length; idx2++) {
                    Sprite target2 = targets[idx2];
                    if (frameSet != null && target2 != null) {
                        animated = new AnimatedSprite(frameSet);
                        animated.mirror = target2.getFacing() == 1;
                        animated.playActionFrom(0, 0);
                        animated.offsetX = target2.offsetX;
                        animated.offsetY = target2.offsetY;
                    } else {
                        animated = null;
                    }
                    addEffect(animated);
                }
            }
            playAnimation(animated.getAnimator(), targets, arr, true, false);
            if (!actor.isDead()) {
                if (actor.getFacing() != target.getFacing()) {
                    if (actor.spritePack != null && actor.spritePack.getSequence(6, false) != null) {
                        actor.setActionRange(6, 0, -1, actor.getFacing() == 0);
                        refresh();
                    }
                    moveSprite(actor, ox, oy);
                }
                applyFacing(actor);
                refresh();
            }
            flushEffects();
        }
    }

    /**
     * Returns a living unit to its idle pose from getAnimState, mirrored when it faces 0. Dead
     * units are left in whatever death pose they have.
     */
    private static void applyFacing(Combatant unit) {
        if (unit != null && !unit.isDead()) {
            unit.setActionRange(getAnimState(unit), 0, -1, unit.getFacing() == 0);
        }
    }

    /**
     * Chooses the idle action for category 2 units from their state. Dead gives 16 when available,
     * or -1 otherwise. With no status, hp under 20% gives 12 when the sprite has it, or 0
     * otherwise. Status kinds 0, 3 and 2 give 12, 13 and 11. Every other case, and every other
     * category, gives 0.
     */
    public static int getAnimState(Combatant unit) {
        if (unit != null && unit.category == 2) {
            if (unit.isDead()) {
                if (unit.hasAction(16)) {
                    return 16;
                }
                return -1;
            }
            if (unit.status == null) {
                if (unit.getHpPercent() < 20 && unit.hasAction(12)) {
                    return 12;
                }
                return 0;
            }
            if (unit.status.kind == 0) {
                return 12;
            }
            if (unit.status.kind == 3) {
                return 13;
            }
            if (unit.status.kind == 2) {
                return 11;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Runs a unit's status at the start of its turn and returns whether the turn is lost. That is
     * true for kinds 2 and 3, decided before the turn counter moves, so even the turn on which the
     * status expires is lost. The status lasts param turns: with param 3 it acts on turns 1 to 3,
     * and the fourth call clears it.
     */
    private boolean applyStatus(Combatant unit) {
        if (unit.status == null) {
            return false;
        }
        ActorState status = unit.status;
        boolean rtn = status.kind == 2 || status.kind == 3;
        Badge sprite;
        if (unit != null) {
            status.turns++;
            if (status.turns > status.param) {
                unit.clearStatus();
                unit.idleAction = getAnimState(unit);
                sprite = null;
            } else {
                switch (status.kind) {
                    case 1:
                        // Kind 1 takes one fifth of current hp, at least 1, and only while hp is
                        // above 1. The loss is therefore at most hp - 1: 50 hp loses 10, and 2 hp
                        // loses 1.
                        if (unit.getHp() > 1) {
                            int damage = Math.max(1, unit.getHp() / 5);
                            unit.addHp(-damage);
                            unit.idleAction = getAnimState(unit);
                            sprite = createNumberLabel(-damage, GameData.bigDigitsImage, unit.offsetX, unit.offsetY);
                            break;
                        }
                        sprite = null;
                        break;
                    case 2: {
                        // Confused: attack a random living unit from either side
                        Vector availables = new Vector();
                        Combatant[] stats;
                        if ((stats = aliveUnits(this.enemies)) != null) {
                            for (int idx = 0; idx < stats.length; idx++) {
                                if (stats[idx] != unit) {
                                    availables.addElement(stats[idx]);
                                }
                            }
                        }
                        Combatant[] heroes2;
                        if ((heroes2 = aliveUnits(this.heroes)) != null) {
                            for (int idx2 = 0; idx2 < heroes2.length; idx2++) {
                                if (heroes2[idx2] != unit) {
                                    availables.addElement(heroes2[idx2]);
                                }
                            }
                        }
                        if (availables.size() != 0) {
                            Combatant[] availableArray = new Combatant[availables.size()];
                            for (int idx3 = 0; idx3 < availableArray.length; idx3++) {
                                availableArray[idx3] = (Combatant) availables.elementAt(idx3);
                            }
                            Vector alive;
                            performAttack(unit,
                                    (alive = aliveVector(availableArray)) != null && alive.size() != 0
                                    ? (Combatant) alive.elementAt(GameUtils.randomBelow(alive.size())) : null);
                        }
                        unit.idleAction = getAnimState(unit);
                        sprite = null;
                        break;
                    }
                    default:
                        sprite = null;
                        break;
                }
            }
        } else {
            sprite = null;
        }
        // addEffect ignores null, so the branches that create no label are safe to pass through
        // here.
        addEffect(sprite);
        applyFacing(unit);
        return rtn;
    }

    /**
     * Returns immediately when no effects are queued. Otherwise it updates and repaints frame by
     * frame until every queued effect has finished. Each frame sleeps for what is left of 50 ms,
     * and at least 5: a 30 ms frame sleeps 20, a 60 ms frame sleeps 5.
     */
    private void flushEffects() {
        if (this.effects.isEmpty()) {
            return;
        }
        while (true) {
            long begin = System.currentTimeMillis();
            updateSprites();
            refresh();
            if (this.effects.isEmpty()) {
                return;
            }
            GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - begin)));
        }
    }

    /**
     * Returns the non-null, living units in their original order. It returns null rather than an
     * empty array when none are alive, so callers test for null.
     */
    private static Combatant[] aliveUnits(Combatant[] units) {
        if (units == null) {
            return null;
        }
        int cnt = 0;
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null && !units[idx].isDead()) {
                cnt++;
            }
        }
        if (cnt == 0) {
            return null;
        }
        Combatant[] rtn = new Combatant[cnt];
        int cnt2 = 0;
        for (int idx2 = 0; idx2 < units.length; idx2++) {
            if (units[idx2] != null && !units[idx2].isDead()) {
                rtn[cnt2] = units[idx2];
                cnt2++;
            }
        }
        return rtn;
    }

    /**
     * The two-hero combo attack. It needs at least two living heroes and the actor's energy at
     * exactly 100. The partner is picked from the other heroes and the combo row from comboTable,
     * then the targets. Energy is spent only after targets are chosen, so cancelling any step
     * keeps it. The function returns true when the turn is used.
     */
    private boolean useRage(Hero hero) {
        Combatant[] heroes2;
        if ((heroes2 = aliveUnits(this.heroes)) != null && heroes2.length > 1) {
            if (hero.getEnergy() != 100) {
                new MessageBox("\u6012\u6c14\u672a\u6ee1!").run();
                return false;
            }
            // Collects the heroes other than the actor. pickTarget then narrows the list to living
            // ones and lets the player choose a partner.
            Hero[] heroes3 = new Hero[this.heroes.length - 1];
            int cnt = 0;
            for (int idx = 0; idx < this.heroes.length; idx++) {
                if (this.heroes[idx] != null && this.heroes[idx] != hero) {
                    heroes3[cnt] = this.heroes[idx];
                    cnt++;
                }
            }
            Combatant buddy;
            if ((buddy = pickTarget(heroes3, false)) == null) {
                showAnnounce(null);
                return false;
            }
            short t1 = hero.typeId;
            short t2 = buddy.typeId;
            int[] row = null;
            for (int i = 0; i < comboTable.length; i++) {
                if (comboTable[i][0] == t1 && comboTable[i][1] == t2) {
                    row = comboTable[i];
                    break;
                }
            }
            if (row == null) {
                return false;
            }
            Combatant[] targets;
            if (row[3] == 2) {
                targets = aliveUnits(this.enemies);
            } else {
                Combatant chosen;
                if ((chosen = pickTarget(this.enemies, false)) == null) {
                    return false;
                }
                targets = new Combatant[]{chosen};
            }
            hero.resetEnergy(0);
            buddy.resetEnergy(0);
            int skillActionId = row[2];
            boolean hitsAll = row[3] == 2;
            if (targets != null) {
                Combatant[] battleUnits = this.unitList;
                // For the combo's duration only the two heroes and the targets are drawn and
                // updated. The saved list is restored at the end.
                this.unitList = new Combatant[2 + targets.length];
                this.unitList[0] = hero;
                this.unitList[1] = buddy;
                System.arraycopy(targets, 0, this.unitList, 2, targets.length);
                // Leaves target set to the last entry of targets. That unit sets the run point and
                // the effect height below.
                Combatant target = null;
                for (int idx2 = 0; idx2 < targets.length; idx2++) {
                    target = targets[idx2];
                }
                // Each attacker's attack minus the defence is scaled by a roll of 96 to 100
                // percent. For an all-enemy combo the sum is quartered; for a single target it is
                // multiplied by three quarters. For example, attacks 120 and 100 against defence
                // 40 at full rolls give parts 80 and 60: 105 damage to one target, or 35 to each
                // target. The result is at least 1 and stored negative as an hp entry.
                int totalAtk = hero.getAttack();
                int totalAtk2 = buddy.getAttack();
                ActorState[][] arr = new ActorState[targets.length][];
                for (int idx3 = 0; idx3 < targets.length; idx3++) {
                    Combatant victim;
                    if ((victim = targets[idx3]) != null) {
                        int defense = victim.getDefense();
                        int part1 = (totalAtk - defense) * (100 - GameUtils.randomBelow(5)) / 100;
                        int part2 = (totalAtk2 - defense) * (100 - GameUtils.randomBelow(5)) / 100;
                        int damage;
                        if (hitsAll) {
                            damage = (part1 + part2) / 4;
                        } else {
                            damage = (part1 + part2) * 3 / 4;
                        }
                        arr[idx3] = new ActorState[]{new ActorState((byte) 5, -Math.max(1, damage))};
                    }
                }
                int oa = buddy.actionIndex;
                for (int idx4 = 0; idx4 < this.lineOffsets.length; idx4++) {
                    this.lineOffsets[idx4] = GameUtils.randomBelow(GameScreen.screenWidth);
                }
                lineSpacing = (GameScreen.screenHeight - 58 - panelHeight) / (this.lineOffsets.length + 1);
                this.speedLines = true;
                int ox = hero.offsetX;
                int oy = hero.offsetY;
                int x;
                int y;
                if (targets.length > 1) {
                    x = GameScreen.centerX;
                    y = 58 + (GameScreen.screenHeight - 58 - panelHeight) / 2 + target.height / 2;
                } else {
                    x = target.offsetX + (target.getFacing() == 1 ? (-target.getSpriteWidth() - hero.getSpriteWidth()) / 2 : (target.getSpriteWidth() + hero.getSpriteWidth()) / 2);
                    y = target.offsetY;
                }
                if (hero.spritePack != null && hero.spritePack.getSequence(5, false) != null) {
                    hero.setActionRange(5, 0, -1, hero.getFacing() == 0);
                    refresh();
                }
                moveSprite(hero, x, y);
                hero.playActionFrom(2, 0);
                // The three strikes and the final effect all receive the same effect arrays. Only
                // the final playback passes action = true, so death poses wait until the combo
                // ends.
                playAnimation(hero.getAnimator(), targets, arr, false, false);
                hero.playActionFrom(3, 0);
                playAnimation(hero.getAnimator(), targets, arr, false, false);
                hero.playActionFrom(4, 0);
                playAnimation(hero.getAnimator(), targets, arr, false, false);
                hero.idleAction = 15;
                hero.playActionFrom(15, 0);
                waitSprite(hero);
                buddy.playActionFrom(8, 0);
                waitSprite(buddy);
                // The partner plays its action 8 and then goes back to the action it had before
                // the combo.
                buddy.playAction(oa);
                AnimatedSprite display = new AnimatedSprite(FrameSet.load(new StringBuffer().append("a_m").append(skillActionId).toString()));
                display.playActionFrom(0, 0);
                addEffect(display);
                // An all-enemy combo centres its effect a quarter of the screen from centre on the
                // hero's side at mid-field height. A single-target combo centres it on the target.
                if (targets.length > 1) {
                    display.offsetX = GameScreen.centerX + (hero.getFacing() == 0 ? 1 : -1) * GameScreen.centerX / 2;
                    display.offsetY = 58 + (GameScreen.screenHeight - 58 - panelHeight) / 2 + target.height / 2;
                } else {
                    display.offsetX = target.offsetX;
                    display.offsetY = target.offsetY;
                }
                playAnimation(display.getAnimator(), targets, arr, true, false);
                if (hero.spritePack != null && hero.spritePack.getSequence(6, false) != null) {
                    hero.setActionRange(6, 0, -1, hero.getFacing() == 0);
                    refresh();
                }
                moveSprite(hero, ox, oy);
                applyFacing(hero);
                hero.idleAction = getAnimState(hero);
                this.speedLines = false;
                this.unitList = battleUnits;
            }
            return true;
        }
        new MessageBox("\u961f\u4f0d\u4e2d\u81f3\u5c112\u4eba\u624d\u53ef\u4f7f\u7528!").run();
        return false;
    }

    /**
     * Steps an animation to completion, repainting and pacing frames at 50 ms. On the first tick
     * of each key frame it applies effects[i] to targets[i], so effects must have an entry for
     * every target. If there is no animation, or it has no key frames, the effects are applied
     * once afterwards, so the damage always lands.
     */
    private void playAnimation(Animation animation, Combatant[] targets, ActorState[][] effects, boolean action, boolean powerful) {
        if (targets != null && effects != null) {
            while (animation != null && !animation.isDone()) {
                long begin = System.currentTimeMillis();
                if (animation.isKeyFrame() && animation.getFrameTick() == 0) {
                    for (int idx = 0; idx < targets.length; idx++) {
                        applyEffects(targets[idx], effects[idx], animation.getKeyFrameCount(), action, powerful);
                    }
                }
                updateSprites();
                paintAt(GameScreen.bufferGraphics);
                GameScreen.instance.tickFps();
                GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - begin)));
            }
            if (animation == null || animation.getKeyFrameCount() == 0) {
                for (int idx2 = 0; idx2 < targets.length; idx2++) {
                    applyEffects(targets[idx2], effects[idx2], 1, action, powerful);
                }
            }
        }
    }

    /**
     * Applies one effect list to one target and picks its reaction. If any entry is harmful, a
     * flash is queued near mid-body with a small random offset. powerful adds the hit decoration.
     * Death is handled only when action is true: action 16 becomes the target's lasting pose when
     * present; otherwise the sprite is hidden and the death effect queued. A hurt survivor plays
     * action 1 and has its idle pose re-derived; an unhurt target returns to idle.
     */
    private void applyEffects(Combatant target, ActorState[] effects, int keyframe, boolean action, boolean powerful) {
        if (target != null && effects != null) {
            boolean hurt = false;
            for (int idx = 0; idx < effects.length; idx++) {
                if (effects[idx].isHarmful()) {
                    hurt = true;
                    break;
                }
            }
            addEffects(target.applyEffects(effects, keyframe));
            if (hurt) {
                showHitFlash(target.offsetY - target.height / 2 + GameUtils.randomModulo(7));
            }
            if (powerful && this.hitEffect != null) {
                AnimatedSprite decorate = new AnimatedSprite(this.hitEffect);
                decorate.playActionFrom(0, 0);
                decorate.offsetX = target.offsetX;
                decorate.offsetY = target.offsetY;
                addEffect(decorate);
            }
            if (target.isDead() && action) {
                if (target.hasAction(16)) {
                    target.idleAction = 16;
                    target.playActionFrom(16, 0);
                    return;
                }
                target.playAction(-1);
                AnimatedSprite hitDead = new AnimatedSprite(this.deadEffect);
                hitDead.playActionFrom(0, 0);
                hitDead.offsetX = target.offsetX;
                hitDead.offsetY = target.offsetY;
                addEffect(hitDead);
                return;
            }
            if (hurt) {
                target.setAction(1, 0, 0, target.mirror, true);
                target.idleAction = getAnimState(target);
                return;
            }
            applyFacing(target);
        }
    }

    /**
     * Runs single-target selection on the living units of the array and returns the chosen one, or
     * null when nothing is selectable or the choice is cancelled.
     */
    private Combatant pickTarget(Combatant[] units, boolean dead) {
        Combatant[] targets;
        if ((targets = selectTargets(units, false, 1, null)) != null && targets.length > 0) {
            return targets[0];
        }
        return null;
    }

    /**
     * Interactive target choice, redrawn about every 50 ms until the player confirms or cancels.
     * Unless all is set, only living units can be chosen. targetCount is 1 for single targets or
     * the side's length for whole-side effects. Key -7 cancels with null, 50 moves to the previous
     * selectable unit, 56 moves to the next, and 53 returns the current selection.
     */
    private Combatant[] selectTargets(Combatant[] units, boolean all, int targetCount, Item skill) {
        if (units == null) {
            return null;
        }
        if (!all) {
            units = aliveUnits(units);
        }
        if (units == null) {
            return units;
        }
        int cursor;
        if ((cursor = nextAliveIndex(units, -1, all)) == -1) {
            return null;
        }
        Combatant[] targets = pickTargetsAt(units, cursor, targetCount, all);
        while (true) {
            long begin = System.currentTimeMillis();
            switch (GameScreen.consumeKey()) {
                case -7:
                    return null;
                case 50: {
                    // Step back to the previous selectable unit
                    int prev = (cursor - 1 + units.length) % units.length;
                    int found = cursor;
                    for (int i = 0; i < units.length; i++) {
                        Combatant targetAt;
                        if ((targetAt = units[prev]) != null && (all || !targetAt.isDead())) {
                            found = prev;
                            break;
                        }
                        prev = (prev - 1 + units.length) % units.length;
                    }
                    cursor = found;
                    targets = pickTargetsAt(units, cursor, targetCount, all);
                    break;
                }
                case 53:
                    return targets;
                case 56:
                    cursor = nextAliveIndex(units, cursor, all);
                    targets = pickTargetsAt(units, cursor, targetCount, all);
                    break;
                default:
                    break;
            }
            updateSprites();
            paintAt(GameScreen.bufferGraphics);
            if (targets != null) {
                for (int idx = 0; idx < targets.length; idx++) {
                    if (targets[idx] != null) {
                        drawTargetCursor(GameScreen.bufferGraphics, targets[idx]);
                    }
                }
                // Only a single selection puts the target's name in the top bar.
                if (targets.length == 1 && targets[0] != null) {
                    showAnnounce(targets[0].name);
                }
            }
            GameScreen.instance.tickFps();
            GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - begin)));
        }
    }

    /**
     * Draws the selection arrow beside the unit, on its right edge when facing 0 and its left edge
     * when facing 1. Enemies also get a 40-pixel hp gauge with a 1-pixel inset: 50% hp fills 40 *
     * 50 / 100 - 2 = 18 pixels. At 0% the width is -2, and MIDP fillRect draws nothing for a width
     * of zero or less.
     */
    private void drawTargetCursor(Graphics g, Combatant unit) {
        if (this.arrowImage != null && unit != null) {
            this.animTick = (this.animTick + 1) % 20;
            int y = unit.offsetY - unit.height / 2;
            switch (unit.getFacing()) {
                case 0:
                    g.drawImage(this.arrowImage, unit.offsetX + unit.width / 2, y, 6);
                    break;
                case 1:
                    GameUtils.drawImageAligned(g, this.arrowImage, 2, unit.offsetX - unit.width / 2, y, 10);
                    break;
                default:
                    break;
            }
            if (unit.category == 3) {
                // Small hp gauge above enemies
                int gaugeX = unit.offsetX - 20;
                int gaugeY = unit.offsetY - 7;
                g.setColor(13245467);
                g.fillRect(gaugeX + 1, gaugeY + 1, 40 * unit.getHpPercent() / 100 - 2, 5);
                g.setColor(0);
                g.drawRect(gaugeX, gaugeY, 39, 6);
            }
        }
    }

    /**
     * Collects up to targetCount units, starting at startIndex and wrapping around, skipping dead
     * ones unless all is set. For example, three units starting at 2 with count 3 give indexes 2,
     * 0 and 1. Entries are dereferenced, so the array must have no nulls. The result is null when
     * nothing is collected.
     */
    private static Combatant[] pickTargetsAt(Combatant[] units, int startIndex, int targetCount, boolean all) {
        if (units != null && targetCount > 0) {
            Vector targets = new Vector();
            int cnt = 0;
            int index = startIndex;
            int i = 0;
            while (i < units.length) {
                Combatant unit;
                if (!(unit = units[index]).isDead() || all) {
                    targets.addElement(unit);
                    if (++cnt == targetCount) {
                        break;
                    }
                }
                i++;
                index = (index + 1) % units.length;
            }
            if (targets.size() == 0) {
                return null;
            }
            Combatant[] ptrs = new Combatant[targets.size()];
            targets.copyInto(ptrs);
            return ptrs;
        }
        return null;
    }

    /**
     * Picks distinct random living units without repeats by removing each pick from the pool. When
     * the count reaches or exceeds the living count, every living unit is returned in
     * aliveVector's reversed order. The result is null when nobody is alive.
     */
    private static Combatant[] pickRandom(Combatant[] units, int targetCount) {
        Vector unitVector;
        if ((unitVector = aliveVector(units)) == null || unitVector.size() == 0) {
            return null;
        }
        if (targetCount >= unitVector.size()) {
            Combatant[] rtn = new Combatant[unitVector.size()];
            for (int idx = 0; idx < rtn.length; idx++) {
                rtn[idx] = (Combatant) unitVector.elementAt(idx);
            }
            return rtn;
        }
        Combatant[] targets = new Combatant[targetCount];
        for (int idx2 = 0; idx2 < targets.length; idx2++) {
            int index = GameUtils.randomBelow(unitVector.size());
            targets[idx2] = (Combatant) unitVector.elementAt(index);
            unitVector.removeElementAt(index);
        }
        return targets;
    }

    private static Vector aliveVector(Combatant[] units) {
        if (units != null && units.length != 0) {
            Vector v = new Vector();
            // Walks from the end, so the vector holds the living units in reverse array order.
            for (int idx = units.length - 1; idx >= 0; idx--) {
                if (units[idx] != null && !units[idx].isDead()) {
                    v.addElement(units[idx]);
                }
            }
            return v;
        }
        return null;
    }

    /**
     * Returns the first index after index, wrapping around, whose unit is non-null and alive, or
     * any non-null unit when dead is true. Passing -1 starts the search at 0. When nothing
     * qualifies it returns (index + 1) % length, not -1.
     */
    private static int nextAliveIndex(Combatant[] t, int index, boolean dead) {
        if (t == null) {
            return -1;
        }
        int index2 = (index + 1) % t.length;
        for (int idx = 0; idx < t.length; idx++) {
            Combatant unit;
            if ((unit = t[index2]) != null && (dead || !unit.isDead())) {
                return index2;
            }
            index2 = (index2 + 1) % t.length;
        }
        return index2;
    }

    /**
     * Decides whether the battle ends after a turn. If all enemies are down, it runs the blocking
     * reward screen and returns true. If all heroes are down, defeatScreen decides. If a flee was
     * requested, the escape roll decides. Otherwise the battle goes on.
     */
    private boolean checkBattleEnd() {
        if (isAllDefeated(this.enemies)) {
            this.battleState = 1;
            int a = Combatant.averageLevel(this.heroes);
            int b = Combatant.averageLevel(this.enemies);
            int upExp;
            // Experience is the sum of enemy exp, less 20% for each level the party's average
            // exceeds the enemies', and zero beyond 5 levels. A title adds its percentage,
            // doubleExp doubles the total, and it never goes below 0. For example, 200 exp with
            // averages 13 against 10 gives 200 - 3 * 200 / 5 = 80; a 10% title makes 88, and
            // doubling makes 176.
            if (a > b + 5) {
                upExp = 0;
            } else {
                int upExp2 = 0;
                for (int idx = 0; idx < this.enemies.length; idx++) {
                    Combatant enemyUnit;
                    if ((enemyUnit = this.enemies[idx]) != null) {
                        upExp2 += enemyUnit.getExp();
                    }
                }
                if (a > b) {
                    upExp2 -= (a - b) * upExp2 / 5;
                }
                if (StageScreen.instance.currentTitle != null) {
                    upExp2 += upExp2 * StageScreen.instance.currentTitle.expBonus / 100;
                }
                if (ServiceScreen.doubleExp) {
                    upExp2 <<= 1;
                }
                upExp = Math.max(0, upExp2);
            }
            int exp = upExp;
            int upExp4 = upExp;
            int moneySum = 0;
            for (int idx2 = 0; idx2 < this.enemies.length; idx2++) {
                Enemy enemyUnit;
                if ((enemyUnit = this.enemies[idx2]) != null) {
                    moneySum += enemyUnit.gold;
                }
            }
            int a2 = Combatant.averageLevel(this.enemies);
            int b2;
            // Gold takes the same 20% per level reduction but has no cutoff and is clamped at 0:
            // six levels over turns 200 into -40, paid as 0.
            if ((b2 = Combatant.averageLevel(this.heroes)) > a2) {
                moneySum -= (b2 - a2) * moneySum / 5;
            }
            int money = Math.max(0, moneySum);
            StageScreen.instance.addGold(money);
            // Exp is handed out in chunks of one twentieth, at least 1, so the counting takes
            // about twenty frames. For example, 88 exp pays 4 per frame over 22 frames.
            int exp2 = Math.max(1, exp / 20);
            // u is the tallest hero sprite, at least 40 pixels. pw spreads the leftover height
            // into the gaps around the text lines and hero rows.
            int u = 40;
            for (int y = 0; y < this.heroes.length; y++) {
                this.heroes[y].playActionFrom(15, 0);
                this.heroes[y].idleAction = 15;
                u = Math.max(u, this.heroes[y].getSpriteHeight());
            }
            int[] nw = new int[this.heroes.length];
            for (int idx3 = 0; idx3 < nw.length; idx3++) {
                nw[idx3] = GameUtils.defaultFont.stringWidth(this.heroes[idx3].name);
            }
            Graphics g = GameScreen.bufferGraphics;
            int bw = GameScreen.screenWidth / 4;
            int pw = (GameScreen.screenHeight - (GameUtils.fontHeight + 2) * 3 - 80 - u) / 5;
            BattleBonus record = StageScreen.instance.currentTitle;
            // The hp recovery goes to the hero with the lowest current hp, the earliest in the
            // array on ties. The mp recovery goes to the hero chosen by the stage screen.
            Combatant hpGainer = this.heroes[0];
            for (int idx = 1; idx < this.heroes.length; idx++) {
                if (hpGainer.getHp() > this.heroes[idx].getHp()) {
                    hpGainer = this.heroes[idx];
                }
            }
            Combatant mpGainer = StageScreen.instance.getLowestMpHero();
            int hpGain = record == null ? 0 : record.hpRecovery;
            int mpGain = record == null ? 0 : record.mpRecovery;
            long startTime = System.currentTimeMillis();
            GameScreen.clearKeys();
            while (true) {
                long currentTimeMillis = System.currentTimeMillis();
                int key = GameScreen.consumeKey();
                if (upExp4 <= 0) {
                    boolean allDone = true;
                    for (int idx4 = 0; idx4 < this.heroes.length; idx4++) {
                        if (!this.heroes[idx4].isActionDone()) {
                            allDone = false;
                            break;
                        }
                    }
                    // The screen can close only after all exp has been paid out. Then key 53
                    // closes it once every hero's victory action has finished, and a 5-second
                    // timeout from the loop's start closes it regardless.
                    if (allDone && key == 53 || System.currentTimeMillis() - startTime > 5000L) {
                        hpGainer.addHp(hpGain);
                        mpGainer.addMp(mpGain);
                        Item[] drops;
                        if ((drops = collectDrops()) != null) {
                            for (int idx5 = 0; idx5 < drops.length; idx5++) {
                                Item drop;
                                if ((drop = drops[idx5]) != null) {
                                    StageScreen.instance.addItem(drop, 1);
                                    new MessageBox(new StringBuffer().append("\u5f97\u5230:").append(drop.name).toString()).run();
                                }
                            }
                        }
                        // After the rewards, a party that holds hero 2 while
                        // ServiceScreen.beautyUnlocked is false triggers ServiceScreen.buyItem(7).
                        if (!ServiceScreen.beautyUnlocked && StageScreen.instance.getPartyById(2) != null) {
                            ServiceScreen.buyItem(7);
                        }
                        return true;
                    }
                }
                // Hand out experience a little every frame
                int add = upExp4 > exp2 ? exp2 : upExp4;
                upExp4 -= add;
                // Every living hero below level 30 receives the full chunk, so the exp is not
                // split between them.
                for (int idx6 = 0; idx6 < this.heroes.length; idx6++) {
                    if (!this.heroes[idx6].isDead() && this.heroes[idx6].getLevel() < 30) {
                        this.heroes[idx6].addExp(add);
                    }
                }
                GameUtils.drawImageTiled(g, this.dimImage, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                int topY = pw;
                GameUtils.drawTextOutline(g, 0, 16777215, new StringBuffer().append("\u91d1\u94b1:").append(StageScreen.instance.gold).toString(), GameScreen.screenWidth / 3, topY, 17);
                GameUtils.drawTextOutline(g, 0, 16776960, new StringBuffer().append("+").append(money).toString(), (GameScreen.screenWidth << 1) / 3, topY, 17);
                int topY2 = topY + (GameUtils.fontHeight + 2);
                GameUtils.drawTextOutline(g, 0, 16777215, "\u7ecf\u9a8c:", GameScreen.screenWidth / 3, topY2, 17);
                GameUtils.drawTextOutline(g, 0, 16776960, new StringBuffer().append("+").append(exp).toString(), (GameScreen.screenWidth << 1) / 3, topY2, 17);
                int topY3 = topY2 + (GameUtils.fontHeight + 2);
                if (record != null) {
                    GameUtils.drawTextOutline(g, 0, 16777215, new StringBuffer().append("\u79f0\u53f7\u52a0\u6210:\u7ecf\u9a8c+").append(record.expBonus).append("%").toString(), GameScreen.screenWidth / 2, topY3, 17);
                }
                int topY4 = topY3 + (GameUtils.fontHeight + 2);
                int y3 = topY4 + (u + pw);
                for (int idx7 = 0; idx7 < this.heroes.length; idx7++) {
                    Hero hero;
                    if ((hero = this.heroes[idx7]) != null) {
                        hero.update();
                        hero.draw(g, (GameScreen.screenWidth << 1) / 3, y3);
                        // A hero who gets both recoveries shows the hp icon and amount
                        // right-aligned and the mp icon and amount left-aligned on the same line.
                        // A hero who gets only one shows its icon right-aligned with the amount
                        // beside it.
                        if (hero == hpGainer && hpGainer == mpGainer) {
                            g.drawImage(this.hpIcon, GameScreen.screenWidth / 3 - new StringBuffer().append("+").append(hpGain).toString().length() * GameData.digitWidth, y3 - 20 - GameData.levelIcon.getHeight(), 40);
                            GameUtils.drawSignedNumber(g, GameData.digitsImage, hpGain, GameScreen.screenWidth / 3, y3 - 20 - GameData.levelIcon.getHeight(), 40, true);
                            g.drawImage(this.mpIcon, GameScreen.screenWidth / 3, y3 - 20 - GameData.levelIcon.getHeight(), 36);
                            GameUtils.drawSignedNumber(g, GameData.digitsImage, mpGain, GameScreen.screenWidth / 3 + this.mpIcon.getWidth(), y3 - 20 - GameData.levelIcon.getHeight(), 36, true);
                        } else if (hero == hpGainer) {
                            g.drawImage(this.hpIcon, GameScreen.screenWidth / 3, y3 - 20 - GameData.levelIcon.getHeight(), 40);
                            GameUtils.drawSignedNumber(g, GameData.digitsImage, hpGain, GameScreen.screenWidth / 3, y3 - 20 - GameData.levelIcon.getHeight(), 36, true);
                        } else if (hero == mpGainer) {
                            g.drawImage(this.mpIcon, GameScreen.screenWidth / 3, y3 - 20 - GameData.levelIcon.getHeight(), 40);
                            GameUtils.drawSignedNumber(g, GameData.digitsImage, mpGain, GameScreen.screenWidth / 3, y3 - 20 - GameData.levelIcon.getHeight(), 36, true);
                        }
                        g.drawImage(GameData.levelIcon, GameScreen.screenWidth / 3, y3 - 20, 40);
                        GameUtils.drawNumber(g, GameData.digitsImage, hero.getLevel(), GameScreen.screenWidth / 3, y3 - 20, 36);
                        GameUtils.drawGradientBar(g, GameScreen.screenWidth / 3 - bw / 2, y3 - 20 + 1, bw, 0, Enemy.expBarColors, Math.min(100, hero.expPercent()));
                    }
                    y3 += pw + 40;
                }
                GameScreen.instance.tickFps();
                // Level-ups are checked every frame, at most one per hero per frame. Each
                // announcement blocks on its message box, so a large gain can show several in a
                // row.
                for (int idx8 = 0; idx8 < this.heroes.length; idx8++) {
                    Hero hero2;
                    if ((hero2 = this.heroes[idx8]).getLevel() < 30 && hero2.getExp() >= hero2.expToNext) {
                        Item learned = hero2.levelUp();
                        MessageBox messageBox = new MessageBox(new StringBuffer().append(hero2.name).append("\u5347\u5230\u4e86").append(" ").append(hero2.getLevel()).append("\u7ea7").append(learned != null ? new StringBuffer().append(",\n\u5b66\u4f1a\u4e86#cc0000").append(learned.name).append("#").toString() : "").toString());
                        messageBox.run();
                    }
                }
                GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - currentTimeMillis)));
            }
        }
        if (isAllDefeated(this.heroes)) {
            return defeatScreen();
        }
        if (this.fleeing) {
            this.fleeing = false;
            int enemyLevel = Combatant.averageLevel(this.enemies);
            // Integer maths shrinks the level term heavily: a 10-level lead gives 50 - 50 / 100 =
            // 50, and a 20-level lead gives 49. The escape succeeds on a roll at or below the
            // chance. Failure returns false, and the round goes on.
            int chance = 50 - (Combatant.averageLevel(this.heroes) - enemyLevel) * 5 / 100;
            if (GameUtils.randomModulo(100) <= chance) {
                this.battleState = 3;
                new MessageBox("\u9003\u8dd1\u6210\u529f", 2000L).run();
                return true;
            }
            new MessageBox("\u9003\u8dd1\u5931\u8d25", 2000L).run();
            return false;
        }
        return false;
    }

    /**
     * A null array, or one holding only nulls and dead units, counts as defeated.
     */
    private static boolean isAllDefeated(Combatant[] units) {
        if (units == null) {
            return true;
        }
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx] != null && !units[idx].isDead()) {
                return false;
            }
        }
        return true;
    }

    /**
     * When retrying is not allowed and ServiceScreen.buyItem(0) returns true, the battle resumes:
     * living enemies drop to half hp, and each hero gets two levelUp calls, a reset and idle
     * action 0. Otherwise the battle ends. Without a retry allowance the stage also gets its
     * blackout flag.
     */
    private boolean defeatScreen() {
        this.battleState = 2;
        showAnnounce("\u6218\u6597\u5931\u8d25!");
        if (!this.canRetry && ServiceScreen.buyItem(0)) {
            for (int idx = 0; idx < this.enemies.length; idx++) {
                if (this.enemies[idx] != null && !this.enemies[idx].isDead()) {
                    this.enemies[idx].setHp(this.enemies[idx].getHp() / 2);
                }
            }
            for (int idx2 = 0; idx2 < this.heroes.length; idx2++) {
                for (int idx3 = 0; idx3 < 2; idx3++) {
                    Item item;
                    if ((item = this.heroes[idx2].levelUp()) != null) {
                        new MessageBox(new StringBuffer().append(this.heroes[idx2].name).append("\u5b66\u4f1a\u4e86").append("#FEF668").append(item.name).append("#!").toString()).run();
                    }
                }
                this.heroes[idx2].reset();
                this.heroes[idx2].playAction(0);
                this.heroes[idx2].idleAction = 0;
            }
            return false;
        }
        if (!this.canRetry) {
            StageScreen.instance.blackout = true;
        }
        return true;
    }

    /**
     * Drops are rolled only when the party's average level is at most 8 above the enemies'.
     * Against level 10 enemies, a level 18 party can get drops and a level 19 party cannot. The
     * result is null when nothing drops.
     */
    private Item[] collectDrops() {
        if (Combatant.averageLevel(this.enemies) + 8 < Combatant.averageLevel(this.heroes)) {
            return null;
        }
        Vector drops = new Vector();
        for (int idx = 0; idx < this.enemies.length; idx++) {
            Enemy enemyUnit;
            Item item;
            if ((enemyUnit = this.enemies[idx]) != null && (item = enemyUnit.rollDrop()) != null) {
                drops.addElement(item);
            }
        }
        if (drops.size() == 0) {
            return null;
        }
        Item[] drop = new Item[drops.size()];
        for (int idx2 = 0; idx2 < drop.length; idx2++) {
            drop[idx2] = (Item) drops.elementAt(idx2);
        }
        return drop;
    }

    /**
     * Makes a floating image label that lasts 15 and moves by -2 each step of dy. Callers set dy
     * to 0 for a label that should stay put. The anchor is always set to 33, HCENTER | BOTTOM in
     * MIDP terms.
     */
    public static Badge createImageLabel(Image icon, int x, int y, int anchor) {
        Badge sprite = new Badge(icon);
        sprite.offsetX = x;
        sprite.offsetY = y;
        sprite.dy = -2;
        sprite.duration = 15;
        sprite.anchor = 33;
        return sprite;
    }

    /**
     * Same floating setup as the image label, but it renders a number with the given digit strip.
     */
    public static Badge createNumberLabel(int number, Image numberImage, int x, int y) {
        Badge sprite = new Badge(number, numberImage);
        sprite.offsetX = x;
        sprite.offsetY = y;
        sprite.dy = -2;
        sprite.duration = 15;
        return sprite;
    }

    /**
     * Returns null for null text. addEffect skips a null label.
     */
    public static Badge createTextLabel(String text, int x, int y) {
        if (text == null) {
            return null;
        }
        Badge sprite = new Badge(text, 16711680);
        sprite.offsetX = x;
        sprite.offsetY = y;
        sprite.dy = -2;
        sprite.duration = 10;
        return sprite;
    }

    /**
     * Blocks until the sprite's action is done and its queue is empty. Progress comes from
     * updateSprites, which advances only unitList members and queued effects, so the sprite must
     * be one of those.
     */
    private void waitSprite(AnimatedSprite animated) {
        if (animated == null) {
            return;
        }
        waitSprites(new AnimatedSprite[]{animated});
    }

    private void waitSprites(AnimatedSprite[] sprites) {
        if (sprites != null && sprites.length != 0) {
            while (true) {
                boolean stop = true;
                // Any sprite still busy, or with queued actions, keeps the loop going. Null
                // entries are ignored.
                for (int idx = sprites.length - 1; idx >= 0; idx--) {
                    if (sprites[idx] != null && (!sprites[idx].isActionDone() || !sprites[idx].isQueueEmpty())) {
                        stop = false;
                        break;
                    }
                }
                if (stop) {
                    return;
                }
                updateSprites();
                refresh();
                GameUtils.sleep(20L);
            }
        }
    }

    /**
     * Advances one frame. A unit whose finite action has finished with nothing queued drops back
     * to its idle action, while units on a -1 loop count are left alone. Finished effects are
     * collected first and removed after the pass, so the removal does not shift indexes during the
     * loop.
     */
    private void updateSprites() {
        for (int idx = 0; idx < this.unitList.length; idx++) {
            Combatant unit;
            if ((unit = this.unitList[idx]) != null) {
                if (unit.getLoopCount() != -1 && unit.isActionDone() && unit.isQueueEmpty() && unit.idleAction != unit.actionIndex) {
                    unit.playAction(unit.idleAction);
                }
                unit.update();
                if (unit.effectSprite != null) {
                    unit.effectSprite.update();
                }
            }
        }
        Vector dirty = new Vector();
        for (int idx2 = 0; idx2 < this.effects.size(); idx2++) {
            Sprite sprite;
            (sprite = (Sprite) this.effects.elementAt(idx2)).update();
            if (sprite.isFinished()) {
                dirty.addElement(sprite);
            }
        }
        for (int idx3 = 0; idx3 < dirty.size(); idx3++) {
            this.effects.removeElement(dirty.elementAt(idx3));
        }
    }

    /**
     * Eases the sprite toward the point one frame at a time, with the usual 50 ms pacing. The loop
     * ends only when both coordinates equal the target exactly. The draw list is re-sorted
     * afterwards because the sprite's Y may have changed.
     */
    private void moveSprite(Sprite sprite, int x, int y) {
        Graphics g = GameScreen.bufferGraphics;
        while (sprite.offsetX != x || sprite.offsetY != y) {
            long begin = System.currentTimeMillis();
            updateSprites();
            sprite.offsetX = GameUtils.easeToward(sprite.offsetX, x);
            sprite.offsetY = GameUtils.easeToward(sprite.offsetY, y);
            paintAt(g);
            GameScreen.instance.tickFps();
            GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - begin)));
        }
        sortByY();
    }

    private void showAnnounce(String text) {
        this.announce = text;
        if (text != null) {
            GameUtils.defaultFont.stringWidth(text);
        }
    }

    /**
     * Bubble sort by ascending offsetY, with nulls moved to the end. The comparison is strict, so
     * units on the same row keep their relative order.
     */
    private void sortByY() {
        if (this.unitList != null && this.unitList.length > 1) {
            Combatant[] us = this.unitList;
            for (int idx = 1; idx < us.length; idx++) {
                for (int idx2 = us.length - 1; idx2 >= idx; idx2--) {
                    if (us[idx2] != null && (us[idx2 - 1] == null || us[idx2].offsetY < us[idx2 - 1].offsetY)) {
                        Combatant t = us[idx2 - 1];
                        us[idx2 - 1] = us[idx2];
                        us[idx2] = t;
                    }
                }
            }
        }
    }

    /**
     * Queues a WipeEffect 8 wide that lasts 8 and blends between the two colours.
     */
    private void showHitFlash(int y) {
        int fromColor = 554943;
        int toColor = 16777215;
        addEffect(createBar(y, 8, 0, toColor, fromColor, 8));
    }

    public static WipeEffect createBar(int x, int width, int direction, int colorEffect, int colorFill, int duration) {
        WipeEffect effect = new WipeEffect();
        effect.direction = direction;
        effect.offsetX = x;
        effect.width = width;
        effect.fromColor = colorEffect;
        effect.toColor = colorFill;
        effect.duration = duration;
        return effect;
    }

    /**
     * Static access for package code. It clears the top-bar text and always returns null.
     */
    static String clearAnnounce(BattleScreen screen, String text) {
        screen.announce = null;
        return null;
    }

    static void tickSprites(BattleScreen screen) {
        screen.updateSprites();
    }

    /**
     * Carries out one menu command for a hero and returns true when the turn is used. Null
     * arguments count as a used turn. commandNames[3] attacks a chosen living enemy, [6] requests
     * an escape if canFlee allows it, [4] uses an item, [0] just passes the turn, [1] tries the
     * rage combo and [2] casts a skill. [5] opens the shop and then returns false, so the hero
     * chooses again.
     */
    static boolean runCommand(BattleScreen screen, String command, Hero hero) {
        if (command != null && hero != null) {
            // For typeId 2 while ServiceScreen.beautyUnlocked is false, every command except
            // commandNames[0] calls ServiceScreen.buyItem(7) instead and returns false.
            if (hero.typeId == 2 && !ServiceScreen.beautyUnlocked && !command.equals("\u4f11\u606f")) {
                ServiceScreen.buyItem(7);
            } else {
                if (command.equals("\u51fb\u6253")) {
                    Combatant target;
                    if ((target = screen.pickTarget(screen.enemies, false)) == null) {
                        return false;
                    }
                    screen.performAttack(hero, target);
                    return true;
                }
                if (command.equals("\u9003\u8dd1")) {
                    if (!screen.canFlee) {
                        new MessageBox("\u65e0\u6cd5\u9003\u8dd1", 2000L).run();
                        return false;
                    }
                    screen.fleeing = true;
                    return true;
                }
                if (command.equals("\u7269\u54c1")) {
                    return screen.useItem(hero);
                }
                if (command.equals("\u4f11\u606f")) {
                    return true;
                }
                if (command.equals("\u5546\u5e97")) {
                    GoldShopScreen shopList = new GoldShopScreen(shopItemIds);
                    CaptionPanel shopDialog = new CaptionPanel(shopList);
                    shopDialog.run();
                } else {
                    if (command.equals("\u6012\u51fb")) {
                        return screen.useRage(hero);
                    }
                    if (command.equals("\u795e\u529f")) {
                        SkillSlot slot = screen.chooseSkill(hero);
                        if (slot == null) {
                            return false;
                        }
                        Combatant[] side;
                        if (slot.skill.side == 1) {
                            side = screen.enemies;
                        } else {
                            side = screen.heroes;
                        }
                        Combatant[] targets;
                        // Skills that revive can target dead allies. Scope 2 selects the whole
                        // side. Mp is spent only after the targets are confirmed, so cancelling
                        // costs nothing.
                        if ((targets = screen.selectTargets(side, slot.skill.revives(), slot.skill.scope == 2 ? side.length : 1, slot.skill)) == null) {
                            screen.showAnnounce(hero.name);
                            return false;
                        }
                        hero.addMp(-slot.getCost());
                        screen.performSkill(hero, slot, targets);
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Shows the skill list in the dialog rectangle. A dialog result of 1 means cancelled and gives
     * null.
     */
    private SkillSlot chooseSkill(Hero hero) {
        if (hero == null) {
            return null;
        }
        SkillPanel skillList = new SkillPanel(this, hero);
        FramePanel dialog = new CaptionPanel(skillList, fieldX, fieldY, fieldWidth, fieldHeight, true);
        dialog.run();
        return dialog.getResult() == 1 ? null : skillList.getSelectedSkill();
    }

    /**
     * Lets the player pick an item and its targets. One unit of the item is removed from the
     * inventory only after targets are confirmed, and the item is moved to the front of the list.
     * The return value is the item's takesTurn flag, so some items leave the hero free to act
     * again.
     */
    private boolean useItem(Hero hero) {
        ItemListScreen itemList = new ItemListScreen(1);
        CaptionPanel itemDialog = new CaptionPanel(itemList, fieldX, fieldY, fieldWidth, fieldHeight, false);
        itemDialog.run();
        Item item;
        if ((item = itemList.getSelectedItem()) == null) {
            return false;
        }
        Combatant[] side;
        if (((Effect) item).side == 1) {
            side = this.enemies;
        } else {
            side = this.heroes;
        }
        Combatant[] targets;
        if ((targets = selectTargets(side, item.revives(), ((Effect) item).scope == 2 ? side.length : 1, null)) == null) {
            return false;
        }
        StageScreen.instance.removeItem(item, 1);
        StageScreen.instance.moveItemToFront(item);
        applyItem(hero, (Effect) item, targets);
        return ((Effect) item).takesTurn;
    }

    /**
     * Plays the hero's use action 7, then an animation over each target when one is loaded, then
     * applies the item's effects once per target. Harmful items flash, hurt or kill the target,
     * while helpful ones return it to its idle action.
     */
    private void applyItem(Hero hero, Effect item, Combatant[] targets) {
        if (hero != null && targets != null && targets.length != 0 && item != null) {
            showAnnounce(item.name);
            hero.playActionFrom(7, 0);
            waitSprite(hero);
            FrameSet frameSet = FrameSet.load(null);
            Animation animation = null;
            if (frameSet != null) {
                (animation = frameSet.getSequence(0, false)).setFrameIndex(0);
            }
            while (animation != null && !animation.isDone()) {
                long begin = System.currentTimeMillis();
                updateSprites();
                animation.advance();
                // Skip a frame when the device runs slowly
                if (GameScreen.instance.fps < 15 && !animation.isKeyFrame()) {
                    animation.advance();
                }
                Graphics g = GameScreen.bufferGraphics;
                paintAt(g);
                for (int idx = 0; idx < targets.length; idx++) {
                    if (targets[idx] != null) {
                        animation.draw(g, targets[idx].offsetX, targets[idx].offsetY - targets[idx].height / 2);
                    }
                }
                GameScreen.instance.tickFps();
                GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - begin)));
            }
            refresh();
            for (int idx2 = 0; idx2 < targets.length; idx2++) {
                Combatant target;
                if ((target = targets[idx2]) != null) {
                    boolean hurt = false;
                    ActorState[] itemEffects = createItemEffects(target, item);
                    if (itemEffects != null) {
                        for (int idx3 = 0; idx3 < itemEffects.length; idx3++) {
                            if (itemEffects[idx3].isHarmful()) {
                                hurt = true;
                            }
                        }
                        addEffects(target.applyEffects(itemEffects, 1));
                        if (hurt) {
                            showHitFlash(target.offsetY - target.height / 2 + GameUtils.randomModulo(8));
                            if (target.isDead()) {
                                target.playAction(-1);
                                AnimatedSprite hitDead = new AnimatedSprite(this.deadEffect);
                                hitDead.playActionFrom(0, 0);
                                hitDead.offsetX = target.offsetX;
                                hitDead.offsetY = target.offsetY;
                                addEffect(hitDead);
                            } else {
                                target.playActionFrom(1, 0);
                            }
                        } else {
                            target.playAction(target.idleAction);
                        }
                    }
                }
            }
            flushEffects();
            refresh();
            showAnnounce(hero.name);
        }
    }

    /**
     * Turns an item's fields into ActorState entries for one target. Kind 5 carries hp change,
     * kind 6 mp change and kind 7 anger. The flat hp change may have either sign, while the mp and
     * percentage gains count only when positive. Percentages use the target's maximum: 25% of 300
     * max hp adds 75. Status flag 64 clears all statuses, and any other non-zero flag clears just
     * those flags. Either happens right here, before the entries are applied. The result is null
     * when the item changes nothing.
     */
    private static ActorState[] createItemEffects(Combatant target, Effect item) {
        Vector list = new Vector();
        if (item.hpChange != 0) {
            list.addElement(new ActorState((byte) 5, item.hpChange));
        }
        if (item.mpChange > 0) {
            list.addElement(new ActorState((byte) 6, item.mpChange));
        }
        if (item.hpPercent > 0) {
            list.addElement(new ActorState((byte) 5, target.getMaxHp() * item.hpPercent / 100));
        }
        if (item.mpPercent > 0) {
            list.addElement(new ActorState((byte) 6, target.getMaxMp() * item.mpPercent / 100));
        }
        if (item.status != 0) {
            if (item.status == 64) {
                target.clearStatus();
            } else {
                target.clearStatusFlags(item.status);
            }
            ActorState statusEffect = statusEffectFor(item.status);
            if (statusEffect != null) {
                list.addElement(statusEffect);
            }
        }
        if (item.angerChange > 0) {
            list.addElement(new ActorState((byte) 7, item.angerChange));
        }
        if (list.size() == 0) {
            return null;
        }
        ActorState[] effects = new ActorState[list.size()];
        for (int idx = 0; idx < effects.length; idx++) {
            effects[idx] = (ActorState) list.elementAt(idx);
        }
        return effects;
    }

    /**
     * Maps a single status flag to the ActorState kind added to the item's effects: 1, 2, 4, 8 and
     * 64 give kinds 8, 9, 10, 11 and 4. Any other value, including combined flags such as 3, gives
     * null, so those flags are cleared with no effect entry added.
     */
    private static ActorState statusEffectFor(int flag) {
        switch (flag) {
            case 1:
                return new ActorState((byte) 8, 0);
            case 2:
                return new ActorState((byte) 9, 0);
            case 4:
                return new ActorState((byte) 10, 0);
            case 8:
                return new ActorState((byte) 11, 0);
            case 64:
                return new ActorState((byte) 4, 0);
            default:
                return null;
        }
    }

    /**
     * Static hooks let other package code set the top-bar text and draw the screen's layers, which
     * are private otherwise.
     */
    static void setAnnounce(BattleScreen screen, String text) {
        screen.showAnnounce(text);
    }

    static void paintField(BattleScreen screen, Graphics g) {
        screen.drawBattle(g);
    }

    static void paintUnits(BattleScreen screen, Graphics g) {
        screen.drawEffects(g);
    }

    static void paintTopBar(BattleScreen screen, Graphics g) {
        screen.drawTopBar(g);
    }

    static Image getFuiImage(BattleScreen screen) {
        return screen.fuiImage;
    }
}
