/*
 * Plays the start of a new game on map 1 against the shipped data: each test builds a StageScreen,
 * places the leader or holds keys, ticks the stage and checks map, tiles, switches, gold and the
 * bag. boot loads shared images once and starts a daemon player thread that presses 5 while
 * playing is set, and the second option of a choice when secondOption is set. The player and the
 * tests share GameScreen's private key fields; clearKeys after each scripted step keeps a leftover
 * press out of the next tick. The record store "WD" is deleted for each new game, so saves never
 * carry over between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import game.GameScreen;

/** Issue 4: the new game on map 1, walking, scripts, chests, save and continue, on the shipped data. */
public class MapTest {
    /**
     * Also marks boot as done: once set, boot returns straight after Host.start.
     */
    private static Field pressed;
    private static Field held;
    private static volatile boolean playing;
    private static volatile boolean secondOption;
    private StageScreen stage;

    /** The game's start-up as LoadingScreen does it (without splashes and the volume box). */
    private static void boot() throws Exception {
        Host.start();
        if (pressed != null) {
            return;
        }
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
        }
        GameData.dialogSprite = new AnimatedSprite(FrameSet.load("a_dialog"));
        ResourcePack pak = ResourcePack.open("/c.pak");
        FramePanel.softKeyBarImage = pak.getImage("/cmd_bg.png");
        FramePanel.cornerImage = pak.getImage("/corner.png");
        GameData.digitsImage = pak.getImage("num.png");
        GameData.bigArrowImage = pak.getImage("/bigarrow.png");
        GameData.panelCornerImage = pak.getImage("/ifo_1.png");
        GameData.panelTopImage = pak.getImage("/ifo_2.png");
        GameData.panelSideImage = pak.getImage("/ifo_3.png");
        GameData.panelFillImage = pak.getImage("/ifo_4.png");
        GameData.backKeyIcon = pak.getImage("r.png");
        GameData.serviceKeyIcon = pak.getImage("in.png");
        GameData.menuKeyIcon = pak.getImage("me.png");
        GameData.okKeyIcon = pak.getImage("o.png");
        GameData.upgradeKeyIcon = pak.getImage("upgrade.png");
        GameData.loadItemIndex();
        pressed = field(GameScreen.class, "pressedKey");
        held = field(GameScreen.class, "heldKey");
        final Stack screens = (Stack) field(ModalScreen.class, "stack").get(null);
        Thread player = new Thread() {
            public void run() {
                Object chosen = null;
                while (true) {
                    try {
                        // The player waits until the game has consumed the last key (pressedKey
                        // back to 0), so presses never pile up.
                        if (playing && pressed.getInt(null) == 0) {
                            Object top = screens.isEmpty() ? null : screens.peek();
                            int key = 53;
                            // chosen makes the 56 (KEY_NUM8) go once per dialog; the next round on
                            // the same dialog presses 53 and confirms the option now selected.
                            if (secondOption && top instanceof OptionDialog && top != chosen) {
                                key = 56;
                                chosen = top;
                            }
                            pressed.setInt(null, key);
                        }
                        Thread.sleep(60);
                    } catch (Exception e) {
                        // Any exception, such as an interrupt, ends the player thread.
                        return;
                    }
                }
            }
        };
        player.setDaemon(true);
        player.start();
    }

    private static Field field(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The player presses 5 on whatever shows (on a choice: the second option if asked). */
    private static void play(boolean on) {
        playing = on;
    }

    /** As TitleMenu's 新的游戏: the intro script is clicked through. */
    private StageScreen newGame() throws Exception {
        boot();
        try {
            // Removes a save left by an earlier test; the exception when no store exists is
            // ignored.
            RecordStore.deleteRecordStore("WD");
        } catch (Exception none) {
        }
        stage = new StageScreen(1, 26, 25);
        stage.rebuildParty();
        // The player runs while show plays the intro script, answering each of its screens with 5.
        play(true);
        stage.show();
        play(false);
        // Clears the last press the player made so the test's first tick starts without a key.
        GameScreen.clearKeys();
        return stage;
    }

    private void hold(int key, int ticks) throws Exception {
        // The key is held for exactly ticks frames, then released so later ticks do not keep
        // walking; hold(52, 3) takes the leader from tile 26 to 24, where the wall stops it.
        held.setInt(null, key);
        for (int i = 0; i < ticks; i++) {
            stage.tick();
        }
        held.setInt(null, 0);
    }

    /** The leader stands at (x, y) facing dir, and the player presses 5 (and 5 on all that follows). */
    private void talk(int x, int y, int dir, boolean second) throws Exception {
        // Offsets are pixels at 24 per tile: tile 26 becomes 624.
        stage.party[0].offsetX = x * 24;
        stage.party[0].offsetY = y * 24;
        stage.party[0].setFacing(dir);
        stage.map.centerOn(stage.party[0]);
        secondOption = second;
        // Set directly so the tick sees the 5 at once; the player then answers whatever that press
        // opens during the same tick.
        pressed.setInt(null, 53);
        play(true);
        stage.tick();
        play(false);
        // Reset so a later dialog in another step is not answered with the second option.
        secondOption = false;
        GameScreen.clearKeys();
    }

    @After
    public void leave() {
        // Stops the player and hides the stage so the next test begins without this one's screens.
        play(false);
        if (stage != null) {
            stage.hide();
        }
    }

    @Test
    public void newGameStartsOnMapOneAtTheStartTile() throws Exception {
        newGame();
        assertEquals(1, stage.map.mapId);
        assertEquals(26, stage.party[0].getTileX());
        assertEquals(25, stage.party[0].getTileY());
        assertEquals(2, stage.party.length);
        assertNotNull(stage.party[0].skillTable);
        assertEquals("武当弟子", stage.currentTitle.name);
        assertEquals(1, stage.getSwitch(0));
    }

    @Test
    public void walkingStopsAtTheWallAndTheFollowerTrails() throws Exception {
        newGame();
        hold(52, 3);
        assertEquals(24, stage.party[0].getTileX());
        assertEquals(25, stage.party[0].getTileY());
        assertEquals(25, stage.party[1].getTileX());
        assertEquals(1, stage.party[0].getFacing());
    }

    @Test
    public void theChoiceOfTheDaoistLeadsToItsBranch() throws Exception {
        newGame();
        // First the second option: switch 1 stays 0 and no item 101 is given; the first option
        // then sets the switch, gives 3 of 101 and the main quest.
        talk(26, 24, 3, true);
        assertEquals(0, stage.getSwitch(1));
        assertEquals(0, Host.count(stage, 101));
        talk(26, 24, 3, false);
        assertEquals(1, stage.getSwitch(1));
        assertEquals(3, Host.count(stage, 101));
        assertEquals("剿灭山贼", stage.mainQuest.name);
    }

    @Test
    public void aChestGivesItsGoldAndStaysOpen() throws Exception {
        newGame();
        int gold = stage.gold;
        // Object 17 is the chest beside the start; actionIndex goes from 0 to 1 and it turns
        // inactive once opened, along with 300 gold.
        MonsterEntity chest = stage.map.findObjectById(17);
        assertEquals(0, chest.actionIndex);
        talk(28, 26, 2, false);
        assertEquals(gold + 300, stage.gold);
        assertFalse(chest.active);
        assertEquals(1, chest.actionIndex);
    }

    @Test
    public void theDoorLeadsToMapTwoAndBack() throws Exception {
        newGame();
        stage.party[0].offsetX = 36 * 24;
        stage.party[0].offsetY = 9 * 24;
        // The player stays on through both map changes so any screen the door brings up is passed;
        // 2 (KEY_NUM2) from tile (36, 9) enters map 2 at (2, 8) and 4 (KEY_NUM4) leads back to map
        // 1 at x 35.
        play(true);
        hold(50, 2);
        assertEquals(2, stage.map.mapId);
        assertEquals(2, stage.party[0].getTileX());
        assertEquals(8, stage.party[0].getTileY());
        hold(52, 2);
        play(false);
        assertEquals(1, stage.map.mapId);
        assertEquals(35, stage.party[0].getTileX());
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so images with and without an alpha channel compare by colour alone.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aMapOfOneLayerIsDrawn() throws Exception {
        newGame();
        // Builds a one-layer map in memory that uses the t_grass sheet with 24-pixel cells, and
        // puts it in rawData so load parses these bytes rather than shipped data.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("test");
        out.writeByte(0);
        out.writeByte(1);
        out.writeInt(0);
        out.writeInt(0);
        out.write(new byte[] {1, 8, 8, 1});
        out.writeUTF("t_grass");
        out.writeByte(1);
        out.writeShort(24);
        out.writeShort(24);
        out.writeByte(0);
        out.writeUTF("");
        out.write(new byte[1 + 64 + 8]);
        TileMap map = new TileMap(9);
        field(TileMap.class, "rawData").set(map, bytes.toByteArray());
        map.load();
        map.loadImages();
        Image screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        map.draw(screen.getGraphics());
        // The screen pixel must equal a pixel of the grass image, which shows the layer was drawn
        // from that sheet.
        assertEquals(pixel(GameUtils.loadImage("/t_grass.png"), 12, 12), pixel(screen, 30, 30));
    }

    @Test
    public void aTileWiderThanTheGridIsCutAtItsFrameWidth() throws Exception {
        Host.start();
        // Two 48-pixel frames side by side: the left red, the right blue.
        Image sheet = Image.createImage(96, 24);
        Graphics g = sheet.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 48, 24);
        g.setColor(0x0000FF);
        g.fillRect(48, 0, 48, 24);
        MapTile tile = new MapTile(null);
        tile.image = sheet;
        tile.frameCount = 2;
        tile.frameWidth = 48;
        tile.frameHeight = 24;
        tile.columns = 2;
        tile.rows = 1;
        Image screen = Image.createImage(48, 24);
        tile.draw(screen.getGraphics(), 1, 1, 0, 24);
        // Blue at (10, 10) shows the right frame was taken whole at frameWidth 48, not cut to the
        // 24-pixel grid.
        assertEquals(0x0000FF, pixel(screen, 10, 10));
    }

    @Test
    public void withoutASaveThereIsNothingToContinue() throws Exception {
        newGame();
        // newGame deleted "WD", so there is no save for loadGame to return.
        assertNull(GameData.loadGame());
    }

    @Test
    public void aSaveIsReadBackIntoAStageScreen() throws Exception {
        newGame();
        stage.addGold(1234);
        stage.addItemById(101, 2);
        stage.activateHero(3);
        SkillEntry quest = new SkillEntry();
        quest.name = "寻找石碑";
        stage.addQuest(quest);
        // Talking at (31, 24) makes a save, as the non-null loadGame right after shows.
        talk(31, 24, 3, false);
        assertNotNull(GameData.loadGame());
        stage.hide();

        // The position given here is overwritten by restoreSnapshot, which must bring back map,
        // tile, gold, bag, quests, switches and the third hero.
        stage = new StageScreen(1, 1, 1);
        stage.restoreSnapshot(GameData.loadGame());
        stage.show();
        assertEquals(1, stage.map.mapId);
        assertEquals(31, stage.party[0].getTileX());
        assertEquals(24, stage.party[0].getTileY());
        assertEquals(1234, stage.gold);
        assertEquals(2, Host.count(stage, 101));
        assertEquals("寻找石碑", stage.sideQuests[0].name);
        assertEquals(1, stage.getSwitch(0));
        assertEquals(3, stage.party.length);
        assertEquals(150, stage.party[0].baseHp);
    }

    /** A script message (op 26, kind 1) longer than a screen: the text scrolls so that the line being written shows. */
    @Test
    public void aLongMessageShowsTheLineBeingWritten() throws Exception {
        boot();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append("武当山下道长有话说。");
        }
        ScrollTextPanel panel = new ScrollTextPanel(text.toString());
        // rows is how many text lines fit the screen; the loop runs past rows + 2 lines and stops
        // only mid-line (charIndex not 0), so a line is being written.
        int rows = GameScreen.screenHeight / GameUtils.fontHeight;
        while (field(ScrollTextPanel.class, "lineIndex").getInt(panel) < rows + 2 || field(ScrollTextPanel.class, "charIndex").getInt(panel) == 0) {
            panel.handleKey(0, 0);
        }
        Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        panel.paint(image.getGraphics(), 0, 0);
        // The band starting one line above the last full line to the bottom; for a 220-pixel
        // screen and 16-pixel font, (220 - 16) / 16 = 12, less 1 is 11, times 16 gives 176. Any
        // pixel there that is not black counts as text shown.
        int top = ((GameScreen.screenHeight - GameUtils.fontHeight) / GameUtils.fontHeight - 1) * GameUtils.fontHeight;
        int[] rgb = new int[GameScreen.screenWidth * (GameScreen.screenHeight - top)];
        image.getRGB(rgb, 0, GameScreen.screenWidth, 0, top, GameScreen.screenWidth, GameScreen.screenHeight - top);
        boolean written = false;
        for (int i = 0; i < rgb.length && !written; i++) {
            written = (rgb[i] & 0xFFFFFF) != 0;
        }
        assertTrue(written);
    }

    @Test
    public void testingTheRemovalOfAWholeStackLeavesItInItsSlot() throws Exception {
        newGame();
        // 255 of item 101 in two additions; index ends on the last slot that holds it.
        stage.addItemById(101, 200);
        stage.addItemById(101, 55);
        int index = -1;
        for (int i = 0; i < stage.inventory.length; i++) {
            if (stage.inventory[i] != null && stage.inventory[i].item.itemId == 101) {
                index = i;
            }
        }
        // A removal of all 255 reports 0 but only tests: the count and the slot's item stay as
        // they were.
        assertEquals(0, stage.testItemChange(101, -255));
        assertEquals(255, Host.count(stage, 101));
        assertEquals(101, stage.inventory[index].item.itemId);
    }

    @Test
    public void specialEventTwoWithoutItsHeroGoesOn() throws Exception {
        newGame();
        // Only heroes 0 and 1 are known, so the hero the event looks for is missing.
        stage.allHeroes = new Hero[] {stage.getHeroById(0), stage.getHeroById(1)};
        ServiceScreen.beautyUnlocked = true;
        ScriptNode.stage = stage;
        // ScriptNode.stage must be set before the node runs, as it acts on that stage; the event
        // must still run through and clear beautyUnlocked.
        ScriptNode.readNode(new DataInputStream(new ByteArrayInputStream(new byte[] {80, 2})), null).update(0);
        assertFalse(ServiceScreen.beautyUnlocked);
    }
}
