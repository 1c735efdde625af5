package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.GameScreen;

/** Issue 5: battles, driven through the game's own classes; a key thread presses keys as the device would. */
public class BattleTest {
    /**
     * Key the presser sends every round while the queue is empty; 0 sends nothing. -7 is the right
     * soft key that cancels, and 53 is the 5 key that confirms.
     */
    private static volatile int autoKey = 0;
    /**
     * Keys sent one at a time and ahead of autoKey. Each one waits until the game has taken the
     * previous key, so no queued key overwrites another.
     */
    private static final Vector queue = new Vector();
    /**
     * Static, so one thread serves every test. It is started only on the first setUp.
     */
    private static Thread presser;

    /** Boots the game's screen and loading (as GameScreen.run does), then a new game on map 1 (as TitleMenu does). */
    @Before
    public void newGame() throws Exception {
        Host.start();
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
        }
        if (presser == null) {
            // keyPressed is not accessible from here, so it is reached by reflection and called on
            // the shared GameScreen instance.
            final Method press = GameScreen.class.getDeclaredMethod("keyPressed", int.class);
            press.setAccessible(true);
            presser = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(150);
                            if (!queue.isEmpty()) {
                                // Only press once the previous key has been consumed; otherwise a
                                // queued step could be lost.
                                if (GameScreen.peekKey() == 0) {
                                    press.invoke(GameScreen.instance, new Object[] {queue.remove(0)});
                                    // Extra pause, so the screen can act on a queued key before
                                    // the next one is sent.
                                    Thread.sleep(250);
                                }
                            } else if (autoKey != 0) {
                                // autoKey is pressed every round whether or not the last press was
                                // taken. It keeps confirming, or cancelling, whatever shows.
                                press.invoke(GameScreen.instance, new Object[] {Integer.valueOf(autoKey)});
                            }
                        } catch (Exception e) {
                            // Any failure ends the thread for good, and later tests then get no
                            // keys at all.
                            return;
                        }
                    }
                }
            };
            // Daemon, so the endless loop does not keep the JVM alive after the tests.
            presser.setDaemon(true);
            presser.start();
        }
        // Loading runs only once per JVM; digitsImage being set marks it done. -7 is pressed
        // through any prompt it raises.
        if (GameData.digitsImage == null) {
            autoKey = -7;
            new LoadingScreen().run();
        }
        // 5 is pressed throughout show(), so the intro script is clicked through before the test
        // starts.
        autoKey = 53;
        StageScreen stage = new StageScreen(1, 26, 25);
        stage.rebuildParty();
        stage.show();
        autoKey = 0;
        // Reset, so experience numbers such as the 52 in the win test are not doubled.
        ServiceScreen.doubleExp = false;
    }

    @After
    public void leave() {
        autoKey = 0;
        // Leftover keys would otherwise be pressed into the next test's screens.
        queue.removeAllElements();
        StageScreen.instance.hide();
    }

    private static void keys(int[] seq) {
        for (int i = 0; i < seq.length; i++) {
            queue.addElement(Integer.valueOf(seq[i]));
        }
    }

    private static BattleScreen shown(int group, boolean canFlee) {
        // canFlee decides whether 逃跑 is allowed; the other flags are passed as these tests need
        // them.
        BattleScreen battle = new BattleScreen(GameData.loadEncounter(group), 0, 0, canFlee, true, false);
        battle.show();
        return battle;
    }

    private static void daze(Combatant unit, int turns) {
        // Status kind 3 for the given turns. The tests daze units that must stay out of a tick.
        unit.status = new ActorState((byte) 3, turns);
    }

    private static int bagCount(int itemId) {
        // Returns the count of the first matching type-1 slot only, and 0 when there is none.
        // Host.count sums all stacks.
        Vector slots = StageScreen.instance.getSlotsByType(1);
        for (int i = 0; i < slots.size(); i++) {
            ItemSlot slot = (ItemSlot) slots.elementAt(i);
            if (slot.item.itemId == itemId) {
                return slot.count;
            }
        }
        return 0;
    }

    // job 1: the group comes from mms.dat and monster.dat
    @Test
    public void encounterGroupIsComposedFromData() {
        Enemy[] group = GameData.loadEncounter(2);
        assertEquals(2, group.length);
        assertEquals("野狼", group[0].name);
        assertEquals("山贼", group[1].name);
        assertEquals(90, group[1].getMaxHp());
        assertEquals(30, group[1].getExp());
        // The bandit brings a summon; enemyTurnSummonsThenActs uses it up.
        assertNotNull(group[1].findSummon());
        Enemy[] wolves = GameData.loadEncounter(1);
        // Group 1 may come out with one or two members, so only the size range and the last member
        // are checked.
        assertTrue(wolves.length >= 1 && wolves.length <= 2);
        assertEquals("野狼", wolves[wolves.length - 1].name);
        // An unknown group id gives null rather than an empty group.
        assertNull(GameData.loadEncounter(99));
    }

    // jobs 1, 5, 7: touching the wolf on map 1 runs the battle; after the win it is gone, the map is back, it returns later
    @Test
    public void touchingMapMonsterRunsBattleAndWinHidesIt() {
        StageScreen stage = StageScreen.instance;
        MonsterEntity wolf = stage.map.findObjectById(20);
        Hero leader = stage.party[0];
        // Standing on the wolf (object 20) makes checkTriggers start the battle. With 5 held,
        // every battle choice is confirmed.
        leader.offsetX = wolf.offsetX;
        leader.offsetY = wolf.offsetY;
        stage.map.centerOn(leader);
        int gold = stage.gold;
        autoKey = 53;
        stage.checkTriggers();
        autoKey = 0;
        assertNull(BattleScreen.instance);
        assertFalse(stage.gameOver);
        assertTrue(stage.gold > gold);
        assertTrue(leader.getLevel() > 1);
        assertFalse(wolf.visible);
        // The leader is not moved back off the monster's spot after the win.
        assertEquals(wolf.offsetX, leader.offsetX);
        assertNotNull(stage.map.findObjectById(22).spritePack);
        // The hidden wolf must reappear within 301 updates.
        for (int i = 0; i <= 20 * 15; i++) {
            wolf.update();
        }
        assertTrue(wolf.visible);
    }

    // job 2: the screen puts the heroes right, the enemies left and mirrored
    @Test
    public void battleScreenPlacesHeroesRightAndEnemiesLeft() {
        BattleScreen battle = shown(2, true);
        // Positions are checked after a paint.
        battle.paint(GameScreen.bufferGraphics, 0, 0);
        assertTrue(battle.heroes[0].offsetX > GameScreen.centerX);
        assertTrue(battle.enemies[0].offsetX < GameScreen.centerX);
        assertTrue(battle.enemies[0].mirror);
        battle.hide();
    }

    // job 3: 击打 on the chosen target; the right soft key cancels the choice
    @Test
    public void attackHitsChosenTargetAndRightSoftKeyCancels() {
        BattleScreen battle = shown(2, true);
        Hero hero = battle.heroes[0];
        autoKey = -7;
        // Cancelling the target choice returns false, and the wolf keeps its full 60 HP.
        assertFalse(BattleScreen.runCommand(battle, "击打", hero));
        assertEquals(60, battle.enemies[0].getHp());
        autoKey = 53;
        assertTrue(BattleScreen.runCommand(battle, "击打", hero));
        assertTrue(battle.enemies[0].getHp() < 60);
        battle.hide();
    }

    // job 3: 神功 costs MP and hurts; too little MP keeps the list open
    @Test
    public void skillCostsMpOrIsRefused() {
        BattleScreen battle = shown(2, true);
        Hero hero = battle.heroes[0];
        int mp = hero.getMp();
        autoKey = 53;
        assertTrue(BattleScreen.runCommand(battle, "神功", hero));
        // 神功 costs 10 MP here.
        assertEquals(mp - 10, hero.getMp());
        assertTrue(battle.enemies[0].getHp() < 60);
        autoKey = 0;
        // Drives MP to 0; the assert below shows it does not go negative.
        hero.addMp(-999);
        keys(new int[] {53});
        // Set after the queued 5: that 5 picks 神功, then -7 keeps closing the list, since the skill
        // is refused.
        autoKey = -7;
        assertFalse(BattleScreen.runCommand(battle, "神功", hero));
        assertEquals(0, hero.getMp());
        battle.hide();
    }

    // job 3: 怒击 needs two living heroes and full rage; the combo empties both rages and hits all
    @Test
    public void rageComboNeedsPartnerAndFullRage() {
        BattleScreen battle = shown(2, true);
        Hero hero = battle.heroes[0];
        Hero partner = battle.heroes[1];
        autoKey = 53;
        // A dead partner alone is enough to refuse the combo.
        partner.setHp(0);
        assertFalse(BattleScreen.runCommand(battle, "怒击", hero));
        partner.reset();
        hero.resetEnergy(0);
        assertFalse(BattleScreen.runCommand(battle, "怒击", hero));
        // An empty rage is refused as well; addEnergy(100) fills it.
        hero.addEnergy(100);
        assertTrue(BattleScreen.runCommand(battle, "怒击", hero));
        assertEquals(0, hero.getEnergy());
        assertEquals(0, partner.getEnergy());
        assertTrue(battle.enemies[0].getHp() < 60);
        assertTrue(battle.enemies[1].getHp() < 90);
        battle.hide();
    }

    // job 3: 物品 heals, revives the dead, and a "不耗回合" item leaves the turn to the hero
    @Test
    public void itemsHealReviveAndMayKeepTheTurn() {
        BattleScreen battle = shown(2, true);
        Hero hero = battle.heroes[0];
        Hero dead = battle.heroes[1];
        StageScreen.instance.addItemById(101, 1);
        hero.setHp(10);
        autoKey = 53;
        assertTrue(BattleScreen.runCommand(battle, "物品", hero));
        // Item 101 heals 100 (10 -> 110), and using the last one leaves none in the bag.
        assertEquals(110, hero.getHp());
        assertEquals(0, bagCount(101));
        autoKey = 0;
        StageScreen.instance.addItemById(105, 1);
        dead.setHp(0);
        // 5 picks the item, 8 moves the choice to the second hero, 5 confirms.
        keys(new int[] {53, 56, 53});
        assertTrue(BattleScreen.runCommand(battle, "物品", hero));
        // Item 105 brings the dead back at half max HP.
        assertEquals(dead.getMaxHp() / 2, dead.getHp());
        StageScreen.instance.addItemById(106, 1);
        hero.setHp(10);
        autoKey = 53;
        // Item 106 heals 60 (10 -> 70) and returns false, so the hero keeps the turn.
        assertFalse(BattleScreen.runCommand(battle, "物品", hero));
        assertEquals(70, hero.getHp());
        battle.hide();
    }

    // job 3: 逃跑 where not allowed, 休息, 商店 opens and closes without using the turn; flight ends the battle
    @Test
    public void fleeRestAndShop() {
        BattleScreen battle = shown(1, false);
        Hero hero = battle.heroes[0];
        autoKey = -7;
        assertFalse(BattleScreen.runCommand(battle, "逃跑", hero));
        // 休息 uses the turn, unlike the refused flight and the shop.
        assertTrue(BattleScreen.runCommand(battle, "休息", hero));
        assertFalse(BattleScreen.runCommand(battle, "商店", hero));
        battle.hide();
        battle = shown(1, true);
        autoKey = 53;
        // A flight attempt may fail, so it is tried up to 20 times. Everyone is dazed again each
        // round, so the tick resolves only the flight; battleState 3 means fled.
        for (int i = 0; i < 20 && battle.battleState != 3; i++) {
            assertTrue(BattleScreen.runCommand(battle, "逃跑", battle.heroes[0]));
            for (int u = 0; u < battle.heroes.length; u++) {
                daze(battle.heroes[u], 99);
            }
            for (int u = 0; u < battle.enemies.length; u++) {
                daze(battle.enemies[u], 99);
            }
            battle.tick();
        }
        assertEquals(3, battle.battleState);
        battle.hide();
    }

    // job 4: the last monster standing with 召唤 (2056) calls the dead back; then the monsters act on the heroes
    @Test
    public void enemyTurnSummonsThenActs() {
        BattleScreen battle = shown(2, true);
        Enemy wolf = battle.enemies[0];
        Enemy bandit = battle.enemies[1];
        for (int u = 0; u < battle.heroes.length; u++) {
            daze(battle.heroes[u], 99);
            // With the heroes dazed and unable to dodge, the next tick's enemy attacks must land.
            battle.heroes[u].dodgeChance = 0;
        }
        wolf.setHp(0);
        battle.tick();
        // The bandit, last one standing, brings the wolf back at its full 60 HP, and the summon is
        // used up.
        assertEquals(60, wolf.getHp());
        assertNull(bandit.findSummon());
        int hp = battle.heroes[0].getHp() + battle.heroes[1].getHp();
        battle.tick();
        assertTrue(battle.heroes[0].getHp() + battle.heroes[1].getHp() < hp);
        battle.hide();
    }

    // job 4: poison takes a fifth of the HP each turn; statuses run out after their turns
    @Test
    public void statusesTickAndRunOut() {
        BattleScreen battle = shown(1, true);
        Enemy wolf = battle.enemies[0];
        for (int u = 0; u < battle.heroes.length; u++) {
            // Dazed heroes with no counter chance leave poison as the only thing that hurts the
            // wolf.
            daze(battle.heroes[u], 2);
            battle.heroes[u].counterChance = 0;
        }
        wolf.status = new ActorState((byte) 1, 2);
        battle.tick();
        // A fifth of the current HP: 60 - 60/5 = 48, then 48 - 48/5 = 48 - 9 = 39.
        assertEquals(48, wolf.getHp());
        battle.tick();
        assertEquals(39, wolf.getHp());
        assertEquals(3, battle.heroes[0].status.kind);
        // Both two-turn statuses have run out by the third tick, so HP stays at 39.
        battle.tick();
        assertEquals(39, wolf.getHp());
        assertNull(wolf.status);
        assertNull(battle.heroes[0].status);
        battle.hide();
    }

    // job 5: a win adds the title's 5 % to the experience, levels up with the skill of sk.dat, and gives the gold
    @Test
    public void wonBattleGivesExperienceWithTitleBonusAndGold() {
        Enemy[] enemies = GameData.loadEncounter(2);
        // Both monsters at 1 HP, so the run() with 5 held ends in a win quickly.
        enemies[0].setHp(1);
        enemies[1].setHp(1);
        BattleScreen battle = new BattleScreen(enemies, 0, 0, true, true, false);
        Hero hero = StageScreen.instance.party[0];
        int gold = StageScreen.instance.gold;
        autoKey = 53;
        battle.run();
        // battleState 1 is a win.
        assertEquals(1, battle.battleState);
        // This group gives 30 + 50 gold.
        assertEquals(gold + 30 + 50, StageScreen.instance.gold);
        // (20 + 30) exp + 5 % = 52: level 1 -> 2 (10) -> 3 (36), 6 left
        assertEquals(3, hero.getLevel());
        assertEquals(6, hero.getExp());
        // Skill 202 is learned on the way to level 3.
        assertNotNull(hero.findSkill(202));
    }

    // job 6: a loss where none is allowed offers the paid revive; unpaid, the battle is lost and the game is over
    @Test
    public void lostBattleNotAllowedIsLostUnpaid() {
        StageScreen stage = StageScreen.instance;
        // The tiger (object 23) fights a battle that may not be lost. With 5 held the revive goes
        // unpaid, and the game ends.
        MonsterEntity tiger = stage.map.findObjectById(23);
        stage.party[0].offsetX = tiger.offsetX;
        stage.party[0].offsetY = tiger.offsetY;
        stage.map.centerOn(stage.party[0]);
        autoKey = 53;
        stage.checkTriggers();
        assertTrue(stage.gameOver);
        assertTrue(stage.blackout);
    }

    // sprites: a queued action plays its own loop count, and playActionMirrored mirrors
    @Test
    public void spriteActionsKeepTheirLoopCountAndMirror() {
        AnimatedSprite sprite = ActorState.createSprite("a_state_1", StageScreen.instance.party[0]);
        // Action 1 queued with loop count 2. The loop stops once the queue has been played, or
        // after 200 updates.
        sprite.queueAction(1, 2);
        for (int i = 0; i < 200 && !sprite.isQueueEmpty(); i++) {
            sprite.update();
        }
        assertEquals(1, sprite.actionIndex);
        assertEquals(2, sprite.getLoopCount());
        // Two loops are kept rather than cut to one, so the action is not yet done.
        assertFalse(sprite.isActionDone());
        sprite.playActionMirrored(0, true);
        assertTrue(sprite.isMirrored());
    }

    // rules: a weak unit hits for a quarter
    @Test
    public void weakStatusQuartersTheDamage() {
        Enemy[] group = GameData.loadEncounter(3);
        Hero hero = StageScreen.instance.party[0];
        // Damage comes as a negative param, hence the minus sign.
        int full = -group[0].calcAttack(hero)[0].param;
        group[0].status = new ActorState((byte) 0, 2);
        // A quarter with a floor of 1. For example, full damage 7 gives 1, not 0.
        assertEquals(Math.max(1, full / 4), -group[0].calcAttack(hero)[0].param);
    }
}
