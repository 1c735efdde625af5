/*
 * Runs the whole startup sequence inside one blocking tick. Each splash image is shown for two
 * seconds. Shared images and packs are then loaded into static GameData and FramePanel fields
 * while a progress bar advances. Finally the volume menu runs, and tick returns true. paint is
 * empty because drawing goes straight to GameScreen.bufferGraphics, with each frame pushed by
 * tickFps. Other screens use the static images filled here, so this must finish before they draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

public final class LoadingScreen extends ModalScreen {
	private static String[] splashNames = new String[] {"startup", "logo11"};
	/**
	 * Tallest volume bar in pixels. It is set at class load, so GameUtils.fontHeight must already
	 * hold its value by then.
	 */
	private static int barHeight = GameUtils.fontHeight - 5;

	public LoadingScreen() {
		super(4);
	}

	public final void paint(Graphics g, int x, int y)
	{
	}

	public final boolean tick()
	{
		for (int i = 0; i < LoadingScreen.splashNames.length; ++i) {
			Image splashImage = GameUtils.loadImage("/" + LoadingScreen.splashNames[i] + ".png");
			Image splashTextImage = ScreenshotEditor.drawIconWithText(0, "0", 16777215, 0);
			// A missing splash image is skipped with no two-second wait.
			if (null == splashImage) continue;
			GameScreen.bufferGraphics.setColor(16777215);
			if (LoadingScreen.splashNames[i].equals("qq")) {
				GameScreen.bufferGraphics.setColor(16748544);
			}
			GameScreen.bufferGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			GameScreen.bufferGraphics.drawImage(splashImage, GameScreen.centerX, GameScreen.centerY, 3);
			if (null != splashTextImage && LoadingScreen.splashNames[i].equals("startup")) {
				// Anchor 16|4 is TOP|LEFT, placing the text image just under the splash's
				// bottom-left corner.
				GameScreen.bufferGraphics.drawImage(splashTextImage, GameScreen.centerX - splashImage.getWidth() / 2, GameScreen.centerY + splashImage.getHeight() / 2, 16 | 4);
			}
			GameScreen.instance.tickFps();
			GameUtils.sleep(2000L);
		}

		GameScreen.loadTip();
		GameScreen.drawProgress(10);
		FrameSet backgroundGroup = FrameSet.load("a_r128");
		GameData.addOverlay(backgroundGroup);
		GameData.dialogSprite = new AnimatedSprite(FrameSet.load("a_dialog"));
		GameScreen.drawProgress(20);
		ResourcePack bg_c = ResourcePack.open("/c.pak");
		FramePanel.softKeyBarImage = bg_c.getImage("/cmd_bg.png");
		FramePanel.cornerImage = bg_c.getImage("/corner.png");
		GameData.menuKeyIcon = bg_c.getImage("me.png");
		GameData.serviceKeyIcon = bg_c.getImage("in.png");
		GameData.backKeyIcon = bg_c.getImage("r.png");
		GameData.okKeyIcon = bg_c.getImage("o.png");
		GameData.upgradeKeyIcon = bg_c.getImage("upgrade.png");
		GameData.digitsImage = bg_c.getImage("num.png");
		// num.png holds 13 equal-width glyph cells; a 130-pixel image gives 10-pixel digits.
		GameData.digitWidth = GameData.digitsImage.getWidth() / 13;
		GameData.bigDigitsImage = bg_c.getImage("num_big.png");
		GameData.bigDigitsImage.getWidth();
		GameData.arrowImage = bg_c.getImage("/arrow0.png");
		GameData.hpIcon = bg_c.getImage("/hp.png");
		GameData.mpIcon = bg_c.getImage("/mp.png");
		GameData.expIcon = bg_c.getImage("/exp.png");
		GameData.energyIcon = bg_c.getImage("/nu.png");
		GameData.levelIcon = bg_c.getImage("/level.png");
		bg_c.getImage("/battle.png");
		GameData.bigArrowImage = bg_c.getImage("/bigarrow.png");
		GameData.panelCornerImage = bg_c.getImage("/ifo_1.png");
		GameData.panelTopImage = bg_c.getImage("/ifo_2.png");
		GameData.panelSideImage = bg_c.getImage("/ifo_3.png");
		GameData.panelFillImage = bg_c.getImage("/ifo_4.png");
		GameData.menuPack = ResourcePack.open("/menu.pak");
		GameScreen.drawProgress(30);
		GameData.loadItemIndex();
		GameScreen.drawProgress(40);
		GameScreen.drawProgress(80);
		GameScreen.drawProgress(100);
		GameUtils.sleep(1000L);
		GameScreen.clearScreen(GameScreen.bufferGraphics);
		GameScreen.instance.tickFps();

		LoadingScreen.showVolumeMenu();
		GameScreen.clearTip();
		return true;
	}

	// Blocking volume selection loop; returns on confirm or back
	public static void showVolumeMenu() {
		int fh = GameUtils.fontHeight;
		// Shift binds looser than +, so this is (fh + 2) * 2: a title row and a bar row. With 8
		// more for margins, fh = 12 gives 36.
		int h = fh + 2 << 1;
		h += 8;
		int w = 100;
		int x = (GameScreen.screenWidth - w) / 2;
		int y = (GameScreen.screenHeight - h) / 2;
		int spriteFrame = 0;
		int selectedVolume = GameData.volumeIndex;
		Graphics g2 = GameScreen.bufferGraphics;
		while (true) {
			// Cycles 0 to 19; divided by 4, it nudges the arrows by 0 to 4 pixels.
			spriteFrame = (spriteFrame + 1) % 20;
			long frameStart = System.currentTimeMillis();
			// Key codes follow MIDP Canvas: 52 is KEY_NUM4 (lower), 54 is KEY_NUM6 (raise) and 53
			// is KEY_NUM5 (confirm and apply). -7 leaves without changing the volume.
			switch (GameScreen.consumeKey()) {
				case 52: {
					// Adding the length before % keeps the index non-negative, so 0 wraps to the
					// last level.
					selectedVolume = (selectedVolume - 1 + GameData.volumeLevels.length) % GameData.volumeLevels.length;
				}
				break;
				case 54: {
					selectedVolume = (selectedVolume + 1 + GameData.volumeLevels.length) % GameData.volumeLevels.length;
				}
				break;
				case 53: {
					GameData.volumeIndex = selectedVolume;
					GameData.setVolume(selectedVolume);
					return;
				}
				case -7: {
					return;
				}
			}
			int iy = y + 4;
			g2.setColor(9666913);
			g2.fillRect(x, iy, w, fh + 2);
			GameUtils.drawTextOutline(g2, 0, 16777215, "\u97f3\u91cf", x + (w >> 1), iy, 17);
			iy += fh + 2;
			g2.setColor(12955798);
			g2.fillRect(x, iy, w, fh + 2);
			int barWidth = 5;
			int barGap = 2;
			// Level 0 gets no bar, and the remaining bars are centred. With 5 levels, the bars
			// span 4 * 7 - 2 = 26 px, so in w = 100 they start at x + 37.
			int startX = x + (w - (GameData.volumeLevels.length - 1) * (barWidth + barGap) - barGap) / 2;
			int bottomY = iy + (fh - 2);
			for (int i = 0; i < GameData.volumeLevels.length - 1; ++i) {
				// volumeLevels values act as percentages of the tallest bar height.
				int barHeight = (LoadingScreen.barHeight * GameData.volumeLevels[1 + i]) / 100;
				// The first selectedVolume bars are filled, so level 0 fills none.
				if (selectedVolume > i) {
					g2.setColor(65280);
					g2.fillRect(startX, bottomY - barHeight, barWidth, barHeight);
				}
				g2.setColor(0);
				g2.drawRect(startX, bottomY - barHeight, barWidth, barHeight);
				startX += barWidth + barGap;
			}
			int arrowCenterY = bottomY - (fh - 2) + (fh - 2) / 2;
			GameUtils.drawImageAligned(g2, GameData.bigArrowImage, 0, x + 4 + 5 - spriteFrame / 4, arrowCenterY, 4 | 2);
			GameUtils.drawImageAligned(g2, GameData.bigArrowImage, 2, x + w - 4 - 5 + spriteFrame / 4, arrowCenterY, 8 | 2);
			FramePanel.drawFrame(g2, FramePanel.shadeColors, x, y, w, h);
			GameScreen.instance.tickFps();
			// Aims for about 50 ms per frame but always sleeps at least 5 ms.
			GameUtils.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - frameStart)));
		}
	}
}
