/*
 * Drives the in-game menu through its pages on the shipped data: each test builds a fresh new-game
 * StageScreen, opens the menu that StageScreen builds, and presses keys into the menu's handleKey
 * while a daemon thread answers the dialogs those keys open. press loads the labels to pick into
 * the shared choices queue and turns playing on only for the call, so the thread acts just while
 * the menu works. Results are read from the stage, the heroes and the menu's private fields, and
 * shot paints the menu into a 176×220 image for the pixel checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.GameScreen;

/** Issue 6: the in-game menu (StageScreen's TabbedPanel) and its pages, on the shipped data; a player thread answers the dialogs. */
public class MenuTest {
    /**
     * Also marks the player thread as started; it is created only while this is null.
     */
    private static Field pressed;
    /**
     * The ModalScreen stack shared with the game; its top is the screen the player answers.
     */
    private static Stack screens;
    private static volatile boolean playing;
    /** labels to pick, in order, in the next option dialogs (the player presses 5 on anything else) */
    private static final Vector choices = new Vector();
    private StageScreen stage;
    private TabbedPanel menu;

    private static Field field(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The player: on an option dialog it moves to the wanted label and presses 5; a frame it has already pressed 5 in is left with the right soft key.
     *  It leaves a frame or two between keys (a dialog's text finishes only on a frame without a key). */
    private static void boot() throws Exception {
        Host.start();
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
        }
        if (pressed == null) {
            pressed = field(GameScreen.class, "pressedKey");
            screens = (Stack) field(ModalScreen.class, "stack").get(null);
            Thread player = new Thread() {
                public void run() {
                    // last and since time how long the top screen has stood; a key goes only after
                    // 100 ms on the same screen.
                    Object last = null;
                    String target = null;
                    long since = 0;
                    Vector answered = new Vector();
                    while (true) {
                        try {
                            if (playing && pressed.getInt(null) == 0) {
                                Object top = screens.isEmpty() ? null : screens.peek();
                                if (top != last) {
                                    last = top;
                                    since = System.currentTimeMillis();
                                    if (top instanceof OptionDialog) {
                                        // A new dialog takes the next label from the queue; with
                                        // the queue empty target is null and the dialog is
                                        // confirmed as it stands.
                                        target = choices.isEmpty() ? null : (String) choices.remove(0);
                                    }
                                } else if (System.currentTimeMillis() - since > 100) {
                                    int key = 53;
                                    // 56 moves the selection on until the selected text equals
                                    // target, then 53 picks it; a label the dialog never shows
                                    // would keep 56 going until the test's timeout.
                                    if (top instanceof OptionDialog && target != null && !target.equals(((OptionDialog) top).getSelectedText())) {
                                        key = 56;
                                    } else if (top instanceof CaptionPanel && answered.contains(top)) {
                                        key = -7;
                                    } else if (top instanceof CaptionPanel) {
                                        answered.addElement(top);
                                    }
                                    pressed.setInt(null, key);
                                    Thread.sleep(110);
                                }
                            }
                            Thread.sleep(40);
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            };
            player.setDaemon(true);
            player.start();
        }
        // Loading runs only while menu resources are missing, with the player on so the loading
        // screens get their keys.
        if (GameData.menuPack == null || GameData.bigDigitsImage == null) {
            playing = true;
            new LoadingScreen().run();
            playing = false;
        }
    }

    /** A new game's party on map 1 (as TitleMenu's 新的游戏) and the menu that the left soft key opens. */
    @Before
    public void newGame() throws Exception {
        boot();
        // Screens or picks left by a failed earlier test would otherwise be answered or used in
        // this one.
        screens.removeAllElements();
        choices.removeAllElements();
        GameScreen.clearKeys();
        stage = new StageScreen(1, 26, 25);
        stage.rebuildParty();
    }

    @After
    public void leave() {
        playing = false;
        GameScreen.clearKeys();
    }

    private TabbedPanel openMenu(int page) throws Exception {
        // createMainMenu is private and static, hence the reflection and the null receiver.
        Method create = StageScreen.class.getDeclaredMethod("createMainMenu");
        create.setAccessible(true);
        menu = (TabbedPanel) create.invoke(null);
        menu.show();
        // A negative page leaves the menu on its overview.
        if (page >= 0) {
            menu.selectPage(page);
        }
        return menu;
    }

    private Screen page(int index) throws Exception {
        // The menu's private pages, in the order they were added, so index n is the page opened by
        // openMenu(n).
        return (Screen) ((Vector) field(TabbedPanel.class, "pages").get(menu)).elementAt(index);
    }

    /** The player presses key in the menu, then answers what it opens with these choices. */
    private boolean press(int key, String[] picks) {
        for (int i = 0; i < picks.length; i++) {
            choices.addElement(picks[i]);
        }
        playing = true;
        // The player is on only for this call, so dialogs opened by the key are answered before it
        // returns; tests read true as the menu closing.
        boolean closed = menu.handleKey(key, key);
        playing = false;
        GameScreen.clearKeys();
        return closed;
    }

    private ItemSlot bagSlot(int kind) {
        Vector slots = stage.getSlotsByType(kind);
        // Null when the bag holds nothing of that kind, which tests use to check that a stack is
        // gone.
        return slots.isEmpty() ? null : (ItemSlot) slots.elementAt(0);
    }

    private int[] shot() {
        Image image = Image.createImage(176, 220);
        // A paint that throws fails the test; the returned pixels serve comparisons.
        menu.paint(image.getGraphics(), 0, 0);
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    @Test(timeout = 30000)
    public void overviewMovesAlongTheTabsEntersAPageAndLeaves() throws Exception {
        openMenu(-1);
        Screen overview = (Screen) field(TabbedPanel.class, "contentPanel").get(menu);
        assertNotNull(overview.image);
        shot();
        // 56 moves to the next tab and 53 enters page 1, which builds its image while the overview
        // drops its own.
        press(56, new String[0]);
        press(53, new String[0]);
        assertNotNull(page(1).image);
        assertNull(overview.image);
        shot();
        // The first right soft key leaves the page and returns false; the second closes the menu
        // and returns true.
        assertFalse(press(-7, new String[0]));
        assertNull(page(1).image);
        assertNotNull(overview.image);
        assertTrue(press(-7, new String[0]));
    }

    @Test(timeout = 30000)
    public void statsPageShowsEachHero() throws Exception {
        openMenu(0);
        int[] first = shot();
        // 54 (KEY_NUM6) shows the next hero, so at least one pixel of the page must differ.
        press(54, new String[0]);
        int[] second = shot();
        boolean differs = false;
        for (int i = 0; i < first.length && !differs; i++) {
            differs = first[i] != second[i];
        }
        assertTrue(differs);
    }

    @Test(timeout = 30000)
    public void itemUsedOnAHero() throws Exception {
        Hero hero = stage.party[0];
        hero.setHp(10);
        stage.addItemById(101, 2);
        openMenu(1);
        // Item 101 heals 100: hp goes from 10 to 110 and the stack of 2 drops to 1.
        press(53, new String[] {"使用"});
        assertEquals(110, hero.getHp());
        assertEquals(1, bagSlot(1).count);
    }

    @Test(timeout = 30000)
    public void partyItemHealsTheLivingHeroesOnly() throws Exception {
        stage.party[0].setHp(10);
        stage.party[1].setHp(0);
        stage.addItemById(107, 1);
        openMenu(1);
        // Item 107 raises the living hero from 10 to 90, leaves the one at 0 hp at 0, and its
        // single item is used up.
        press(53, new String[] {"使用"});
        assertEquals(90, stage.party[0].getHp());
        assertEquals(0, stage.party[1].getHp());
        assertNull(bagSlot(1));
    }

    @Test(timeout = 30000)
    public void discardRemovesTheStack() throws Exception {
        stage.addItemById(102, 3);
        openMenu(1);
        press(53, new String[] {"丢弃"});
        assertNull(bagSlot(1));
    }

    @Test(timeout = 30000)
    public void itemMenuEquipsAfterTheComparison() throws Exception {
        stage.addItemById(402, 1);
        openMenu(1);
        press(54, new String[0]);
        // The three picks answer the action, the hero and the equip after the comparison; the
        // piece it replaces, 401, goes to the bag's kind 6.
        press(53, new String[] {"装备", stage.party[0].name, "装备"});
        assertEquals(402, stage.party[0].getEquipment(1).itemId);
        assertEquals(401, bagSlot(6).item.itemId);
    }

    @Test(timeout = 30000)
    public void pieceUnequippedAndEquippedOnTheEquipPage() throws Exception {
        Hero hero = stage.party[0];
        openMenu(2);
        // 56 moves to the piece in equipment slot 1, the one unequipped and equipped again.
        press(56, new String[0]);
        press(53, new String[] {"卸下"});
        assertNull(hero.getEquipment(1));
        assertEquals(401, bagSlot(6).item.itemId);
        int defense = hero.getDefense();
        press(53, new String[] {"装备"});
        assertEquals(401, hero.getEquipment(1).itemId);
        assertNull(bagSlot(6));
        // Equipping 401 again adds its 4 defense back.
        assertEquals(defense + 4, hero.getDefense());
    }

    @Test(timeout = 30000)
    public void weaponUpgradedForItsCostInStones() throws Exception {
        Hero hero = stage.party[0];
        stage.addItemById(701, 3);
        openMenu(2);
        // Three stones pay the upgrade: weapon 301 becomes 302 and no stones remain.
        press(53, new String[] {"升级"});
        assertEquals(302, hero.getEquipment(0).itemId);
        assertEquals(0, stage.countCoins(701));
        assertNull(bagSlot(6));
    }

    @Test(timeout = 30000)
    public void weaponNotUpgradedWhenStonesAreShortAndUnpaid() throws Exception {
        Hero hero = stage.party[0];
        stage.addItemById(701, 2);
        openMenu(2);
        // Two stones are short; the second pick answers the offer that follows, and neither weapon
        // nor stones change.
        press(53, new String[] {"升级", "购买"});
        assertEquals(301, hero.getEquipment(0).itemId);
        assertEquals(2, stage.countCoins(701));
    }

    @Test(timeout = 30000)
    public void skillLevelRaisedForStones() throws Exception {
        stage.addItemById(701, 2);
        openMenu(3);
        // Two stones raise skill 201 from level 1 to 2 and are all spent.
        press(53, new String[] {"升级"});
        assertEquals(2, stage.party[0].findSkill(201).level);
        assertEquals(0, stage.countCoins(701));
    }

    @Test(timeout = 30000)
    public void innerArtAtLevelNineTeachesItsSkill() throws Exception {
        Hero hero = stage.party[0];
        // With every attribute at 8, the one upgraded is the only one at 9, which is how the test
        // finds it afterwards.
        for (int i = 0; i < hero.attributes.length; i++) {
            hero.attributes[i].level = 8;
        }
        stage.addItemById(701, 5);
        openMenu(4);
        press(53, new String[] {"升级"});
        AttributeEffect art = null;
        for (int i = 0; i < hero.attributes.length; i++) {
            if (hero.attributes[i].level == 9) {
                art = hero.attributes[i];
            }
        }
        assertNotNull(art);
        // Reaching 9 teaches the skill listed for its type; the upgrade spends the 5 stones and
        // leaves energy at 25.
        assertNotNull(hero.findSkill(AttributeEffect.itemIds[art.type]));
        assertEquals(0, stage.countCoins(701));
        assertEquals(25, stage.energy);
    }

    @Test(timeout = 30000)
    public void skillLearnedOrRelearnedAtTheLevelAsked() throws Exception {
        Hero hero = stage.party[0];
        // The level passed is set whether the skill is already known (201) or new (2001).
        hero.addSkill(GameData.findSkill(201), 4);
        hero.addSkill(GameData.findSkill(2001), 3);
        assertEquals(4, hero.findSkill(201).level);
        assertEquals(3, hero.findSkill(2001).level);
    }

    @Test(timeout = 30000)
    public void skillRecordInAListShowsItsCost() throws Exception {
        final Vector drawn = new Vector();
        ItemRecord skill = GameData.findSkill(201);
        // The Graphics only records each drawString text; element 1 is the second string drawn,
        // which must be the first entry of mpCostByLevel.
        skill.draw(new Graphics() {
            public void setColor(int rgb) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                drawn.addElement(text);
            }
        }, 0, 0, 100, false);
        assertEquals("" + skill.mpCostByLevel[0], drawn.elementAt(1));
    }

    @Test(timeout = 30000)
    public void questPageListsTheMainAndSideQuests() throws Exception {
        SkillEntry main = new SkillEntry();
        main.type = 1;
        main.isMain = true;
        main.name = "剿灭山贼";
        SkillEntry side = new SkillEntry();
        side.type = 2;
        side.name = "寻找石碑";
        stage.addQuest(main);
        stage.addQuest(side);
        openMenu(5);
        ItemList list = (ItemList) field(MapMenuPage.class, "questList").get(page(5));
        assertEquals(2, list.getItemCount());
        // The main quest comes first and is selected; 56 moves the selection to the side quest.
        assertEquals(main, list.getSelectedItem());
        press(56, new String[0]);
        assertEquals(side, list.getSelectedItem());
    }

    @Test(timeout = 30000)
    public void titlesPageShowsTheTitlesAndTheDiscoveriesMade() throws Exception {
        // Unlocking 3000 and raising exploration before selectTitle gives the title shown in the
        // page header.
        stage.setUnlocked(3000);
        stage.exploration += 10;
        stage.selectTitle();
        openMenu(6);
        assertEquals("称号:江湖新秀", page(6).title);
        ItemList list = (ItemList) field(ServerListPage.class, "itemList").get(page(6));
        assertEquals(3, list.getItemCount());
        // 54 switches the list to the discoveries, which hold only entry 3000.
        press(54, new String[0]);
        assertEquals(1, list.getItemCount());
        assertEquals(3000, ((Item) list.getSelectedItem()).itemId);
    }

    @Test(timeout = 30000)
    public void settingsSaveUploadVolumeAndBackToTitle() throws Exception {
        // The stage is shown with the player on, so the screens it opens get their keys; the first
        // entry must then save gold 123.
        playing = true;
        stage.show();
        playing = false;
        stage.gold = 123;
        openMenu(7);
        press(53, new String[0]);
        assertEquals(123, GameData.loadGame().gold);
        press(56, new String[0]);
        // 确定 confirms the next entry, after which energy is 0.
        press(53, new String[] {"确定"});
        assertEquals(0, stage.energy);
        press(56, new String[0]);
        // The third entry returns false and the menu stays open; the fourth closes it and ends the
        // game.
        assertFalse(press(53, new String[0]));
        press(56, new String[0]);
        assertTrue(press(53, new String[0]));
        assertTrue(stage.gameOver);
    }

    @Test(timeout = 30000)
    public void equipChoiceWithoutHeaderGetsTheHeaderRoom() throws Exception {
        EquipChoice choice = new EquipChoice(stage.party[0], 1, stage.getSlotsByType(6));
        new CaptionPanel(choice, false);
        // Without a header the panel gives the choice the whole game height less 8.
        assertEquals(GameScreen.gameHeight - 8, choice.height);
    }

    @Test(timeout = 30000)
    public void choiceThatMustBeMadeIgnoresTheCancelKey() throws Exception {
        // With the last argument false, -7 is ignored and handleKey returns false for both
        // constructors.
        assertFalse(new OptionDialog("要上传成就吗?", StageScreen.cancelOkLabels, false).handleKey(-7, -7));
        assertFalse(new OptionDialog(StageScreen.cancelOkLabels, false).handleKey(-7, -7));
    }

    @Test(timeout = 30000)
    public void menuWithoutOverviewPaintsEntersAPageAndLeaves() throws Exception {
        // A null first argument gives a menu without overview, which starts on its only page.
        menu = new TabbedPanel(null, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
        menu.addPage(new SettingsMenu());
        menu.show();
        shot();
        assertFalse(press(53, new String[0]));
        shot();
        assertFalse(press(-7, new String[0]));
        shot();
        assertTrue(press(-7, new String[0]));
    }

    @Test(timeout = 30000)
    public void tabsOfAShortMenuStayInsideIt() throws Exception {
        int height = GameScreen.gameHeight;
        // Lowered only while the menu is built and restored in finally, so later tests see the
        // real height even if openMenu throws.
        GameScreen.gameHeight = 120;
        try {
            openMenu(-1);
        } finally {
            GameScreen.gameHeight = height;
        }
        int[] rgb = shot();
        // The band x 5..29, y 130..144 lies below a 120-pixel menu; each pixel there must match
        // the bottom-right pixel (175, 219), index 219 * 176 + 175, taken as the background, so no
        // tab is drawn there.
        for (int y = 130; y < 145; y++) {
            for (int x = 5; x < 30; x++) {
                assertEquals(rgb[219 * 176 + 175], rgb[y * 176 + x]);
            }
        }
    }
}
