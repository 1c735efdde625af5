package unnamed;

import game.GameMIDlet;
import game.GameScreen;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

// Base of the modal screens, which are kept on a shared stack
public abstract class Screen2 {

    private static Stack stack = new Stack();
    protected int layer = -1;
    public int leftIcon = 0;
    public int rightIcon = 0;
    public int iconX = 0;
    public int iconY = 0;
    public int width = 0;
    public int height = 0;
    private boolean popOnExit = true;
    public boolean visible = true;
    public boolean showIcons = true;

    public Screen2(int layer) {
        this.layer = layer;
    }

    /**
     * Push this screen onto the modal stack.
     */
    public void show() {
        if (this.popOnExit) Screen2.paintStack(GameScreen.bufferGraphics);
        stack.push(this);
        GameScreen.clearKeys();
    }

    /**
     * Remove this screen from the modal stack.
     */
    public void hide() {
        stack.removeElement(this);
        if (this.popOnExit) {
           Screen2.paintStack(GameScreen.bufferGraphics);
           GameScreen.instance.tickFps();
        }
    }
    /**
     * Called each frame to update logic. Returns true when the screen is done
     * and should be removed.
     */
    public abstract boolean tick();

    /**
     * Called each frame to render the screen at the given coordinates.
     */
    public abstract void paint(Graphics g, int x, int y);
    /**
     * Paint the screen at its stored (iconX, iconY) position.
     */
    public final void paintAt(Graphics g) {
        this.paint(g, this.iconX, this.iconY);
    }

    /**
     * Main loop -- shows the screen, runs until tick() returns true, then
     * hides. Key 48 ('0') is passed to the renderer instead.
     */
    public final void run() {
        this.show();
        while (true) {
            long frameStart = System.currentTimeMillis();
            int key = GameScreen.peekKey();
            if (key == 48) {
                GameScreen.instance.renderer.shareScreenshot(GameMIDlet.instance, GameScreen.instance, "YOUR_APP_ID", "武当七侠", "10", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7);
                GameScreen.clearKeys();
                continue;
            }
            if (this.tick()) break;
            long elapsed = System.currentTimeMillis() - frameStart;
            long sleepTime = Math.max(5L, 50L - elapsed);
            GameUtils.sleep(sleepTime);
        }
        this.hide();
    }

    /**
     * Paint the screen and push the buffer out immediately.
     */
    public final void refresh() {
        this.paintAt(GameScreen.bufferGraphics);
        GameScreen.instance.tickFps();
    }

    /**
     * Paint the stack upward from the topmost screen of layer 1 to 4.
     */
    public static void paintStack(Graphics g) {
        if (stack.isEmpty()) {
            return;
        }
        int i = stack.size() - 1;
        while (i >= 0) {
            Screen2 s;
            s = (Screen2) stack.elementAt(i);
            boolean visible = s.layer == 3 || s.layer == 1 || s.layer == 4 || s.layer == 2;
            if (!visible) {
                i--;
                continue;
            }
            while (i < stack.size()) {
                s = (Screen2) stack.elementAt(i);
                if (s.visible) {
                    s.paintAt(g);
                }
                i++;
            }
            return;
        }
    }

    /**
     * Paint the softkey frame and icons at the specified position.
     */
    public final void paintIcons(Graphics g, int x, int y) {
        if (this.showIcons && FramePanel.frameImage != null) {
            g.drawImage(FramePanel.frameImage, x, y + this.height, 36);
            GameUtils.drawImageAligned(g, FramePanel.frameImage, 2, x + this.width, y + this.height, 40);
            Screen2.drawIcon(g, this.leftIcon, x + FramePanel.frameImage.getWidth() / 2, y + this.height - FramePanel.frameImage.getHeight() / 2, 3);
            Screen2.drawIcon(g, this.rightIcon, x + this.width - FramePanel.frameImage.getWidth() / 2, y + this.height - FramePanel.frameImage.getHeight() / 2, 3);
        }
    }

    /**
     * Paint the softkey icons at the stored position.
     */
    public final void paintStats(Graphics g) {
        Screen2.drawIcon(g, this.leftIcon, this.iconX, this.iconY + this.height, 36);
        Screen2.drawIcon(g, this.rightIcon, this.iconX + this.width, this.iconY + this.height, 40);
    }

    /**
     * Draw a softkey icon by type code.
     */
    private static void drawIcon(Graphics g, int type, int x, int y, int anchor) {
        switch (type) {
            case 1:
                g.drawImage(GameData.backKeyIcon, x, y, anchor);
                break;
            case 3:
                g.drawImage(GameData.menuKeyIcon, x, y, anchor);
                break;
            case 4:
                g.drawImage(GameData.okKeyIcon, x, y, anchor);
                break;
            case 5:
                g.drawImage(GameData.serviceKeyIcon, x, y, anchor);
                break;
            case 6:
                g.drawImage(GameData.upgradeKeyIcon, x, y, anchor);
                break;
            case 2:
                g.drawImage(GameData.backKeyIcon, x, y, anchor);
                break;
        }
    }

    /**
     * Clear both softkey icons.
     */
    public final void resetOffsets() {
        this.leftIcon = 0;
        this.rightIcon = 0;
    }
}
