/*
 * A full-screen map screen that loads one TileMap at a time, moves the party on it, runs
 * encounters, treasure boxes and scripts, and draws the result. It also holds the party's lasting
 * state: gold, a 100-slot inventory, 256 switches, quests, unlock bits and per-map save records,
 * all packed by createSnapshot and unpacked by restoreSnapshot. requestMove and requestTarget only
 * record a pending destination. show(), the end of a walked tile and the end of a script then call
 * loadStage to do the switch. tick handles one frame of input, while walking, box opening and
 * scripts run their own blocking frame loops paced to about 50 ms per frame. The constructor
 * stores itself in the static instance field.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

/**
 * Keeps a list of byte records, one per visited map, so a map's state is saved when it is left and
 * restored when it is loaded again.
 */
public final class StageScreen extends ModalScreen {

    /**
     * Three values that only createSnapshot and restoreSnapshot read or write in this class.
     */
    private short[] statValues = new short[3];

    /** exploration points; they select the title */
    public short exploration = 0;

    /** gold */
    public int gold = 0;

    /** max gold */
    public static int goldCap = 99999;

    /** pending map id */
    private int pendingId = -1;

    /** pending map action type */
    private int pendingMode = 0;

    /** pending target id */
    private int pendingTargetId = -1;

    /** reload flag */
    private boolean reloadPending = false;

    /**
     * Queues map 1 at tile (x, y) so that the first show() loads it, registers this object as the
     * static instance, and covers the whole screen from the origin.
     */
    public StageScreen(int dummy, int x, int y) {
        super(1);
        requestMove(1, x, y);
        instance = this;
        posX = 0;
        posY = 0;
        width = GameScreen.screenWidth;
        height = GameScreen.screenHeight;
        initDefaults();
    }

    /**
     * initialize default icons
     */
    private void initDefaults() {
        // Soft-key icons shown while the map is idle; tick zeroes both while a menu runs and calls
        // this again afterwards to bring them back.
        leftIcon = 0x03;
        rightIcon = 0x05;
    }

    /**
     * request map transition
     *
     * @param mapId
     * @param x
     * @param y
     */
    public final void requestMove(int mapId, int x, int y) {
        // Only records the target, and no loading happens here. For example, requestMove(5, 3, 5)
        // later puts every party member at pixel (72, 120), because loadStage scales tile
        // coordinates by 24.
        reloadPending = true;
        pendingMode = 0;
        pendingId = mapId;
        pendingCol = x;
        pendingRow = y;
    }

    /**
     * request warp
     */
    public final void requestTarget(int key, int targetIndex) {
        // Same as requestMove, but loadStage copies the pixel position of map object targetIndex
        // on map key instead of using tile coordinates.
        reloadPending = true;
        pendingMode = 1;
        pendingId = key;
        pendingTargetId = targetIndex;
    }

    @Override
    public final void show() {
        // Every show() reloads the map held in pendingId, after the superclass has done its own
        // showing.
        super.show();
        loadStage();
    }

    /**
     * stage screen singleton
     */
    public static StageScreen instance = null;

    /** TileMaps data */
    public TileMap map = null;

    /**
     * Asks the current map for its state and files it by the unsigned value of its first byte. A
     * record with the same key is replaced, otherwise the array grows by one. For example, with
     * records keyed 1 and 4, saving map 4 overwrites the second entry, and saving map 7 makes a
     * third.
     */
    public final void saveMapRecord() {
        if (map != null) {
            byte[] data = map.saveState();
            if (data != null) {
                // The key is read unsigned, so a first byte of -1 counts as map 255, and keys
                // range from 0 to 255.
                int recordId = GameUtils.toUnsignedInt(data[0]);
                if (savedRecords != null) {
                    for (int i = savedRecords.length - 1; i >= 0; i--) {
                        if (GameUtils.toUnsignedInt(savedRecords[i][0]) == recordId) {
                            savedRecords[i] = data;
                            return;
                        }
                    }
                }
                if (savedRecords == null) {
                    savedRecords = new byte[1][];
                    savedRecords[0] = data;
                } else {
                    // Grows by copying into an array one slot longer; the new record goes last, so
                    // findRecord's search from the end meets it first.
                    byte[][] newRecords = new byte[savedRecords.length + 1][];
                    for (int i = 0; i < savedRecords.length; i++) {
                        newRecords[i] = savedRecords[i];
                    }
                    newRecords[newRecords.length - 1] = data;
                    savedRecords = newRecords;
                }
            }
        }
    }

    /**
     * One state record per map, with the map id in byte 0; it is shared with snapshots and
     * replaced by restoreSnapshot.
     */
    private byte[][] savedRecords = null;

    /** load map data */
    private void loadStage() {
        // The flag is cleared first, so a move requested by this map's entry scripts sets it again
        // and makes playEvent start a fresh loadStage instead of being lost.
        reloadPending = false;
        clearSoftKeys();
        // Wipes the screen out and resets blackout and the name popup so nothing from the old map
        // shows on the new one.
        GameUtils.wipeOutVertical(GameScreen.bufferGraphics, GameScreen.instance);
        blackout = false;
        popupText = null;

        // single map release and reload stuff
        saveMapRecord();
        // The outgoing map's state has just been saved; after restoreSnapshot map is already null,
        // so nothing from the old session is saved into the restored records.
        map = null;
        // Drops this screen's reference to the old map and asks the VM to collect, pausing 100 ms,
        // before the new map's data and images are loaded.
        System.gc();
        GameUtils.sleep(100);
        GameScreen.loadTip();
        GameScreen.drawProgress(10);
        // Loading order matters: map data, then images, then the saved record, then sprites, with
        // drawProgress steps of 10 to 50 between them.
        map = new TileMap(pendingId);
        map.load();
        GameScreen.drawProgress(20);
        map.loadImages();
        GameScreen.drawProgress(30);
        // A map that was never saved yields null here, which is passed straight to restoreState.
        byte[] stateData = findRecord(pendingId);
        map.restoreState(stateData);
        GameScreen.drawProgress(40);
        map.reloadSprites();
        GameScreen.drawProgress(50);
        // Every member gets the same position, so the followers start stacked on the leader and
        // spread out only as the leader walks.
        for (int i = 0; i < party.length; i++) {
            Hero actor = party[i];
            actor.updateAction(false);
            switch (pendingMode) {
                case 0: {
                    actor.offsetX = pendingCol * 24;
                    actor.offsetY = pendingRow * 24;
                }
                break;

                case 1: {
                    // If the target id is not found on the new map, the party falls back to pixel
                    // (0, 0).
                    Sprite target = map.findObjectById(pendingTargetId);
                    if (target != null) {
                        actor.offsetX = target.offsetX;
                        actor.offsetY = target.offsetY;
                    } else {
                        actor.offsetX = 0;
                        actor.offsetY = 0;
                    }
                }
                break;
            }
        }
        GameScreen.drawProgress(60);
        // The camera follows the leader and is centered at once, before the first frame is drawn.
        GameData.cameraMode = 1;
        GameData.cameraTarget = party[0];
        map.centerOn(party[0]);
        GameScreen.drawProgress(70);
        if (map != null && map.objects != null) {
            for (MonsterEntity obj : map.objects) {
                if (obj != null && obj.active && obj.state == 2) {
                    // Shift binds tighter than &, so this tests bit 0x04 of the top byte of flags.
                    // Matching state-2 objects are locked, made visible and cleared of
                    // respawnPending.
                    boolean opened = (obj.flags >> 24 & 0x04) != 0;
                    if (opened) {
                        obj.locked = true;
                        obj.respawnPending = false;
                        obj.visible = true;
                    }
                }
            }
        }
        GameScreen.drawProgress(80);

        // Keys are cleared around each entry event so presses made while loading do not reach the
        // scripts.
        GameScreen.clearKeys();
        // Event -2 runs without drawing, before the map is revealed; event -1 runs after the
        // reveal and redraws each frame. Either may start another loadStage through playEvent.
        playEvent(-2, false);
        GameScreen.drawProgress(100);
        GameScreen.clearTip();
        GameUtils.wipeRevealVertical(GameScreen.bufferGraphics, GameScreen.instance, this);
        GameScreen.clearKeys();

        // script trigger
        playEvent(-1, true);
        GameScreen.clearKeys();
        initDefaults();

        // Clears the pending destination once the party is placed.
        pendingId = -1;
        pendingCol = -1;
        pendingRow = -1;
    }

    /**
     * Tile coordinates used when pendingMode is 0; -1 after a load.
     */
    private int pendingCol = 0;

    private int pendingRow = 0;

    /** active objects list */
    public Vector actors = new Vector();

    /** overlay panels */
    public Vector overlays = new Vector();

    /**
     * Set when a battle that may not be lost is lost; tick, paint, interactWith and playEvent then
     * stop doing anything.
     */
    public boolean gameOver = false;

    /** blacks out the map and all but the overlays */
    public boolean blackout = false;

    /**
     * update and handle input
     *
     * @return
     */
    @Override
    public final boolean tick() {
        // Returns true only once gameOver is set. Otherwise it handles input, updates the map,
        // draws one frame and returns false.
        if (gameOver) {
            GameScreen.clearKeys();
            return true;
        }
        // Two reads per frame: consumeKey gives a one-shot press for menus and talking, getHeldKey
        // a key still held for walking and the quick menus.
        int keyCode = GameScreen.consumeKey();
        int moveKey = GameScreen.getHeldKey();
        // 56, 50, 52 and 54 are the MIDP codes for number keys 8, 2, 4 and 6, each mapped to a
        // walking direction; a walk blocks until the held key changes.
        switch (moveKey) {
            case 56: {
                walkHeroTo(2);
                break;
            }
            case 50: {
                walkHeroTo(3);
                break;
            }
            case 52: {
                walkHeroTo(1);
                break;
            }
            case 54: {
                walkHeroTo(0);
                break;
            }
            // Keys 1, 3, 0, 7, 9, # and * each open the main menu at a fixed page index. Both
            // icons are blanked while it runs and restored once openMenu returns.
            case 49:
                leftIcon = 0;
                rightIcon = 0;
                openMenu(7);
                initDefaults();
                break;


            case 51:
                leftIcon = 0;
                rightIcon = 0;
                openMenu(2);
                initDefaults();
                break;
            case 48:
                leftIcon = 0;
                rightIcon = 0;
                openMenu(0);
                initDefaults();
                break;
            case 55:
                leftIcon = 0;
                rightIcon = 0;
                openMenu(3);
                initDefaults();
                break;
            case 57:
                leftIcon = 0;
                rightIcon = 0;
                openMenu(4);
                initDefaults();
                break;
            case 35:
                leftIcon = 0;
                rightIcon = 0;
                openMenu(5);
                initDefaults();
                break;
            case 42:
                leftIcon = 0;
                rightIcon = 0;
                openMenu(1);
                initDefaults();
                break;
        }

        switch (keyCode) {
            // Key code -6 opens the main menu at its default page.
            case -6: {
                leftIcon = 0;
                rightIcon = 0;
                TabbedPanel menu = createMainMenu();
                menu.run();
                initDefaults();
                break;
            }
            case -7: {
                // Key code -7 opens a CaptionPanel around a ServiceScreen sized to the whole
                // screen, with its left icon cleared.
                ModalScreen menu = new CaptionPanel(new ServiceScreen(), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                menu.leftIcon = 0;
                menu.run();
                break;
            }
            // Key 5 talks to the object on the tile in front of the leader.
            case 53: {
                int[] pos = party[0].getFrontTile();
                // This local array hides the actors Vector field inside this block.
                MonsterEntity[] actors = map.findObjectsAt(pos[0], pos[1], true);
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        MonsterEntity actor = actors[i];
                        // Only active objects with spawnType 1 and typeId 0 or more that stand
                        // exactly on a tile qualify. For example, offset (48, 72) qualifies, but
                        // (50, 72) is between tiles.
                        if (actor != null && actor.active
                                && actor.spawnType == 1
                                && actor.offsetX % 24 == 0 && actor.offsetY % 24 == 0
                                && actor.typeId >= 0) {
                            // The current action and mirroring are saved so the object can be put
                            // back after the talk.
                            int actionIndex = actor.actionIndex;
                            boolean mirrored = actor.isMirrored();
                            // Objects in mode 0 with action index 0 to 5 turn to face the leader
                            // before talking and get their saved action back afterwards.
                            if (actor.mode == 0 && actor.actionIndex >= 0 && actor.actionIndex <= 0x05) {
                                actor.setFacing(Sprite.opposite(party[0].getFacing()));
                                actor.updateAction(false);
                            }
                            interactWith(actor);

                            if (actor.mode == 0 && actor.actionIndex >= 0 && actor.actionIndex <= 0x05) {
                                actor.setActionRange(actionIndex, 0, -1, mirrored);
                            }
                            // Only the first qualifying object is used.
                            break;
                        }
                    }
                }
                break;
            }
        }

        // The map is updated and drawn after input, so a frame always shows the result of this
        // tick's keys.
        map.updateAll();
        paint(GameScreen.bufferGraphics, 0, 0);
        GameScreen.instance.tickFps();
        return false;
    }

    /**
     * Builds a new menu on each call, loading the background image again and adding eight pages
     * after the HeroListPanel passed to the constructor.
     */
    private static TabbedPanel createMainMenu() {
        TabbedPanel menu = new TabbedPanel(new HeroListPanel(), GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
        menu.icon = GameUtils.loadImage("/menu_bg.png");
        menu.addPage(new HeroStatsPanel());
        menu.addPage(new ItemMenuScreen());
        menu.addPage(new EquipPanel());
        menu.addPage(new SkillMenu());
        menu.addPage(new SkillUpgradeMenu());
        menu.addPage(new MapMenuPage());
        menu.addPage(new ServerListPage());
        menu.addPage(new SettingsMenu());
        return menu;
    }

    private void openMenu(int index) {
        TabbedPanel menu = createMainMenu();
        // An index outside the menu's page count returns without showing anything.
        if (index < 0 || index >= menu.getPageCount()) {
            return;
        }
        menu.selectPage(index);
        menu.run();
    }

    /**
     * Name shown in a panel at the top of the map. updatePopupText sets it; loadStage, battles and
     * scripts clear it.
     */
    private String popupText = null;

    /**
     * Pixel width of popupText in the default font, cached so paint does not measure it every
     * frame.
     */
    private int popupWidth = 0;

    /** main quest */
    public SkillEntry mainQuest = null;

    /** side quests */
    public SkillEntry[] sideQuests = null;

    /**
     * Only carried in and out of snapshots in this class.
     */
    public byte phase = 0;

    /**
     * Only carried in and out of snapshots in this class.
     */
    private byte speed = 1;

    /**
     * Shows the name of the first object on the leader's front tile that is both visible and
     * active, or clears the popup if none is.
     */
    private void updatePopupText() {
        if (map == null) {
            return;
        }
        int[] front = party[0].getFrontTile();
        MonsterEntity[] actors = map.getObjectsAt(front[0], front[1]);
        if (actors != null)
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].visible && actors[i].active) {
                    popupText = actors[i].name;
                    popupWidth = GameUtils.defaultFont.stringWidth(popupText);
                    return;
                }
            }

        popupText = null;
    }

    /**
     * hero walk
     *
     * @param direction
     */
    private void walkHeroTo(int direction) {
        // A key for a new direction, or a blocked tile ahead, only turns the leader without
        // moving. A second press in the same direction then walks.
        Hero lead = party[0];
        int heroDirection  = lead.getFacing();
        if (heroDirection != direction || !map.canMoveForward(lead)) {
            lead.setFacing(direction);
            lead.updateAction(false);
            updatePopupText();
            return;
        }
        lead.updateAction(true);
        // walk one tile in steps of 6
        int i = 24;
        while (true) {
            // Frame pacing: the loop sleeps 50 ms minus the frame's own time, but at least 5 ms. A
            // 12 ms frame sleeps 38 ms and a 60 ms frame sleeps 5 ms.
            long frameStart = System.currentTimeMillis();
            lead.move(direction, 6);
            i -= 6;

            // Each follower chases the member ahead of it, and moves only when that member is more
            // than one tile (24 px) away, taking that member's previous facing.
            if (followMode && (party.length > 1)) {
                for (int k = 1; k < party.length; k++) {
                    Sprite front = k == 0 ? lead : party[k - 1];
                    Hero actor = party[k];
                    if (Sprite.distance(front, actor) > 24) {
                        actor.setFacing(front.prevFacing);
                        actor.updateAction(true);
                        actor.move(actor.getFacing(), 6);
                    }
                }
            }

            map.updateCamera();
            map.updateAll();

            paint(GameScreen.bufferGraphics, 0, 0);
            GameScreen.instance.tickFps();

            // The tile is finished. A pending move from the last step loads the new map and ends
            // the walk at once.
            if (i <= 0) {
                if (reloadPending) {
                    loadStage();
                    return;
                }
                updatePopupText();
                // Facings are recorded as prevFacing after each tile, so followers turn on the
                // next tile where the member ahead turned.
                party[0].prevFacing = party[0].getFacing();
                if (party != null) {
                    for (int k = 1; k < party.length; k++) {
                        party[k].prevFacing = party[k].getFacing();
                    }
                }
                // Step triggers fire once per finished tile, not on each 6-pixel frame.
                checkTriggers();
                // keep walking while the same direction is held
                int directionAfter = Sprite.keyToDirection(GameScreen.getHeldKey());
                if (directionAfter == 4
                        || (directionAfter == heroDirection && !map.canMoveForward(lead))) {
                    lead.setFacing(directionAfter);
                    lead.updateAction(false);
                    break;
                } else {
                    if (directionAfter != heroDirection) {
                        lead.setFacing(directionAfter);
                        lead.updateAction(false);
                        break;
                    } else {
                        // Resetting the counter starts the next tile without leaving the loop.
                        i = 24;
                    }
                }
            }
            GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - frameStart)));
        }
        // stop walking
        party[0].updateAction(false);
        if (followMode) {
            for (int k = 1; k < party.length; k++) {
                party[k].updateAction(false);
            }
        }
    }

    /**
     * check triggers under player
     */
    public final boolean checkTriggers() {
        // Checks objects from last to first for spawnType 2 triggers whose reach covers the
        // leader. It returns true as soon as one ends the game or leaves state 2, and false
        // otherwise.
        if (map.objects == null) {
            return false;
        }
        Sprite hero = party[0];
        for (int i = map.objects.length - 1; i >= 0; i--) {
            MonsterEntity actor = map.objects[i];
            if (actor.active && actor.spawnType == 2) {
                // Reach is counted in tiles from the trigger's own position. For example, a
                // trigger at x=48 with reachRight 2 covers the leader at x=96, since 48 <= 96 and
                // 96-48 = 48 <= 2*24. The same test applies vertically with reachDown and reachUp.
                if ((actor.offsetX <= hero.offsetX && Math.abs(actor.offsetX - hero.offsetX) <= actor.reachRight * 24
                        || (actor.offsetX >= hero.offsetX && Math.abs(actor.offsetX - hero.offsetX) <= actor.reachLeft * 24))
                        && (actor.offsetY <= hero.offsetY && Math.abs(actor.offsetY - hero.offsetY) <= actor.reachDown * 24
                        || actor.offsetY >= hero.offsetY && Math.abs(actor.offsetY - hero.offsetY) <= actor.reachUp * 24)) {
                    interactWith(actor);
                    if (gameOver || actor.state != 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** render stage */
    public final void paint(Graphics gfx, int x, int y) {
        // Draws nothing once the game is over, leaving the last frame on screen.
        if (gameOver) {
            return;
        }
        if (map != null) {
            map.draw(gfx);
        }
        // Blackout hides the name popup, the actors and the soft keys, but the map and the
        // overlays are still drawn.
        if (!blackout) {
            // popup text
            if (popupText != null && popupText.trim().length() != 0) {
                // The panel is the text width plus two corner widths plus 10. For example, text 60
                // px wide with 8 px corners gives 86 px, placed at x = centerX - 43 and one
                // twentieth of the screen height down.
                int popW = popupWidth + GameData.panelCornerImage.getWidth() + GameData.panelCornerImage.getWidth() + 10;
                int popH = GameUtils.fontHeight + (GameData.panelCornerImage.getHeight() << 1);
                int popX = GameScreen.centerX - popW / 2;
                int popY = GameScreen.screenHeight / 20;
                MessageBox.drawPanel(gfx, popX, popY, popW, popH, 15916477);
                gfx.setColor(0);
                gfx.drawString(popupText, popX + GameData.panelCornerImage.getWidth() + 4, popY + GameData.panelCornerImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
            }
            // Actors are drawn from the end of the Vector, so earlier entries are drawn on top.
            for (int i = actors.size() - 1; i >= 0; i--) {
                Sprite actor = (Sprite) actors.elementAt(i);
                actor.draw(gfx, actor.offsetX, actor.offsetY);
            }
        }
        // Overlays are drawn after everything else, in list order.
        for (int i = 0; i < overlays.size(); i++) {
            FramePanel pn = (FramePanel) overlays.elementAt(i);
            pn.paintAt(gfx);
        }
        if (!blackout) {
            paintSoftKeys(gfx);
        }
    }

    /** switch values */
    private byte[] switchValues = new byte[256];

    /** interact with object */
    private boolean interactWith(MonsterEntity actor) {
        // Picks behavior from the object's state: 2 is an encounter, 3 a treasure box and 1 a
        // script. It returns true only for an encounter already used up or for a script that
        // actually ran.
        if (actor == null || !actor.active) {
            return false;
        }
        if (gameOver) {
            return false;
        }

        if (actor.state == 2 && actor.visible) {
            // An encounter already marked for respawn is not fought again, but still counts as
            // handled.
            if (actor.respawnPending) {
                return true;
            }

            // A roll under 20 out of 100 decides whether the pre-battle lines are shown. The same
            // roll later decides the post-battle line.
            boolean showPrefixDialog = GameUtils.randomBelow(100) < 20;
            if (showPrefixDialog) {
                if (actor.preBattleLine != null && !actor.preBattleLine.equals("")) {
                    ScrollDialog speakerDialog = new ScrollDialog(actor.name, actor.preBattleLine, 0x24, actor);
                    speakerDialog.run();
                }

                if (actor.preBattleReply != null && !actor.preBattleReply.equals("")) {
                    ScrollDialog partner = new ScrollDialog(party[0].name, actor.preBattleReply, 0x24, party[0]);
                    partner.run();
                }
            }
            // An encounter id that yields no enemies just marks the object for respawn, with no
            // battle.
            Enemy[] battleMobs = GameData.loadEncounter(actor.encounterId);
            if (battleMobs != null) {
                popupText = null;
                // The object is hidden and marked for respawn before the battle starts; ageTicks
                // is reset to 0 after it ends.
                actor.respawnPending = true;
                actor.visible = false;
                actor.active = true;
                actor.locked = true;
                // The low byte and the third byte of flags, bit 0 of the top byte, whether defeat
                // is allowed and the dialog roll all go to the battle.
                BattleScreen bt = new BattleScreen(battleMobs, actor.flags & 0xff,actor.flags >> 16 & 0xff ,(actor.flags >> 24 & 0x1) != 0,actor.allowsDefeat(),showPrefixDialog);
                bt.run();
                actor.ageTicks = 0;
                // A lost battle (state 2) that may not be lost shows a closing message and sets
                // gameOver, which stops tick, paint and scripts.
                if (bt.battleState == 2 && !actor.allowsDefeat()) {
                    new ScrollTextPanel("出来混，迟早要还的。武当七侠也有玩完的一天，重新读取进度吧。").run();
                    gameOver = true;
                } else {
                    paintAt(GameScreen.bufferGraphics);
                    GameScreen.instance.tickFps();
                    // talk after winning
                    boolean showSuffixDialog = showPrefixDialog;
                    if (showSuffixDialog) {
                        if (actor.postBattleLine != null && !actor.postBattleLine.equals("")) {
                            ScrollDialog exitDialog = new ScrollDialog(party[0].name, actor.postBattleLine, 0x24, party[0]);
                            exitDialog.run();
                        }
                    }
                }
            } else {
                actor.respawnPending = true;
            }
            return false;

        } else if (actor.state == 3) {
            MonsterEntity box = actor;
            Graphics gfx = GameScreen.bufferGraphics;

            // A box with hasBox set cannot be opened while treasureOpened is false and buyItem(4)
            // fails. The player then gets a message, and the box stays active so it can be tried
            // again.
            if (!ServiceScreen.treasureOpened && (box.hasBox && !ServiceScreen.buyItem(4))) {
                MessageBox tip = new MessageBox("真可惜，宝箱里的东西都是极奇珍贵的！");
                tip.run();
            } else {
                // Plays the box's opening action from frame 0 and redraws until the action is
                // done, paced like the walk loop.
                box.playActionFrom(1, 0);
                box.savedLoopCount = 1;
                if (box != null) {
                    while (!box.isActionDone()) {
                        long frameStart = System.currentTimeMillis();
                        box.update();
                        paintAt(GameScreen.bufferGraphics);
                        GameScreen.instance.tickFps();
                        GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - frameStart)));
                    }
                }
                paintAt(gfx);
                GameScreen.instance.tickFps();
                StringBuffer info = new StringBuffer();
                // A lootItemId of -1 means the loot is gold; otherwise the item is looked up and
                // added, and the message shows its name and amount.
                if (box.lootItemId == -1) {
                    addGold(box.lootAmount);
                    info.append("得到金钱" + box.lootAmount);
                } else {
                    Item item = GameData.findItem(box.lootItemId);
                    if (item == null) {
                        info.append("无");
                    } else {
                        addItem(item, box.lootAmount);
                        info.append("得到").append(item.name).append("#CC0000").append(box.lootAmount).append("#").append("个");
                    }
                }
                MessageBox tip = new MessageBox(info.toString(), 3000L);
                tip.run();
                // An opened box is deactivated, so later interactWith calls return false at once.
                box.active = false;
            }
        } else if (actor.state == 1) {
            // Object state 1 runs the script numbered by the object's typeId.
            return playEvent(actor.typeId, true);
        }
        return false;
    }

    /**
     * script engine
     */
    private boolean playEvent(int eventId, boolean redraw) {
        // Runs a map script to completion, feeding it one consumed key per frame. It returns false
        // when there is no script or it is already finished, and true otherwise.
        ScriptNode script = map.loadScript(eventId, this);
        if (script == null || script.isFinished()) {
            return false;
        }
        boolean flag = false;
        if (script != null) {
            popupText = null;
            while (!script.isFinished()) {
                long frameStart = System.currentTimeMillis();
                script.update(GameScreen.consumeKey());
                if (gameOver) {
                    break;
                }
                // Without redraw the loop neither draws nor sleeps, so the script runs as fast as
                // its updates finish.
                if (redraw) {
                    paint(GameScreen.bufferGraphics, 0, 0);
                    map.updateEntities();
                    map.idle();
                    map.updateCamera();
                    GameScreen.instance.tickFps();
                    GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - frameStart)));
                }
            }
            flag = true;
        }
        // A move requested by the script is carried out here, after the script ends and even if
        // gameOver stopped it early.
        if (reloadPending) {
            loadStage();
        }
        return flag;
    }

    /** party members follow the leader */
    public boolean followMode = true;

    // inventory (slot) stuff

    /** build save snapshot */
    public final CharacterData createSnapshot() {
        // Requires a loaded map and a non-empty party. The arrays are assigned, not copied, so the
        // snapshot shares them with this screen.
        CharacterData dt = new CharacterData();
        dt.gold = gold;
        dt.mapId = map.mapId;
        dt.mapTitle = map.title;
        dt.tileX = party[0].getTileX();
        dt.tileY = party[0].getTileY();
        dt.facing = party[0].getFacing();
        dt.timestamp = GameUtils.currentTimestamp();
        dt.mapRecords = savedRecords;
        dt.inventory = inventory;
        dt.switchValues = switchValues;
        dt.heroes = allHeroes;
        dt.mainQuest = mainQuest;
        dt.sideQuests = sideQuests;
        dt.phase = phase;
        dt.speed = speed;
        dt.unlockBits = unlockBits;
        dt.statValues = statValues;
        dt.energy = energy;
        dt.flagBits = flagBits;
        dt.exploration = exploration;
        return dt;
    }

    /**
     * Add gold, clamped to [0, cap]
     *
     * @param amount gold delta
     */
    public final void addGold(int amount) {
        // clampValue is given the current gold, the change, goldCap as the top and 0 as the
        // bottom.
        gold = GameUtils.clampValue(gold, amount, goldCap, 0);
    }

    /** item array */
    public ItemSlot[] inventory = new ItemSlot[100];

    /** find map record */
    public final byte[] findRecord(int mapId) {
        // Searches from the end with the same unsigned first-byte key as saveMapRecord; returns
        // null when nothing is saved.
        if (savedRecords == null) {
            return null;
        }
        for (int i = savedRecords.length - 1; i >= 0; i--) {
            if (GameUtils.toUnsignedInt(savedRecords[i][0]) == mapId) {
                return savedRecords[i];
            }
        }
        return null;
    }

    /** all heroes */
    public Hero[] allHeroes = null;

    /** active party */
    public Hero[] party = null;

    /** update hero mechanics */
    private void tickHeroes() {
        // Loads the sprite of each party member; does nothing when there is no party.
        if (party == null) {
            return;
        }
        for (int i = 0; i < party.length; i++) {
            party[i].loadSprite();
        }
    }

    /**
     * find party member by index
     *
     * @param index party index
     * @return hero
     */
    public final Hero getPartyMember(int index) {
        // Returns null for an index out of range or a missing party instead of throwing.
        if (index < 0 || party == null || index >= party.length) {
            return null;
        }
        return party[index];
    }

    /**
     * find party member by id
     *
     * @param id party id
     * @return hero
     */
    public final Hero getPartyById(int id) {
        return (Hero) findActorById(party, id);
    }

    /**
     * find hero by id
     *
     * @param id hero id
     * @return hero
     */
    public final Hero getHeroById(int id) {
        return (Hero) findActorById(allHeroes, id);
    }

    /**
     * find actor by id, searching from the end
     *
     * @param actors actors
     * @param id     actor id
     * @return actor
     */
    public static Sprite findActorById(Sprite[] actors, int id) {
        // Searches from the end, so with duplicate ids the last match wins; every entry must be
        // non-null since typeId is read directly.
        if (actors == null) {
            return null;
        }
        for (int i = actors.length - 1; i >= 0; i--) {
            Sprite actor = actors[i];
            if (actor.typeId == id) {
                return actor;
            }
        }
        return null;
    }

    /**
     * check whether an item or gold change can be applied; the inventory is left unchanged
     *
     * @param id    item id, -1 for gold
     * @param count change
     * @return item error code
     */
    public final int testItemChange(int id, int count) {
        // Returns 0 when the change can be made, or an error code for errorMessage. Gold fails
        // with -1 only when spending more than is held.
        if (id == -1) {
            if (count < 0 && gold < Math.abs(count)) {
                return -1;
            }
            return 0;
        }
        Item item = GameData.findItem(id);
        if (item == null) {
            return -1;
        }
        if (count > 0) {
            // A gain is tested by really adding and then removing the same amount. A new item's
            // slot is nulled again when its count drops back to 0.
            int result = addItemById(id, count);
            if (result == 0) {
                removeItemById(id, count);
                return 0;
            }
            return result;
        }
        if (count < 0) {
            // A loss is checked against the first slot holding that item: -2 when it holds too
            // few, -1 when no slot holds it.
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i] != null && inventory[i].item == item) {
                    return inventory[i].count < -count ? -2 : 0;
                }
            }
            return -1;
        }
        return 0;
    }

    /**
     * change item or gold
     *
     * @param id    item id, -1 for gold
     * @param mode  0 adds the count, 1 sets it
     * @param count count
     */
    public final void applyItemChange(int id, int mode, int count) {
        // Mode 0 adds or removes a signed amount; mode 1 sets an item's count outright. Any other
        // mode changes nothing, and in mode 1 gold cannot be set.
        switch (mode) {
            case 0:
                if (id == -1) {
                    gold = GameUtils.clampValue(gold, count, goldCap, 0);
                    return;
                }
                if (count > 0) {
                    addItemById(id, count);
                    return;
                }
                if (count < 0) {
                    removeItemById(id, -count);
                }
                break;
            case 1: {
                Item item;
                // A negative count or an unknown item is ignored in mode 1.
                if (count >= 0 && (item = GameData.findItem(id)) != null) {
                    int empty = -1;
                    // Setting an existing item to 0 frees its slot. A missing item goes into the
                    // last empty slot seen, even with a count of 0, and getSlotsByType skips such
                    // a slot.
                    for (int i = 0; i < inventory.length; i++) {
                        if (inventory[i] == null) {
                            empty = i;
                        } else if (inventory[i].item == item) {
                            if (count == 0) {
                                inventory[i] = null;
                                return;
                            }
                            inventory[i].count = count;
                            return;
                        }
                    }
                    if (empty != -1) {
                        ItemSlot info = new ItemSlot(item, count);
                        inventory[empty] = info;
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * format item error message
     *
     * @param code item error code
     * @return message
     */
    public static final String errorMessage(int code) {
        // -4 is a negative count, -3 no free slot, -2 too many (over 255 or more than held) and -1
        // an unknown or absent item. Any other code is returned as plain digits.
        switch (code) {
            case -4: {
                return "数量出错";
            }
            case -3: {
                return "背包已满";
            }
            case -2: {
                return "数量过多";
            }
            case -1: {
                return "物品出错";
            }
            default: {
                return "" + code;
            }
        }
    }

    /**
     * add item by id
     *
     * @param id      item id
     * @param counter item count
     * @return item error code
     */
    public final int addItemById(int id, int counter) {
        Item item = GameData.findItem(id);
        if (item == null) {
            return -1;
        }
        return addItem(item, counter);
    }

    /**
     * add item by instance
     *
     * @param counter item count
     * @param item      item instance
     * @return item error code
     */
    public final int addItem(Item item, int counter) {
        // Amounts of 255 or more are rejected at once; an existing stack may reach 255 but not go
        // past it. For example, 250 + 5 is accepted and 250 + 6 returns -2.
        if (counter == 0) {
            return 0;
        } else if (counter < 0) {
            return -4;
        } else if (counter >= 0xff) {
            return -2;
        } else if (item == null) {
            return -1;
        }
        int link = -1;
        // Matching is by itemId. link ends at the last empty slot, so a new stack goes into the
        // highest free index.
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == null) {
                link = i;
            } else if (inventory[i].item.itemId == item.itemId) {
                if (inventory[i].count + counter > 0xff) {
                    return -2;
                }
                inventory[i].count += counter;
                return 0;
            }
        }
        // No matching stack and no free slot returns -3.
        if (link == -1) {
            return -3;
        }
        ItemSlot info = new ItemSlot(item, counter);
        inventory[link] = info;
        return 0;
    }

    /**
     * Unlike addItem, this returns the first empty index, or -1 when the inventory is full.
     */
    private int findEmptySlot() {
        int es = -1;
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == null) {
                es = i;
                break;
            }
        }
        return es;
    }

    /**
     * move slot to front
     *
     * @param slot slot
     */
    public final void moveSlotToFront(ItemSlot slot) {
        // Moves a slot to index 0 and shifts the slots before it up by one. If a hole lies before
        // it, the shift stops at the hole. For example, [A, B, -, D, E] with E moved gives [E, A,
        // B, D, -].
        int slotIndex = -1;
        if (slot != null) {
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i] == null) {
                    continue;
                }
                if (inventory[i] == slot) {
                    slotIndex = i;
                    break;
                }
            }
        }
        if (slotIndex < 0 || slotIndex >= inventory.length) {
            return;
        }
        if (slotIndex == 0) {
            return;
        }
        inventory[slotIndex] = null;
        int checkIndex = findEmptySlot();
        int si = slotIndex;
        // The hole is used only when it lies after index 0 and before the slot's old index.
        if (checkIndex > 0 && checkIndex <= inventory.length && checkIndex < slotIndex) {
            si = checkIndex;
        }
        for (int i = si; i >= 1; i--) {
            inventory[i] = inventory[i - 1];
        }
        inventory[0] = slot;
    }

    /**
     * move item to front
     *
     * @param item item
     */
    public final void moveItemToFront(Item item) {
        // Same reordering as moveSlotToFront, but the slot is found by its item reference.
        int slotIndex = -1;
        if (item != null) {
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i] == null) {
                    continue;
                }
                if (inventory[i].item == item) {
                    slotIndex = i;
                    break;
                }
            }
        }
        if (slotIndex < 0 || slotIndex >= inventory.length) {
            return;
        }
        if (slotIndex == 0) {
            return;
        }
        ItemSlot info = inventory[slotIndex];
        inventory[slotIndex] = null;
        int checkIndex = findEmptySlot();
        int si = slotIndex;
        if (checkIndex > 0 && checkIndex <= inventory.length && checkIndex < slotIndex) {
            si = checkIndex;
        }
        for (int i = si; i >= 1; i--) {
            inventory[i] = inventory[i - 1];
        }
        inventory[0] = info;
    }

    /**
     * remove item by id
     *
     * @param id      item id
     * @param counter item count
     * @return item error code
     */
    public final int removeItemById(int id, int counter) {
        // An unknown id gives a null item, which removeItem reports as -1.
        return removeItem(GameData.findItem(id), counter);
    }

    /**
     * remove item by instance
     *
     * @param counter item count
     * @param item      item
     * @return item error code
     */
    public final int removeItem(Item item, int counter) {
        // Unlike addItem, matching here is by item reference. A stack that reaches 0 is freed;
        // asking for more than the stack holds returns -2 and leaves it unchanged.
        if (counter == 0) {
            return 0;
        } else if (counter < 0) {
            return -4;
        } else if (item == null) {
            return -1;
        }
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] != null && inventory[i].item == item) {
                if (inventory[i].count < counter) {
                    return -2;
                }
                inventory[i].count -= counter;
                if (inventory[i].count == 0) {
                    inventory[i] = null;
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * remove item slot
     *
     * @param slot slot
     * @return item error code
     */
    public final int removeSlot(ItemSlot slot) {
        // Returns -1 for null and -2 when the slot is not in the inventory.
        if (slot == null) {
            return -1;
        }
        for (int i = inventory.length - 1; i >= 0; i--) {
            if (inventory[i] == slot) {
                inventory[i] = null;
                return 0;
            }
        }
        return -2;
    }

    /** rebuild party */
    public final void rebuildParty() {
        // Loads every hero with the skill table, rebuilds the party from the enabled ones, picks
        // the title and loads sprites.
        allHeroes = GameData.loadCharacters(GameData.loadSkillTable());
        party = buildActiveParty();
        selectTitle();
        tickHeroes();
    }

    /**
     * restore snapshot from slot
     *
     * @param dt slot
     */
    public final void restoreSnapshot(CharacterData dt) {
        // Loads all saved state and queues the saved map and tile as a move for the next
        // loadStage; the saved facing is not applied here.
        gold = dt.gold;
        // Clearing the map stops loadStage from saving the previous session's map into the
        // restored records.
        map = null;
        pendingId = dt.mapId;
        pendingCol = dt.tileX;
        pendingRow = dt.tileY;
        pendingMode = 0;
        savedRecords = dt.mapRecords;
        inventory = dt.inventory;
        switchValues = dt.switchValues;
        allHeroes = dt.heroes;
        Hero[] heroes = allHeroes;
        if (heroes != null) {
            // Hero skill tables are attached again by id: the hero whose typeId is i gets row i of
            // the table.
            short[][] summonTable = GameData.loadSkillTable();
            if (summonTable != null) {
                for (int i = 0; i < summonTable.length; i++) {
                    Hero td = (Hero) findActorById(heroes, i);
                    if (td != null) {
                        td.skillTable = summonTable[i];
                    }
                }
            }
        }
        party = buildActiveParty();
        tickHeroes();

        // Assumes at least one enabled hero; sprites must already be loaded by tickHeroes before
        // actions are updated.
        party[0].updateAction(false);
        for (int i = 1; i < party.length; i++) {
            party[i].setFacing(party[i].getFacing());
            party[i].updateAction(false);
        }

        mainQuest = dt.mainQuest;
        sideQuests = dt.sideQuests;
        phase = dt.phase;
        unlockBits = dt.unlockBits;
        speed = dt.speed;
        statValues = dt.statValues;
        energy = dt.energy;
        flagBits = dt.flagBits;
        exploration = dt.exploration;
        selectTitle();
    }

    /**
     * get switch value
     *
     * @param index switch index
     * @return value
     */
    public final int getSwitch(int index) {
        // Returns 0 for indexes outside 0 to 255. The stored byte is read unsigned, so a byte of
        // -1 reads as 255.
        if (index < 0x00 || index > 0xff) {
            return 0;
        }
        return GameUtils.toUnsignedInt(switchValues[index]);
    }

    /**
     * set switch value
     *
     * @param index switch index
     * @param flag  value
     */
    public final void setSwitch(int index, byte flag) {
        if (index < 0 || index >= switchValues.length) {
            return;
        }
        flag = GameUtils.toSignedByte(flag);
        switchValues[index] = flag;
    }

    /**
     * add switch delta
     *
     * @param index switch index
     * @param flag  delta
     */
    public final void adjustSwitch(int index, byte flag) {
        if (index < 0 || index >= switchValues.length) {
            return;
        }
        // Works on the signed value, with bounds 127 and -128 passed to clampValue. For example,
        // 120 with a change of 20 is passed the top bound 127.
        int old = switchValues[index];
        old = GameUtils.clampValue(old, flag, 0x7f, -0x80);
        switchValues[index] = (byte) old;
    }

    /**
     * get slots by item type
     *
     * @param kind item kind, 0 for all
     * @return vector slots
     */
    public final Vector getSlotsByType(int kind) {
        // Kind 0 lists every slot; empty stacks (count 0 or less) are always left out.
        Vector fs = new Vector();
        for (int i = 0; i < inventory.length; i++) {
            ItemSlot slot = inventory[i];
            if (slot != null) {
                if (kind != 0 && slot.item.kind != kind) {
                    continue;
                }
                if (slot.count <= 0) {
                    continue;
                }
                fs.addElement(slot);
            }
        }
        return fs;
    }

    /**
     * get equipment slots
     *
     * @return vector slots
     */
    private Vector getEquippedSlots() {
        // Collects kind-6 slots from the last index to the first, so the list is in reverse
        // inventory order.
        Vector fs = new Vector();
        for (int i = inventory.length - 1; i >= 0; i--) {
            ItemSlot slot = inventory[i];
            if (slot != null) {
                if (slot.item.kind != 6) {
                    continue;
                }
                fs.addElement(slot);
            }
        }
        return fs;
    }

    /**
     * get equipment slots
     *
     * @param type equip type
     * @return vector slots
     */
    public final Vector getSlotsOfKind(byte type) {
        // Each kind-6 item is cast to EquipmentItem and kept when its category equals type.
        Vector all = getEquippedSlots();
        Vector ds = new Vector();
        if (all == null || all.size() == 0) {
            return ds;
        }
        for (int i = 0; i < all.size(); i++) {
            ItemSlot transit = (ItemSlot) all.elementAt(i);
            EquipmentItem sEq = (EquipmentItem) transit.item;
            if (sEq.category == type) {
                ds.addElement(transit);
            }
        }
        return ds;
    }

    /**
     * count coins
     *
     * @param index unused
     * @return count
     */
    public final int countCoins(int index) {
        // Adds up the counts of every slot holding the item with this fixed id; returns 0 if that
        // item is unknown.
        Item item = GameData.findItem(0x02bd);
        if (item == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < inventory.length; i++) {
            ItemSlot slot = inventory[i];
            if (slot != null && slot.item == item) {
                count += slot.count;
            }
        }
        return count;
    }

    /**
     * add a quest
     *
     * @param sk skill
     */
    public final void addQuest(SkillEntry sk) {
        // A main quest replaces the current one; a side quest is ignored when one of the same type
        // is already held, otherwise it is appended.
        if (sk == null) {
            return;
        }
        if (sk.isMain) {
            mainQuest = sk;
            return;
        }
        if (sideQuests == null) {
            sideQuests = new SkillEntry[1];
            sideQuests[0] = sk;
            return;
        }

        for (int i = 0; i < sideQuests.length; i++) {
            if (sideQuests[i].type == sk.type) {
                return;
            }
        }

        SkillEntry[] skills = new SkillEntry[sideQuests.length + 1];
        System.arraycopy(sideQuests, 0, skills, 0, sideQuests.length);
        skills[skills.length - 1] = sk;
        sideQuests = skills;
    }

    /**
     * remove a quest
     *
     * @param type quest type id
     * @return skill
     */
    public final SkillEntry removeQuest(int type) {
        // Checks the main quest first; otherwise removes the first side quest of that type and
        // shrinks the array, leaving null when it becomes empty. Returns the removed entry or
        // null.
        SkillEntry td = null;
        if (mainQuest != null && mainQuest.type == type) {
            td = mainQuest;
            mainQuest = null;
        } else {
            if (sideQuests == null) {
                return td;
            }
            for (int i = 0; i < sideQuests.length; i++) {
                if (sideQuests[i].type == type) {
                    td = sideQuests[i];
                } else {
                    continue;
                }
                if (sideQuests.length == 1) {
                    sideQuests = null;
                } else {
                    SkillEntry[] skills = new SkillEntry[sideQuests.length - 1];
                    System.arraycopy(sideQuests, 0, skills, 0, i);
                    System.arraycopy(sideQuests, i + 1, skills, i, sideQuests.length - i - 1);
                    sideQuests = skills;
                }
                break;
            }
        }
        return td;
    }

    /**
     * set hero active
     *
     * @param index hero id
     */
    public final void activateHero(int index) {
        // Does nothing for an unknown or already enabled hero. After rebuilding, every follower is
        // moved onto the leader's position.
        Hero td = getHeroById(index);
        if (td == null || td.isEnabled()) {
            return;
        }
        td.setEnabled(true);
        td.loadSprite();
        td.updateAction(false);
        party = buildActiveParty();
        for (int i = 1; i < party.length; i++) {
            party[i].offsetX = party[0].offsetX;
            party[i].offsetY = party[0].offsetY;
        }
    }

    /**
     * set hero inactive
     *
     * @param index hero id
     */
    public final void deactivateHero(int index) {
        // Releases the hero's resources and rebuilds the party; the remaining followers are
        // stacked on the leader.
        Hero td = getHeroById(index);
        if (td == null || !td.isEnabled()) {
            return;
        }
        td.setEnabled(false);
        td.release();
        party = buildActiveParty();
        for (int i = 1; i < party.length; i++) {
            party[i].offsetX = party[0].offsetX;
            party[i].offsetY = party[0].offsetY;
        }
    }

    /**
     * build party by all-heroes
     *
     * @return party
     */
    private Hero[] buildActiveParty() {
        // Two passes, counting and then filling, keep allHeroes order. Returns null when no hero
        // is enabled.
        if (allHeroes == null) {
            return null;
        }
        int enabled = 0;
        for (int i = 0; i < allHeroes.length; i++) {
            if (allHeroes[i].isEnabled()) {
                enabled++;
            }
        }
        if (enabled == 0) {
            return null;
        }
        Hero[] result = new Hero[enabled];
        int index = 0;
        for (int i = 0; i < allHeroes.length; i++) {
            if (allHeroes[i].isEnabled()) {
                result[index] = allHeroes[i];
                index++;
            }
        }
        return result;
    }

    /**
     * get visible party
     *
     * @return party
     */
    public final Hero[] getVisibleParty() {
        // A party of more than three returns a new array holding the first three; otherwise the
        // party array itself is returned.
        if (party == null) {
            return null;
        }
        if (party.length > 3) {
            Hero[] actors = new Hero[3];
            System.arraycopy(party, 0, actors, 0, 3);
            return actors;
        }
        return party;
    }

    /**
     * set unlock flag
     *
     * @param code flag code, starting at 3000
     */
    public final void setUnlocked(int code) {
        // Each byte holds 8 codes from 3000 on. For example, 3013 sets bit 5 of byte 1, and the 32
        // bytes cover codes 3000 to 3255.
        int index = (code - 3000) / 8;
        if (index < 0 || index >= unlockBits.length) {
            return;
        }
        int bit = (code - 3000) % 8;
        unlockBits[index] |= 1 << bit;
    }

    /**
     * query unlock flag
     *
     * @param code flag code, starting at 3000
     * @return if unlocked
     */
    public final boolean isUnlocked(int code) {
        // Uses the same code-to-bit mapping as setUnlocked; an index out of range reads as locked.
        int index = (code - 3000) / 8;
        if (index < 0 || index >= unlockBits.length) {
            return false;
        }
        int bit = (code - 3000) % 8;
        if ((unlockBits[index] & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }

    /** unlock bits */
    private byte[] unlockBits = new byte[32];

    /** choice panel */
    public final OptionDialog buildChoiceMenu() {
        // Lists the party names, then one last entry at index party.length for going back.
        String[] names = new String[party.length + 1];
        for (int i = 0; i < party.length; i++) {
            names[i] = party[i].name;
        }
        names[names.length - 1] = "返回";
        OptionDialog menu = new OptionDialog(names, true);
        return menu;
    }

    /**
     * find hero by name
     *
     * @param name hero name
     * @return hero
     */
    public final Hero findHeroByName(String name) {
        // Searches only the active party by exact name.
        if (name == null) {
            return null;
        }
        for (int i = 0; i < party.length; i++) {
            if (party[i].name.equals(name)) {
                return party[i];
            }
        }
        return null;
    }

    /**
     * Update the title for the current exploration points.
     */
    public final void selectTitle() {
        // Walks the titles in order and keeps the last one whose price is not above exploration.
        // For example, prices 0, 50 and 200 with 120 points select the second; if the first
        // already costs more, the current title stays.
        ListItem[] titles = GameData.loadTitles();
        if (titles == null) {
            return;
        }
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].price > exploration) {
                return;
            }
            currentTitle = (BattleBonus) titles[i];
        }
    }

    /** current title */
    public BattleBonus currentTitle = null;

    /**
     * Shared label arrays for two-choice and one-choice prompts.
     */
    public static final String[] cancelOkLabels = {"取消", "确定"};

    public static final String[] okLabels = {"确定"};

    /** lowest hero level */
    public final Hero getLowestLevelHero() {
        // The first member with the lowest level wins ties, since only a strictly lower level
        // replaces it.
        if (party == null) {
            return null;
        }
        Hero lowest = party[0];
        for (int i = 1; i < party.length; i++) {
            if (lowest.getLevel() > party[i].getLevel()) {
                lowest = party[i];
            }
        }
        return lowest;
    }

    /** hero with the lowest mp */
    public final Hero getLowestMpHero() {
        // The first member with the lowest MP wins ties, since only strictly lower MP replaces it.
        if (party == null) {
            return null;
        }
        Hero lowest = party[0];
        for (int i = 1; i < party.length; i++) {
            if (lowest.getMp() > party[i].getMp()) {
                lowest = party[i];
            }
        }
        return lowest;
    }

    static {
        String[] basicLabels = {"音量", "返回标题", "返回游戏"};
    }

    /** energy storage */
    public short energy = 0;

    /** add energy */
    public final void addEnergy(int count) {
        // clampValue is given the current energy, the change, 1000 as the top and 0 as the bottom.
        energy = (short) GameUtils.clampValue(energy, count, 1000, 0);
    }

    /** flag bits */
    private byte flagBits = 0;
}
