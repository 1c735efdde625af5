package unnamed;

import game.GameMIDlet;
import game.GameScreen;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

// Base of the modal screens, which are kept on a shared stack
public abstract class ModalScreen {

    private static Stack stack = new Stack();
    protected int layer = -1;
    public int leftIcon = 0;
    public int rightIcon = 0;
    public int posX = 0;
    public int posY = 0;
    public int width = 0;
    public int height = 0;
    private boolean repaintStack = true;
    public boolean visible = true;
    public boolean showIcons = true;

    public ModalScreen(int layer) {
        this.layer = layer;
    }

    /**
     * Push this screen onto the modal stack.
     */
    public void show() {
        // The stack is painted before this screen joins it, so only what lies beneath is painted.
        // Clearing keys stops the key that opened the screen from reaching its first tick.
        if (this.repaintStack) ModalScreen.paintStack(GameScreen.bufferGraphics);
        stack.push(this);
        GameScreen.clearKeys();
    }

    /**
     * Remove this screen from the modal stack.
     */
    public void hide() {
        // Removes this screen wherever it sits in the stack, not only from the top. It then
        // repaints what remains and pushes the frame out.
        stack.removeElement(this);
        if (this.repaintStack) {
           ModalScreen.paintStack(GameScreen.bufferGraphics);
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
     * Paint the screen at its stored (posX, posY) position.
     */
    public final void paintAt(Graphics g) {
        this.paint(g, this.posX, this.posY);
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
            // The '0' branch skips tick() and the frame sleep. Clearing keys keeps it from firing
            // again on the next pass.
            if (key == 48) {
                GameScreen.instance.renderer.shareScreenshot(GameMIDlet.instance, GameScreen.instance, "YOUR_APP_ID", "武当七侠", "10", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7);
                GameScreen.clearKeys();
                continue;
            }
            if (this.tick()) break;
            long elapsed = System.currentTimeMillis() - frameStart;
            // Aims at 50 ms per frame with at least 5 ms of sleep: a 12 ms tick sleeps 38 ms, and
            // a 70 ms tick sleeps 5 ms.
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
        // Searches down from the top for the highest screen on layer 1 to 4, then paints it and
        // every screen above it in push order, skipping invisible ones. Screens below it are not
        // painted, and if no screen has such a layer, nothing is.
        int i = stack.size() - 1;
        while (i >= 0) {
            ModalScreen s;
            s = (ModalScreen) stack.elementAt(i);
            boolean visible = s.layer == 3 || s.layer == 1 || s.layer == 4 || s.layer == 2;
            if (!visible) {
                i--;
                continue;
            }
            while (i < stack.size()) {
                s = (ModalScreen) stack.elementAt(i);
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
    public final void paintSoftKeyBar(Graphics g, int x, int y) {
        if (this.showIcons && FramePanel.softKeyBarImage != null) {
            // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the bar image sits above the
            // bottom edge at each corner. Each icon is centred (anchor 3) on its half of the bar.
            g.drawImage(FramePanel.softKeyBarImage, x, y + this.height, 36);
            GameUtils.drawImageAligned(g, FramePanel.softKeyBarImage, 2, x + this.width, y + this.height, 40);
            ModalScreen.drawSoftKey(g, this.leftIcon, x + FramePanel.softKeyBarImage.getWidth() / 2, y + this.height - FramePanel.softKeyBarImage.getHeight() / 2, 3);
            ModalScreen.drawSoftKey(g, this.rightIcon, x + this.width - FramePanel.softKeyBarImage.getWidth() / 2, y + this.height - FramePanel.softKeyBarImage.getHeight() / 2, 3);
        }
    }

    /**
     * Paint the softkey icons at the stored position.
     */
    public final void paintSoftKeys(Graphics g) {
        ModalScreen.drawSoftKey(g, this.leftIcon, this.posX, this.posY + this.height, 36);
        ModalScreen.drawSoftKey(g, this.rightIcon, this.posX + this.width, this.posY + this.height, 40);
    }

    /**
     * Draw a softkey icon by type code.
     */
    private static void drawSoftKey(Graphics g, int type, int x, int y, int anchor) {
        // Types 1 and 2 both draw the back icon, while 0 and unknown types draw nothing.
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
    public final void clearSoftKeys() {
        this.leftIcon = 0;
        this.rightIcon = 0;
    }
}
