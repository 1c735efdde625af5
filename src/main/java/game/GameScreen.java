/*
 * Full-screen canvas that sets up shared screen metrics and an off-screen buffer, then runs the
 * loading screen, the battle cutscene and the title menu in that order before ending the MIDlet.
 * Screens draw into the static bufferGraphics and call tickFps, which counts frames and forces a
 * synchronous repaint that copies the buffer out through the renderer. Key events are reduced to
 * one pending press and one held key that screens poll. Losing visibility stops music and pauses
 * input until the 5 key or FIRE resumes it. It also draws a loading view of a random tip, a
 * percentage and a party member's animation.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.FrameSet;
import unnamed.GameData;
import unnamed.GameUtils;
import unnamed.Hero;
import unnamed.LoadingScreen;
import unnamed.ScreenBuffer;
import unnamed.StageScreen;
import unnamed.TitleMenu;

public final class GameScreen extends Canvas implements Runnable
{
	static public GameScreen instance = null;
	static public int screenWidth = 0, screenHeight = 0;
	static public int centerX = 0, centerY = 0;
	/**
	 * Offsets that centre a game area of gameWidth by gameHeight inside the physical screen.
	 */
	static public int offsetX = 0, offsetY = 0;
	static public int gameWidth = 0, gameHeight = 0;
	private Image bufferImage = null;
	static public Graphics bufferGraphics = null;
	public ScreenBuffer renderer = null;
	private Graphics canvasGraphics = null;
	private int fpsFrames = 0;
	public int fps = 0;
	private long fpsUpdateTime = 0;
	/**
	 * Latest press, kept until consumeKey reads it. heldKey stays set until any key is released.
	 */
	static private int pressedKey = 0;
	static private int heldKey = 0;
	static private String tipText = null;
	static private int tipHeight = 0;
	static private Animation tipAnim = null;
	static public FrameSet tipFrames = null;
	private boolean paused = false;

	@Override
	public final void run() {
		LoadingScreen loadingScreen = new LoadingScreen();
		loadingScreen.run();
		BattleScene battleScene = new BattleScene();
		battleScene.run();
		TitleMenu titleMenu = new TitleMenu();
		titleMenu.run();
		GameMIDlet.instance.notifyDestroyed();
	}

	static public void fillScreen(Graphics g, int color) {
		fillRect(g, color, 0, 0, screenWidth, screenHeight);
	}

	static public void fillRect(Graphics g, int color, int x, int y, int width, int height) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	static public void clearScreen(Graphics g) {
		fillScreen(g, 0);
	}

	public GameScreen() {
	    setFullScreenMode(true);
	    
	    screenWidth = getWidth();
	    screenHeight = getHeight();
	    centerX = screenWidth >> 1;
	    centerY = screenHeight >> 1;
	    // Small screens get a fixed 176-wide area. For example, 176x208 gives a 176x208 area with
	    // zero offsets, and 240x320 gives a 240x250 area with offsetY 35.
	    if (screenWidth < 208 || screenHeight < 208) {
	    	gameWidth = 176;
	    	gameHeight = Math.min(screenHeight, 208);
	    } else {
	    	gameWidth = screenWidth;
	    	gameHeight = Math.min(screenHeight, 250);
	    }
		offsetX = (screenWidth - gameWidth) / 2;
		offsetY = (screenHeight - gameHeight) / 2;

	    bufferImage = Image.createImage(screenWidth, screenHeight);
	    bufferGraphics = bufferImage.getGraphics();
	    bufferGraphics.setFont(GameUtils.defaultFont);
	    
	    renderer = new ScreenBuffer(screenWidth, screenHeight);
	    canvasGraphics = renderer.getGraphics();
	}

	protected final void showNotify() {
	}
	
	protected final void hideNotify() {
		super.hideNotify();
		// The paused check makes the music stop only once; showNotify does nothing, so only a 5
		// key or FIRE press in keyPressed lifts the pause.
		if(!paused) {
			GameData.stopMusic();
			paused = true;
		}
	}
	protected final void keyPressed(int keyCode) {
		// soft keys are passed through even while paused
		if (keyCode == -6) {
			pressedKey = -6;
			heldKey = -6;
			return;
		}
		if (keyCode == -7) {
			pressedKey = -7;
			heldKey = -7;
			return;
		}
		// Directional and FIRE game actions are rewritten to numeric-pad codes, so screens only
		// need to check the numeric keys.
		switch(getGameAction(keyCode)) {
		case FIRE:
			keyCode = KEY_NUM5;
			break;
		case LEFT:
			keyCode = KEY_NUM4;
			break;
		case RIGHT:
			keyCode = KEY_NUM6;
			break;
		case UP:
			keyCode = KEY_NUM2;
			break;
		case DOWN:
			keyCode = KEY_NUM8;
			break;
		}
		// While paused, only the 5 key or FIRE does anything, restarting the music and unpausing.
		// That press itself is not passed on to the screens.
		if (paused) {
			if(keyCode == KEY_NUM5) {
				GameData.playMusic(GameData.musicId, -1, GameData.volumeIndex);
				paused = false;
			}
			return;
		}
		pressedKey = keyCode;
		heldKey = keyCode;
	}

	protected final void keyReleased(int keyCode) {
		// Any release clears the held key, even if another key is still down.
		heldKey = 0;
	}

	/**
	 * Read-and-clear, so each press is handled by only one poll; peekKey reads without clearing.
	 */
	static public int consumeKey() {
		int key = pressedKey;
		pressedKey = 0;
		return key;
	}

	static public int peekKey() {
		return pressedKey;
	}

	static public void clearKeys() {
		pressedKey = 0;
		heldKey = 0;
	}

	static public int getHeldKey() {
		return heldKey;
	}

	public final void tickFps() {
		// Publishes the frame count once more than a second has passed. The frame that publishes
		// starts the new count at zero and is not counted.
		if (fpsUpdateTime + 1000L < System.currentTimeMillis()) {
			fps = fpsFrames;
			fpsFrames = 0;
			fpsUpdateTime = System.currentTimeMillis();
		} else {
			fpsFrames++;
		}
		// serviceRepaints blocks until the pending paint has run, so the buffer is on screen
		// before the caller's next frame.
		repaint();
		serviceRepaints();
	}

	static public void loadTip() {
		String[] tips = GameUtils.readStringArray("/tips.dat");
		if (tips == null) {
			return;
		}
		tipText = tips[GameUtils.randomBelow(tips.length)];
		tipHeight = GameUtils.countLines(tipText, screenWidth);
		if (StageScreen.instance != null && StageScreen.instance.party != null) {
			int index = GameUtils.randomBelow(StageScreen.instance.party.length);
			Hero hero = StageScreen.instance.party[index];
			tipFrames = FrameSet.open(hero.spriteName + "s");
			if (tipFrames != null) {
				int frame = GameUtils.randomBelow(9);
				// Variant combines the random frame with the hero's type; for example, typeId 2
				// and frame 7 give 27.
				int variant = frame + hero.typeId * 10;
				tipFrames.setVariant(variant, 0, 8);
				tipAnim = tipFrames.getSequence(0, false);
			}
		}
	}

	static public void clearTip() {
		tipText = null;
		tipFrames = null;
		tipAnim = null;
	}

	static public void drawProgress(int percent) {
		fillScreen(bufferGraphics, 0);
		// Centres the tip block vertically. For example, 3 lines at font height 16 with centerY
		// 160 start the tip at y 136 and the percentage at y 184.
		int y = centerY - tipHeight * GameUtils.fontHeight / 2;
		if (tipText != null) {
			GameUtils.drawWrappedText(bufferGraphics, tipText, 0xffffff, y, 0, y, screenWidth, screenHeight, true);
			y += tipHeight * GameUtils.fontHeight;
		}
		GameUtils.drawTextOutlineWidth(bufferGraphics, 0x614d39, 0xfffdb0, 2, percent + "%", centerX, y, Graphics.HCENTER | Graphics.TOP);
		if (tipAnim != null) {
			tipAnim.advance();
			tipAnim.draw(bufferGraphics, centerX, screenHeight);
		}
		instance.tickFps();
	}

	protected final void paint(Graphics g) {
		Graphics screen = canvasGraphics;
		// Anchor 20 is TOP|LEFT in MIDP Graphics. The paused overlay is drawn over this copy, so
		// the paused screen shows only the resume message.
		screen.drawImage(bufferImage, 0, 0, 20 );
		
		if(paused) {
			fillScreen(screen, 0x000000);
			screen.setColor(0xffffff);
			screen.drawString("按\"确定键\"取消暂停", centerX, centerY - GameUtils.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
		}
		renderer.paint(g);
	}
}
