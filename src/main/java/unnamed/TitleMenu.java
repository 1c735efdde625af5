package unnamed;

import game.GameMIDlet;
import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu screen with title image and menu items.
 *
 * Left/right cycles through the items; the selected item is shown
 * inside a band that grows to the item's text width.
 */
public final class TitleMenu extends ModalScreen {
    /** Title background image. */
    private Image titleImage = null;
    /** MIDlet version string shown in the top-left corner. */
    private String version = "null";
    /** Index of the currently highlighted menu item. */
    private int selectedIndex = 0;
    /** Pixel width of the currently selected item's text. */
    private int itemTextWidth = 0;
    /** Animated scroll offset for the selected item (eases toward itemTextWidth). */
    private int scrollOffset = 0;
    /** Frame counter for alternating the arrow animation. */
    private int animTick = 0;
    /** Y coordinate of the menu band (at 7/8 of the screen height). */
    private int baseY = (GameScreen.screenHeight * 7) / 8;
    /** Menu item labels. */
    private static String[] menuItems = {
        "新的游戏",     // 0: Start new game
        "继续游戏",     // 1: Continue from save
        "系统设置",     // 2: System settings (volume)
        "口袋神兽三国志", // 3: Promotion page for another game
        "游戏社区",     // 4: Game community
        "游戏帮助",     // 5: Game help text screen
        "关于游戏",     // 6: Credits / about screen
        "退出游戏"      // 7: Exit game
    };
    /**
     * Menu with one visible item at a time. Items are matched by label, so reordering menuItems
     * does not break the dispatch in activateSelected.
     */
    public TitleMenu() {
        super(2);
    }

    /**
     * Paint the title background, menu band, and version string.
     */
    public final void paint(Graphics g, int x, int y) {
        GameScreen.fillScreen(g, 0xFFFFFF);
        // Draw centered title image
        GameUtils.drawImage(g, titleImage,
                       GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);

        // Draw menu band (panel) centered near bottom
        int panelX = GameScreen.centerX
                           - (scrollOffset + GameData.bigArrowImage.getWidth() * 4) / 2;
        MessageBox.drawPanel(g, panelX - GameData.panelCornerImage.getWidth(), baseY - GameData.panelCornerImage.getHeight(),
                       scrollOffset + GameData.bigArrowImage.getWidth() * 4 + GameData.panelCornerImage.getWidth() * 2,
                       GameUtils.fontHeight + (GameData.panelCornerImage.getHeight() << 1), 0xf2ddbd);
        // Text and arrows are drawn only once the band has reached full width. animTick advances
        // only then.
        if (scrollOffset == itemTextWidth) {
            // Draw selected item text (centered)
            g.setColor(0);
            g.drawString(menuItems[selectedIndex], GameScreen.centerX, baseY, 17);
            // Animated arrows on either side of the item
            animTick = (animTick + 1) % 20;
            // animTick / 5 moves each arrow up to 3 pixels over a 20-frame cycle.
            GameUtils.drawImage(g, GameData.bigArrowImage,
                           panelX + GameData.bigArrowImage.getWidth() - 2 - animTick / 5,
                           baseY + GameUtils.fontHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            GameUtils.drawImageAligned(g, GameData.bigArrowImage,
                           2, panelX + 2
                                 + (scrollOffset + GameData.bigArrowImage.getWidth() * 4)
                                 - (GameData.bigArrowImage.getWidth() << 1) + animTick / 5,
                           baseY + GameUtils.fontHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }
        // Anchor 20 is TOP | LEFT.
        GameUtils.drawTextOutline(g, 0, 0xff0000, version, 0, 0, 20);
    }

    /**
     * Load title image, version property, and background music on entry.
     * Also restore the selected menu item to "继续游戏" if a save exists.
     */
    public final void show() {
        super.show();
        // The resource index and saved state are loaded before any image or music.
        ResourceIndex.open("/ref.dat");
        ServiceScreen.loadState();
        this.titleImage = GameUtils.loadImage("/title.png");
        version = GameMIDlet.instance.getAppProperty("MIDlet-Version");
        GameData.playMusic(4, -1, GameData.volumeIndex);
        itemTextWidth = GameUtils.defaultFont.stringWidth(menuItems[selectedIndex]);
        // When a save exists, the selection starts on the continue item.
        if (GameData.loadGame() != null) {
            for (int i = 0; i < menuItems.length; i++) {
                if (menuItems[i].equals("继续游戏")) {
                    selectedIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * @return {@code true} if a menu item activation caused screen transition
     */
    public final boolean tick() {
        // While the band is still easing, keys are not read; only the frame is redrawn.
        if (scrollOffset != itemTextWidth) {
            scrollOffset = GameUtils.easeToward(scrollOffset, itemTextWidth);
            paint(GameScreen.bufferGraphics, 0, 0);
            GameScreen.instance.tickFps();
            return false;
        }
        int key = GameScreen.consumeKey();
        boolean activated = false;
        switch (key) {
        case Canvas.KEY_NUM4: //左
            selectedIndex = (selectedIndex - 1 + menuItems.length) % menuItems.length;
            itemTextWidth = GameUtils.defaultFont.stringWidth(menuItems[selectedIndex]);
            // Restarting from 0 makes the band regrow for the new item.
            scrollOffset = 0;
            break;
        case Canvas.KEY_NUM6: //右
            selectedIndex = (selectedIndex + 1 + menuItems.length) % menuItems.length;
            itemTextWidth = GameUtils.defaultFont.stringWidth(menuItems[selectedIndex]);
            scrollOffset = 0;
            break;
        case Canvas.KEY_NUM5: //确定
            activated = activateSelected();
            break;
        default:
            // Key code -6 also activates. It is the same code passed as a soft key to
            // ScreenshotEditor.launch.
            if (key == 0xFFFFFFFA) {
                activated = activateSelected();
            }
        }
        paint(GameScreen.bufferGraphics, 0, 0);
        GameScreen.instance.tickFps();
        return activated;
    }

    /**
     * Dispatch the selected menu item to its handler.
     *
     * Handles: new game, continue, exit, about, help, settings, and community.
     *
     * @return {@code true} if the action destroys this screen (exit)
     */
    private boolean activateSelected() {
        String itemLabel;
        // The title image is released before a stage runs and reloaded by reloadTitle once run
        // returns.
        if ((itemLabel = menuItems[selectedIndex]).equals("新的游戏")) {
            titleImage = null;
            StageScreen stage = new StageScreen(1, 26, 25);
            stage.rebuildParty();
            stage.run();
            reloadTitle();
        }
        else if (itemLabel.equals("继续游戏")) {
            CharacterData saveData;
            // The save is loaded again here, so a missing save gives a message instead of a stage.
            if ((saveData = GameData.loadGame()) == null) {
                (new MessageBox("没有存档", 2000L)).run();
                return false;
            }
            titleImage = null;
            StageScreen stage = new StageScreen(1, 1, 1);
            stage.restoreSnapshot(saveData);
            stage.run();
            reloadTitle();
        }
        else {
            if (itemLabel.equals("退出游戏")) {
                try {
                    ScreenshotEditor.leftTextIndex = 1;
                    ScreenshotEditor.setJumpMode((byte)2);
                    ScreenshotEditor.launch(GameMIDlet.instance, GameScreen.instance, "8402", "武当七侠", "10",
                            GameScreen.screenWidth, GameScreen.screenHeight, -6, -7);
                }
                catch (Exception e) {}
                // Returns true even if launch threw, so choosing exit always ends this screen.
                return true;
            }
            if (itemLabel.equals("关于游戏")) {
                InfoScreen infoScreen = new InfoScreen("关于", "<<武当七侠>>\n样例科技出品\n范例发行商发行\n\n邮箱：\nservice@publisher.example\n电话：\n0000000000\n\n制作群：\n样例工作组\n策划：甲\n脚本：乙\n程序：丙\n主美术：丁\n地图：戊\n音乐：己");
                (new CaptionPanel(infoScreen, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight)).run();
            }
            else if (itemLabel.equals("游戏帮助")) {
                String dialogText = GameUtils.readTextFile("/help.dat");
                InfoScreen infoScreen = new InfoScreen("帮助", dialogText);
                (new CaptionPanel(infoScreen, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight)).run();
            }
            else if (itemLabel.equals("系统设置")) {
                LoadingScreen.showVolumeMenu();
            }
            else if (itemLabel.equals("口袋神兽三国志")) {
                String userAgent;
                String channelId;
                // Defaults are used when the UA or CP property is absent.
                if ((userAgent = GameMIDlet.instance.getAppProperty("UA")) == null) {
                    userAgent = "N73";
                }
                if ((channelId = GameMIDlet.instance.getAppProperty("CP")) == null) {
                    channelId = "0";
                }
                String inviteUrl = "http://publisher.example/g/cpg?_gc=8402" + "&_pgc=8401" + "&_ua=" + userAgent + "&_cp=" + channelId;
                ItemDetailPage detailScreen = new ItemDetailPage("关于", GameUtils.loadImage("/intro2.png"), "当天界的神兽坠落三国，当神仙的宠物成为了战争的武器。山川位移，天下大乱。五虎上将成为了御妖大师，卧龙凤雏拥有了驾驭魔怪的能力。北斗星君的三名弟子奉命来到蜀国，拯救这混乱而荒唐的三国世界......", inviteUrl);
                ModalScreen captionPanel = new CaptionPanel(detailScreen, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, false);
                captionPanel.rightIcon = 0;
                captionPanel.leftIcon = 0;
                captionPanel.showIcons = false;
                captionPanel.run();
            }
            else if (itemLabel.equals("游戏社区")) {
                ScreenshotEditor.setJumpMode((byte)0);
                try {
                    ScreenshotEditor.launch(GameMIDlet.instance, GameScreen.instance, "8402", "武当七侠", "10",
                            GameScreen.screenWidth, GameScreen.screenHeight, -6, -7);
                }
                catch (Exception e) {}
                // Cleared after the community launch returns or fails.
                ScreenshotEditor.instance = null;
            }
        }
        return false;
    }

    /**
     * Reload title image and restart menu music after returning from game.
     */
    private void reloadTitle() {
        titleImage = GameUtils.loadImage("/title.png");
        GameData.playMusic(4, -1, GameData.volumeIndex);
    }
}
