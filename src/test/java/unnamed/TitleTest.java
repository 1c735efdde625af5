/*
 * Checks start-up, the intro battle, the title menu and data loading by running the game's screens
 * on their own threads and sampling pixels of GameScreen's back buffer. Keys go to GameScreen's
 * private keyPressed and keyReleased by reflection. frame copies the buffer as RGB, and count,
 * light and colourOf match exact colours, often the centre pixel of an image the game itself
 * loads. boot reads the JAD, makes the MIDlet and canvas, and runs LoadingScreen once per JVM,
 * recording what it saw in static flags that the first test asserts. Later tests start TitleMenu
 * or BattleScene with play, press keys and leave through exitFrom so the screen thread ends.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.util.JadProperties;

import game.BattleScene;
import game.GameMIDlet;
import game.GameScreen;

/** Issue 3: start-up, the intro battle and the title menu's own screens, run as GameScreen.run runs them. */
public class TitleTest {
    /**
     * Static, so LoadingScreen runs once per JVM and its flags are shared by every test.
     */
    private static boolean loaded;
    /**
     * GameData.volumeIndex as boot found it right after the volume box closed.
     */
    private static int volumeSet;
    /**
     * Set while boot polls frames; each is ORed in, so a colour seen once stays seen.
     */
    private static boolean splashSeen, iconSeen, logoSeen, tipSeen, percentSeen, volumeBoxSeen;

    /** The MIDlet and its canvas as GameMIDlet.startApp makes them (without the game thread), then the real start-up once.
     *  A 5 first lifts the pause that an earlier test's exit page left (it hid the canvas). */
    private static synchronized void boot() throws Exception {
        Host.start();
        // Reads the JadProperties held by the emulator's Common singleton, both fields reached by
        // reflection.
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        Field field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        JadProperties jad = (JadProperties) field.get(f.get(null));
        // The JAD file is read only if no MIDlet-Version is set yet, so repeated boots don't read
        // it again.
        if (jad.getProperty("MIDlet-Version") == null) {
            jad.read(new FileInputStream("wudang.jad"));
        }
        if (GameMIDlet.instance == null) {
            new GameMIDlet();
        }
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
        }
        call("keyPressed", Canvas.KEY_NUM5);
        // Drops the 5 so it does not reach the next screen as input.
        GameScreen.clearKeys();
        if (loaded) {
            return;
        }
        loaded = true;
        // Reference colours are the centre pixels of the splash, icon and logo images, taken
        // before the loading screen starts drawing.
        int startup = colourOf(GameUtils.loadImage("/startup.png"));
        int icon = colourOf(GameUtils.loadImage("/sns_icon0.png"));
        int logo = colourOf(GameUtils.loadImage("/logo11.png"));
        Thread t = play(new LoadingScreen());
        long end = System.currentTimeMillis() + 20000;
        // Samples a frame every 20 ms for up to 20 s, and stops once the volume box appears.
        while (!volumeBoxSeen && System.currentTimeMillis() < end) {
            int[] p = frame();
            splashSeen |= count(p, startup) > 0;
            // The icon only counts after the splash has been seen.
            iconSeen |= splashSeen && count(p, icon) > 0;
            logoSeen |= count(p, logo) > 0;
            // A frame counts as black when more than half its pixels are 0; for 176×220 that is
            // over 19360.
            boolean black = count(p, 0) > p.length / 2;
            percentSeen |= black && count(p, 0x614d39) > 0;
            // The tip needs, besides the colour of the percentage screen, more than 20 grey-white
            // pixels of text.
            tipSeen |= black && count(p, 0x614d39) > 0 && light(p) > 20;
            // Assigned, not ORed, but the loop ends as soon as both colours appear in one frame.
            volumeBoxSeen = count(p, 9666913) > 0 && count(p, 12955798) > 0;
            Thread.sleep(20);
        }
        // 6, 6 and 5 move the volume choice and confirm; the first test expects the stored index
        // to be 2.
        keys(new int[] { Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5 });
        // Waits up to 3 s for the loading screen's thread to return.
        t.join(3000);
        volumeSet = GameData.volumeIndex;
    }

    private static Thread play(final ModalScreen screen) {
        Thread t = new Thread() {
            public void run() {
                screen.run();
            }
        };
        t.start();
        // 300 ms lets the screen draw its first frame before the caller samples.
        sleep(300);
        return t;
    }

    private static int[] frame() {
        // The cast reaches the image behind the emulator's graphics, so the frame drawn so far can
        // be read.
        Image img = (Image) ((J2SEDisplayGraphics) GameScreen.bufferGraphics).getImage();
        int[] p = new int[img.getWidth() * img.getHeight()];
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < p.length; i++) {
            // Clears the alpha byte so pixels compare directly with 0xRRGGBB values.
            p[i] &= 0xffffff;
        }
        return p;
    }

    private static int count(int[] p, int colour) {
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            if (p[i] == colour) {
                n++;
            }
        }
        return n;
    }

    /** Pixels of white text on black (grey levels from anti-aliasing). */
    private static int light(int[] p) {
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            // r needs no mask because frame already cleared the top byte.
            int r = p[i] >> 16, g = p[i] >> 8 & 255, b = p[i] & 255;
            // Equal channels of at least 0x80: 0x808080 counts, 0x7f7f7f does not.
            if (r == g && g == b && r >= 0x80) {
                n++;
            }
        }
        return n;
    }

    private static int colourOf(Image img) {
        int[] p = new int[1];
        // One pixel at the image centre: for a 176×220 image that is (88, 110).
        img.getRGB(p, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
        return p[0] & 0xffffff;
    }

    /** The platform's key events, as MicroEmulator delivers them to the canvas; after 4/6 it waits for the arrows (the band has eased). */
    private static void key(int code) throws Exception {
        // Holds the key 100 ms, then allows 300 ms after release.
        call("keyPressed", code);
        sleep(100);
        call("keyReleased", code);
        sleep(300);
        // After 4 or 6 only, waits up to 100 × 20 ms = 2 s until the arrow image's colour is back
        // in the frame.
        for (int i = 0; i < 100 && (code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6) && count(frame(), colourOf(GameData.bigArrowImage)) == 0; i++) {
            sleep(20);
        }
    }

    private static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    private static void call(String name, int code) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        // Needs GameScreen.instance, so boot must have made it first.
        m.invoke(GameScreen.instance, code);
    }

    private static void sleep(long ms) {
        try {
            // An interrupt just ends the wait early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private static void noSave() {
        try {
            // Without the WD store the title starts without a save; the exception when no store
            // exists is ignored.
            RecordStore.deleteRecordStore("WD");
        } catch (Exception e) {
        }
    }

    @Test
    public void startUpShowsSplashesTipPercentAndVolumeBox() throws Exception {
        boot();
        assertTrue("splashSeen", splashSeen);
        assertTrue("iconSeen", iconSeen);
        assertTrue("logoSeen", logoSeen);
        assertTrue("percentSeen", percentSeen);
        assertTrue("tipSeen", tipSeen);
        assertTrue("volumeBoxSeen", volumeBoxSeen);
        assertNotNull(GameData.bigArrowImage);
        assertNotNull(GameData.menuPack);
        // The index the start-up keys 6, 6, 5 left.
        assertEquals(2, volumeSet);
    }

    @Test
    public void volumeBoxRightSoftKeyLeavesWithoutSetting() throws Exception {
        boot();
        // Set to 1 first, so an unchanged 1 afterwards shows -7 left without storing the 6 move.
        GameData.volumeIndex = 1;
        Thread t = new Thread() {
            public void run() {
                // showVolumeMenu returns only when the box closes, so it runs on its own thread
                // while the keys arrive.
                LoadingScreen.showVolumeMenu();
            }
        };
        t.start();
        sleep(200);
        keys(new int[] { Canvas.KEY_NUM6, -7 });
        t.join(2000);
        // The box must close within 2 s of -7.
        assertFalse(t.isAlive());
        assertEquals(1, GameData.volumeIndex);
    }

    @Test
    public void introPlaysThreeScenesWithBadgesDeathsAndWhiteWipe() throws Exception {
        boot();
        // Seven reference colours: the three backgrounds, the miss and strike badges, and the
        // first frames of a_m21 and a_dead.
        int[] colours = { colourOf(GameUtils.loadImage("/bg_1.png")), colourOf(GameUtils.loadImage("/bg_3.png")),
                colourOf(GameUtils.loadImage("/bg_2.png")), colourOf(ResourcePack.open("/battle.pak").getImage("miss.png")),
                colourOf(ResourcePack.open("/battle.pak").getImage("strike.png")),
                colourOf(FrameSet.load("a_m21").entries[0].image), colourOf(FrameSet.load("a_dead").entries[0].image) };
        boolean[] seen = new boolean[colours.length];
        Thread t = play(new BattleScene());
        // Samples until the scene's thread ends, checking every colour in each frame.
        while (t.isAlive()) {
            int[] p = frame();
            for (int i = 0; i < colours.length; i++) {
                seen[i] |= count(p, colours[i]) > 0;
            }
            Thread.sleep(10);
        }
        for (int i = 0; i < colours.length; i++) {
            assertTrue("colour " + i, seen[i]);
        }
        int[] p = frame();
        // Index is row × width + column, so this is the centre pixel, which the final white wipe
        // leaves at 0xffffff.
        assertEquals(0xffffff, p[GameScreen.centerY * GameScreen.screenWidth + GameScreen.centerX]);
    }

    @Test
    public void anyKeySkipsTheIntro() throws Exception {
        boot();
        Thread t = play(new BattleScene());
        // 1 is an ordinary key; the scene must end within 1 s.
        key(Canvas.KEY_NUM1);
        t.join(1000);
        assertFalse(t.isAlive());
    }

    @Test
    public void titleWithSaveStartsOnContinueAndLeftSoftKeyChooses() throws Exception {
        boot();
        // A minimal save: the arrays are empty and statValues has three zeros, enough for toBytes
        // and for the title to find a save.
        CharacterData save = new CharacterData();
        save.mapTitle = "武当";
        save.mapRecords = new byte[0][];
        save.inventory = new ItemSlot[0];
        save.switchValues = new byte[0];
        save.heroes = new Hero[0];
        save.statValues = new short[3];
        GameUtils.saveRecord("WD", save.toBytes());
        Thread t = play(new TitleMenu());
        int[] p = frame();
        assertTrue(count(p, colourOf(GameUtils.loadImage("/title.png"))) > 0);
        // Pure red is taken as the version text.
        assertTrue("the version", count(p, 0xff0000) > 0);
        assertTrue("the arrows", count(p, colourOf(GameData.bigArrowImage)) > 0);
        key(Canvas.KEY_NUM6);
        // One 6 from 继续游戏, then the left soft key -6 chooses the item under the cursor.
        key(-6);
        assertTrue("the volume box of 系统设置, one right of 继续游戏", count(frame(), 9666913) > 0);
        key(-7);
        // Removed before leaving, so later tests start without a save.
        noSave();
        exitFrom(t, 2);
    }

    /** Moves the cursor from the item at index to 退出游戏: 5 opens the exit page, its left soft key ends the menu. */
    private static void exitFrom(Thread t, int index) throws Exception {
        // Presses 6 (7 − index) times, so 退出游戏 sits at index 7; from index 2 that is five presses.
        for (int i = index; i < 7; i++) {
            key(Canvas.KEY_NUM6);
        }
        key(Canvas.KEY_NUM5);
        // Gives the exit page time to open before its soft key is sent.
        sleep(500);
        // The left soft key goes straight to the exit page's own keyPressed.
        ScreenshotEditor.instance.keyPressed(-6);
        t.join(3000);
        assertFalse(t.isAlive());
    }

    @Test
    public void continueWithoutSaveShowsNoSaveForTwoSeconds() throws Exception {
        boot();
        noSave();
        Thread t = play(new TitleMenu());
        // Gives the menu time to draw before the baseline is counted.
        sleep(300);
        int fill = colourOf(GameData.panelFillImage);
        // Baseline count of the panel fill colour already on the title.
        int band = count(frame(), fill);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM5);
        long shown = System.currentTimeMillis();
        // The no-save message adds over 100 pixels of that fill.
        assertTrue(count(frame(), fill) > band + 100);
        while (count(frame(), fill) > band + 100 && System.currentTimeMillis() - shown < 5000) {
            Thread.sleep(20);
        }
        long gone = System.currentTimeMillis() - shown;
        // The message must vanish between 1.5 s and 4 s after 5, around its two seconds.
        assertTrue("shown " + gone + " ms", gone > 1500 && gone < 4000);
        exitFrom(t, 1);
    }

    @Test
    public void settingsShowsTheVolumeBoxOverTheTitle() throws Exception {
        boot();
        noSave();
        // Set to 0 so the check after 4 and 5 can see the choice change to 4.
        GameData.volumeIndex = 0;
        Thread t = play(new TitleMenu());
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM5);
        int[] p = frame();
        assertTrue(count(p, 9666913) > 0);
        assertTrue(count(p, colourOf(GameUtils.loadImage("/title.png"))) > 0);
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM5);
        assertEquals(4, GameData.volumeIndex);
        assertEquals(0, count(frame(), 9666913));
        exitFrom(t, 2);
    }

    @Test
    public void helpScrollsWithEightAndClosesWithFiveAboutWithRightSoftKey() throws Exception {
        boot();
        noSave();
        Thread t = play(new TitleMenu());
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM5);
        int[] top = frame();
        // The help panel covers over 1000 pixels of the default fill.
        assertTrue(count(top, FramePanel.defaultFillColor) > 1000);
        // 8 is held 600 ms so the text scrolls before release.
        call("keyPressed", Canvas.KEY_NUM8);
        sleep(600);
        call("keyReleased", Canvas.KEY_NUM8);
        sleep(150);
        int[] scrolled = frame();
        assertTrue(count(scrolled, FramePanel.defaultFillColor) > 1000);
        // The panel stays, but the frame must differ from the first one.
        assertFalse(java.util.Arrays.equals(top, scrolled));
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM5);
        // 2 and 5 close help, leaving no panel fill.
        assertEquals(0, count(frame(), FramePanel.defaultFillColor));
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM5);
        assertTrue(count(frame(), FramePanel.defaultFillColor) > 1000);
        // -7 closes the about panel.
        key(-7);
        assertEquals(0, count(frame(), FramePanel.defaultFillColor));
        exitFrom(t, 6);
    }

    @Test
    public void hiddenCanvasPausesAndOnlyFiveResumes() throws Exception {
        boot();
        // hideNotify and paint are reached by reflection, as the platform would call them.
        Method hide = GameScreen.class.getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        Method paint = GameScreen.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        // The back buffer is filled green, so any green in the painted image shows paint copied
        // the buffer.
        GameScreen.fillScreen(GameScreen.bufferGraphics, 0x00ff00);
        Image shown = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        hide.invoke(GameScreen.instance);
        paint.invoke(GameScreen.instance, shown.getGraphics());
        int[] p = new int[GameScreen.screenWidth * GameScreen.screenHeight];
        shown.getRGB(p, 0, GameScreen.screenWidth, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        for (int i = 0; i < p.length; i++) {
            p[i] &= 0xffffff;
        }
        // While paused, paint shows none of the green buffer but does draw white.
        assertEquals(0, count(p, 0x00ff00));
        assertTrue(count(p, 0xffffff) > 0);
        GameScreen.clearKeys();
        key(Canvas.KEY_NUM6);
        // While paused, 6 is swallowed; 5 resumes but is not passed on either, so both read 0.
        assertEquals(0, GameScreen.consumeKey());
        key(Canvas.KEY_NUM5);
        assertEquals(0, GameScreen.consumeKey());
        paint.invoke(GameScreen.instance, shown.getGraphics());
        shown.getRGB(p, 0, GameScreen.screenWidth, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // After resuming, paint copies the green buffer again.
        assertEquals(0x00ff00, p[0] & 0xffffff);
        key(Canvas.KEY_NUM6);
        assertEquals(Canvas.KEY_NUM6, GameScreen.consumeKey());
    }

    private static Object staticField(Class owner, String name) throws Exception {
        // Reads a static field whatever its access; owner may be a class from Host.chunked.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A pack whose stream gives a few bytes a read is read whole. */
    @Test
    public void packReadInSmallChunksIsWhole() throws Exception {
        Host.start();
        // Host.chunked returns a separate Class, so its members are reached by reflection and
        // compared with the normal class's.
        Class pack = Host.chunked("unnamed.ResourcePack");
        Object chunked = pack.getMethod("open", new Class[] {String.class}).invoke(null, new Object[] {"/c.pak"});
        Field blobs = pack.getDeclaredField("blobs");
        blobs.setAccessible(true);
        Field shipped = ResourcePack.class.getDeclaredField("blobs");
        shipped.setAccessible(true);
        // The blobs read through small chunks must equal those of the normal pack, element by
        // element.
        assertArrayEquals((Object[]) shipped.get(ResourcePack.open("/c.pak")), (Object[]) blobs.get(chunked));
    }

    /** Items, monsters and discoveries whose streams give a few bytes a read are read whole. */
    @Test
    public void gameDataReadInSmallChunksIsWhole() throws Exception {
        Host.start();
        Class data = Host.chunked("unnamed.GameData");
        // Loads items, monsters and discovery 3001 through the chunked copy of GameData.
        data.getMethod("loadItemIndex", new Class[0]).invoke(null, new Object[0]);
        Method sprites = data.getDeclaredMethod("loadMonsterIndex", new Class[0]);
        sprites.setAccessible(true);
        sprites.invoke(null, new Object[0]);
        ListItem found = (ListItem) data.getMethod("findDiscovery", new Class[] {int.class}).invoke(null, new Object[] {Integer.valueOf(3001)});
        // Repeats the same loads on the normal GameData for comparison.
        GameData.loadItemIndex();
        Method shipped = GameData.class.getDeclaredMethod("loadMonsterIndex", new Class[0]);
        shipped.setAccessible(true);
        shipped.invoke(null, new Object[0]);
        assertArrayEquals((byte[]) staticField(GameData.class, "itemData"), (byte[]) staticField(data, "itemData"));
        assertArrayEquals((byte[]) staticField(GameData.class, "monsterData"), (byte[]) staticField(data, "monsterData"));
        assertEquals(GameData.findDiscovery(3001).name, found.name);
    }
}
