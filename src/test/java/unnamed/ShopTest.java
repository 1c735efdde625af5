/*
 * Plays the shops and paid services through the real game screens by writing key codes into
 * GameScreen's private static pressedKey field. boot loads the game once and starts a daemon
 * player thread that wakes every 250 ms. When pressedKey is 0, it writes the forced key in auto, a
 * 5 (53) when a ScrollDialog tops ModalScreen's static stack, or the next queued key. Each test
 * gets a new StageScreen on map 1 from newGame and queues a sequence with talk, service or play.
 * The first key is written directly before a tick, and the test then checks gold, item counts and
 * service flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Stack;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.GameScreen;

/** Issue 7: the shops and the paid services, played through the game's own screens; a key thread plays the keys. */
public class ShopTest {
    /**
     * Reflected handle on GameScreen.pressedKey; 0 means no key is pending, and only then does the
     * player thread write the next one.
     */
    private static Field pressed;
    /**
     * ModalScreen's static screen stack, which the player thread peeks to spot a ScrollDialog on
     * top.
     */
    private static Stack screens;
    /**
     * Key codes shared by two threads: the test thread appends and only the player thread removes
     * from the front.
     */
    private static final Vector keys = new Vector();
    /**
     * A key pressed repeatedly while non-zero, ahead of dialogs and the queue; volatile so the
     * player thread sees each change the test thread makes.
     */
    private static volatile int auto;
    /**
     * Static, so the game's loading runs once per JVM however many tests call boot.
     */
    private static boolean loaded;
    private StageScreen stage;

    /** The game's loading (as GameScreen.run does it), once, and a player thread: it presses the queued keys one by
     *  one, 0.25 s apart; a speech box is clicked through with 5. */
    private static synchronized void boot() throws Exception {
        Host.start();
        // pressed is null only on the first call, so the reflection lookup and the player thread
        // happen once.
        if (pressed == null) {
            pressed = GameScreen.class.getDeclaredField("pressedKey");
            pressed.setAccessible(true);
            Field stack = ModalScreen.class.getDeclaredField("stack");
            stack.setAccessible(true);
            screens = (Stack) stack.get(null);
            Thread player = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(250);
                            // Waiting for 0 means the game has taken the previous key, so no
                            // queued key overwrites one not yet handled.
                            if (pressed.getInt(null) == 0) {
                                Object top = screens.isEmpty() ? null : screens.peek();
                                if (auto != 0) {
                                    pressed.setInt(null, auto);
                                } else if (top instanceof ScrollDialog) {
                                    pressed.setInt(null, 53);
                                } else if (!keys.isEmpty()) {
                                    pressed.setInt(null, ((Integer) keys.remove(0)).intValue());
                                }
                            }
                        } catch (Exception e) {
                            // Any reflection failure or interrupt ends the player thread for good.
                            return;
                        }
                    }
                }
            };
            // Daemon, so the endless loop does not keep the JVM alive after the tests.
            player.setDaemon(true);
            player.start();
        }
        if (!loaded) {
            if (GameScreen.instance == null) {
                GameScreen.instance = new GameScreen();
            }
            // -7 is held for as long as the loading screen runs, then cleared once run() returns.
            auto = -7;
            new LoadingScreen().run();
            auto = 0;
            loaded = true;
        }
    }

    private static void play(int[] sequence) {
        for (int i = 0; i < sequence.length; i++) {
            keys.addElement(new Integer(sequence[i]));
        }
    }

    /** A new game on map 1, as TitleMenu's 新的游戏 starts it (its intro clicked through). */
    @Before
    public void newGame() throws Exception {
        boot();
        // Drops keys a previous test left unplayed.
        keys.removeAllElements();
        PayManager.setPaidForTest(false);
        ServiceScreen.doubleExp = false;
        ServiceScreen.treasureOpened = false;
        // The hero is unlocked by default; only the locked-hero test sets this to false.
        ServiceScreen.beautyUnlocked = true;
        stage = new StageScreen(1, 26, 25);
        stage.rebuildParty();
        // 5 is held while show() runs, clicking through the intro. The 500 ms sleep and clearKeys
        // then drop any 5 still pending, so the test starts with no key.
        auto = 53;
        stage.show();
        auto = 0;
        Thread.sleep(500);
        GameScreen.clearKeys();
    }

    @After
    public void leave() {
        keys.removeAllElements();
        PayManager.setPaidForTest(false);
        ServiceScreen.beautyUnlocked = true;
        stage.hide();
    }

    /** The leader stands at (x, y) facing dir (2 down, 3 up) and presses 5; the keys play what follows. */
    private void talk(int x, int y, int dir, int[] sequence) throws Exception {
        // Tile coordinates times 24 give pixel offsets: (29, 24) puts the leader at (696, 576).
        stage.party[0].offsetX = x * 24;
        stage.party[0].offsetY = y * 24;
        stage.party[0].setFacing(dir);
        stage.map.centerOn(stage.party[0]);
        play(sequence);
        // The first 5 is written directly, so this tick handles it at once. The queued keys then
        // come from the player thread while the screens it opens run.
        pressed.setInt(null, 53);
        stage.tick();
    }

    /** The right soft key on the map opens 服务; the keys play it. */
    private void service(int[] sequence) throws Exception {
        play(sequence);
        // -7 is the right soft key, which opens 服务 on the map.
        pressed.setInt(null, -7);
        stage.tick();
    }

    private BattleScreen battle() {
        BattleScreen battle = new BattleScreen(GameData.loadEncounter(1), 0, 0, true, true, false);
        battle.show();
        return battle;
    }

    @Test(timeout = 60000)
    public void theShopkeeperSellsTwoPotionsForTheirPrice() throws Exception {
        stage.gold = 300;
        // speech, 购买, down to 金创药, 5, quantity 2, 5 buys, the message, the right soft key leaves
        talk(29, 24, 3, new int[] {53, 56, 53, 54, 54, 53, 53, -7});
        // 300 − 200 = 100 for two potions, so 金创药 costs 50 each.
        assertEquals(200, stage.gold);
        assertEquals(2, Host.count(stage, 101));
    }

    @Test(timeout = 60000)
    public void withTooLittleGoldThePaidGoldIsOfferedAndUnpaidNothingIsBought() throws Exception {
        // 购买, 金创药 ×1: "金钱不够", the offer 兑换10000金钱 → 购买 (unpaid), cancel the quantity, leave
        talk(29, 24, 3, new int[] {53, 56, 53, 54, 53, 53, 53, -7, -7});
        assertEquals(0, stage.gold);
        assertEquals(0, Host.count(stage, 101));
    }

    @Test(timeout = 60000)
    public void theShopkeeperBuysBackAtHalfThePrice() throws Exception {
        stage.addItemById(101, 2);
        // 卖出, the potions, quantity 1, 5 sells, the message, leave
        talk(29, 24, 3, new int[] {56, 53, 53, 54, 53, 53, -7});
        // Half of the 50 price: selling one potion of the two gives 25 gold from 0.
        assertEquals(25, stage.gold);
        assertEquals(1, Host.count(stage, 101));
    }

    @Test(timeout = 60000)
    public void theBattleShopSellsOverTheBattle() throws Exception {
        stage.gold = 100;
        BattleScreen battle = battle();
        play(new int[] {56, 53, 54, 53, 53, -7});
        // runCommand runs on the test thread while the queued keys drive the shop it opens. The
        // gold then drops by one potion's 50, from 100 to 50.
        assertFalse(BattleScreen.runCommand(battle, "商店", stage.party[0]));
        battle.hide();
        assertEquals(50, stage.gold);
        assertEquals(1, Host.count(stage, 101));
    }

    @Test(timeout = 60000)
    public void unpaidTheFourServicesChangeNothing() throws Exception {
        stage.gold = 100;
        int level = stage.party[0].getLevel();
        // For each service, 5 opens the offer and 5 answers it, then 8 moves to the next one; the
        // last round ends with -7.
        service(new int[] {53, 53, 56, 53, 53, 56, 53, 53, 56, 53, 53, -7});
        assertFalse(ServiceScreen.doubleExp);
        assertEquals(level, stage.party[0].getLevel());
        assertEquals(100, stage.gold);
        assertEquals(0, stage.countCoins(701));
    }

    @Test(timeout = 60000)
    public void paidTheServicesGrantDoubleExpFiveLevelsGoldAndStones() throws Exception {
        PayManager.setPaidForTest(true);
        int level = stage.party[0].getLevel();
        // each: 5 offer, 购买, the message; the consumables then ask 存档/返回 (返回)
        service(new int[] {53, 53, 53, 56, 53, 53, 53, 56, 53, 56, 53, 53, 53, 56, 53, 56, 53, 53, 53, 56, 53, -7});
        assertTrue(ServiceScreen.doubleExp);
        // From a new game's 0 gold, the paid services give five levels, 10000 gold and 50 coins of
        // id 701.
        assertEquals(level + 5, stage.party[0].getLevel());
        assertEquals(10000, stage.gold);
        assertEquals(50, stage.countCoins(701));
    }

    @Test(timeout = 60000)
    public void nearTheGoldCapTheGoldIsRefusedBeforeTheBilling() throws Exception {
        PayManager.setPaidForTest(true);
        // 5000 below the cap leaves less room than the 10000 the gold service grants, so the gold
        // must stay unchanged.
        stage.gold = StageScreen.goldCap - 5000;
        service(new int[] {56, 56, 53, 53, 53, -7});
        assertEquals(StageScreen.goldCap - 5000, stage.gold);
    }

    @Test(timeout = 60000)
    public void unpaidThePaidChestStaysClosed() throws Exception {
        // the offer 开启宝箱 → 购买 (unpaid), then "真可惜…"
        talk(30, 26, 2, new int[] {53, 53});
        assertFalse(ServiceScreen.treasureOpened);
        // Object 19 on the map stays active, and no coins are granted.
        assertTrue(stage.map.findObjectById(19).active);
        assertEquals(0, stage.countCoins(701));
    }

    @Test(timeout = 60000)
    public void unpaidThePayGateTakesItsNotBoughtBranch() throws Exception {
        talk(33, 13, 3, new int[] {53});
        assertFalse(ServiceScreen.isPurchased(20));
        // Still on map 1 after the gate's not-bought branch.
        assertEquals(1, stage.map.mapId);
    }

    @Test(timeout = 60000)
    public void unpaidTheLockedHeroOnlyRests() throws Exception {
        ServiceScreen.beautyUnlocked = false;
        BattleScreen battle = battle();
        play(new int[] {53});
        // Hero 2 is the locked one; the queued 5 answers the prompt, and the flag must stay false.
        assertFalse(BattleScreen.runCommand(battle, "击打", stage.getHeroById(2)));
        battle.hide();
        assertFalse(ServiceScreen.beautyUnlocked);
    }
}
