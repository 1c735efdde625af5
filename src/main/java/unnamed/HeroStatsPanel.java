/*
 * Party status screen showing name tabs for up to three heroes across the top, the selected hero's
 * animation, and a grid of stats drawn with the digit image font. onShow loads the tab and stat
 * images and derives every layout metric, and paint depends on both. paint therefore works only
 * between onShow and onHide, which drops the images. handleKey steps the animation on every call
 * and cycles the selection with keys 52 and 54 (the numeric 4 and 6 keys), wrapping around the
 * party. Hero values are read from StageScreen.instance.party on each paint, so changes appear
 * without refreshing the panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroStatsPanel extends Screen
{
	/**
	 * One pair per party member: [0] is drawn on the selected tab and [1] on the others.
	 */
	private Image[][] nameImages = null;
	private Image hpIcon = null;
	private Image mpIcon = null;
	private Image rageIcon = null;
	private Image levelIcon = null;
	private Image expIcon = null;
	private Image ifoAttackIcon = null;
	private Image ifoDefenseIcon = null;
	private Image ifoAgilityIcon = null;
	private Image ifoDodgeIcon = null;
	private Image ifoLuckIcon = null;
	private Image ifoXinuIcon = null;
	private Image icoCriticalIcon = null;
	private Image icoDodgeIcon = null;
	private Image icoDefenseIcon = null;
	private Image icoCounterIcon = null;
	/**
	 * Index into StageScreen.instance.party, shared by the tabs, the animation and the stats.
	 */
	private int selectedIndex = 0;
	private Animation heroAnimation = null;
	/**
	 * Layout metrics are computed in onShow from the panel size and icon sizes; layout() leaves
	 * them unchanged.
	 */
	private int rightColumnX = 0;
	private int leftColumnX = 0;
	private int gapWidth = 0;
	private int rowGap = 0;
	private int rowHeight = 0;
	private int barHeight = 0;

	public HeroStatsPanel()
	{
		super(new Image[] { GameData.menuPack.getImage("/smenu_0n.png"), GameData.menuPack.getImage("smenu_0.png") });
	}

	public final void paint(Graphics gfx, int x, int y)
	{
		// Tabs are a third of the width each, and at most three are drawn.
		int min = Math.min(3, nameImages.length);
		int w = width / 3;
		int tabX = x;
		int tabY = y;

		for (int i = 0; i < min; i++)
		{
			// Each tab is a top line, a light line, a body filled barHeight-2 tall and a bottom
			// line. Selected and unselected tabs differ only in colours and name image. tabY walks
			// down one tab and is reset for the next.
			if (i == selectedIndex)
			{
				gfx.setColor(0x4B8A93);
				gfx.drawLine(tabX, y, tabX + w, y);
				tabY++;
				gfx.setColor(0xDBEBEB);
				gfx.drawLine(tabX, tabY, tabX + w, tabY);
				tabY++;
				gfx.setColor(0x6CA8B2);
				gfx.fillRect(tabX, tabY, w + 1, barHeight - 2);
				tabY += (barHeight - 2);
				gfx.setColor(0x4E8A95);
				gfx.drawLine(tabX, tabY, tabX + w, tabY);
				// Anchor 17 is TOP|HCENTER, which centres the name in its tab one pixel below the
				// top.
				gfx.drawImage(nameImages[i][0], tabX + w / 2, y + 1, 17);
			}
			else
			{
				gfx.setColor(0x204A62);
				gfx.drawLine(tabX, y, tabX + w, y);
				tabY++;
				gfx.setColor(0x7F8A90);
				gfx.drawLine(tabX, tabY, tabX + w, tabY);
				tabY++;
				gfx.setColor(0x2F5B76);
				gfx.fillRect(tabX, tabY, w + 1, barHeight - 2);
				tabY += (barHeight - 2);
				gfx.setColor(0x224966);
				gfx.drawLine(tabX, tabY, tabX + w, tabY);
				gfx.drawImage(nameImages[i][1], tabX + w / 2, y + 1, 17);
			}

			tabX += w;
			tabY = y;
		}

		if (heroAnimation != null)
			heroAnimation.draw(gfx, x + rightColumnX / 2, y + rowGap + 4 * (2 + rowHeight) + barHeight);

		Hero hero = StageScreen.instance.party[selectedIndex];
		int rx = x + rightColumnX;
		// Rows step by rowHeight+2. ry is each row's vertical centre, matching anchor 6
		// (VCENTER|LEFT) for the icons.
		int ry = y + rowGap + barHeight + rowHeight / 2;
		gfx.drawImage(levelIcon, rx, ry, 6);
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getLevel(), rx + 10 + levelIcon.getWidth(), ry, 6);
		ry += 2 + rowHeight;
		rx = x + rightColumnX;
		gfx.drawImage(hpIcon, rx, ry, 6);
		// Value/max pairs work as follows. The value is centre-anchored (3) two digit widths past
		// the icon, the separator follows two digit widths later, and the max three digit widths
		// after that. With 6-pixel digits and a 12-pixel icon at rx=100, the value centres at 126,
		// the separator at 138 and the max at 156.
		rx += hpIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getHp(), rx, ry, 3);
		rx += GameData.digitWidth << 1;
		GameUtils.drawNumberSeparator(gfx, GameData.digitsImage, rx, ry, 6);
		rx += GameData.digitWidth * 3;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getMaxHp(), rx, ry, 3);
		ry += 2 + rowHeight;
		rx = x + rightColumnX;
		gfx.drawImage(mpIcon, rx, ry, 6);
		rx += mpIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getMp(), rx, ry, 3);
		rx += GameData.digitWidth << 1;
		GameUtils.drawNumberSeparator(gfx, GameData.digitsImage, rx, ry, 6);
		rx += GameData.digitWidth * 3;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getMaxMp(), rx, ry, 3);
		ry += 2 + rowHeight;
		rx = x + rightColumnX;
		gfx.drawImage(rageIcon, rx, ry, 6);
		rx += rageIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getEnergy(), rx, ry, 3);
		rx += GameData.digitWidth << 1;
		GameUtils.drawNumberSeparator(gfx, GameData.digitsImage, rx, ry, 6);
		rx += GameData.digitWidth * 3;
		// Energy is shown against a fixed maximum of 100.
		GameUtils.drawNumber(gfx, GameData.digitsImage, 100, rx, ry, 3);
		ry += 2 + rowHeight;
		// The experience row and every row below it start from the left column instead of the
		// right.
		rx = x + leftColumnX;
		gfx.drawImage(expIcon, rx, ry, 6);
		rx += expIcon.getWidth() + 4 + (GameData.digitWidth << 1);
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getExp(), rx, ry, 3);
		rx += GameData.digitWidth << 1;
		GameUtils.drawNumberSeparator(gfx, GameData.digitsImage, rx, ry, 6);
		rx += GameData.digitWidth * 3;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.expToNext, rx, ry, 3);
		// rowGap instead of 2 separates the upper block from the paired stat rows.
		ry += rowGap + rowHeight;
		rx = x + leftColumnX;
		gfx.drawImage(ifoAttackIcon, rx, ry, 6);
		rx += ifoAttackIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getAttack(), rx, ry, 3);
		// The second stat of each row starts after the first value plus gapWidth, which onShow
		// sizes so that two pairs span the width.
		rx += (GameData.digitWidth << 1) + gapWidth;
		gfx.drawImage(ifoDefenseIcon, rx, ry, 6);
		rx += ifoDefenseIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getDefense(), rx, ry, 3);
		ry += 2 + rowHeight;
		rx = x + leftColumnX;
		gfx.drawImage(ifoAgilityIcon, rx, ry, 6);
		rx += ifoAgilityIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getAgility(), rx, ry, 3);
		rx += (GameData.digitWidth << 1) + gapWidth;
		gfx.drawImage(ifoDodgeIcon, rx, ry, 6);
		rx += ifoDodgeIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getDodge(), rx, ry, 3);
		ry += 2 + rowHeight;
		rx = x + leftColumnX;
		gfx.drawImage(ifoLuckIcon, rx, ry, 6);
		rx += ifoLuckIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.getLuck(), rx, ry, 3);
		rx += (GameData.digitWidth << 1) + gapWidth;
		gfx.drawImage(ifoXinuIcon, rx, ry, 6);
		rx += ifoXinuIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.rageRate, rx, ry, 3);
		ry += 2 + rowHeight;
		rx = x + leftColumnX;
		gfx.drawImage(icoCriticalIcon, rx, ry, 6);
		rx += icoCriticalIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.critChance, rx, ry, 3);
		rx += (GameData.digitWidth << 1) + gapWidth;
		gfx.drawImage(icoCounterIcon, rx, ry, 6);
		rx += icoCounterIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.counterChance, rx, ry, 3);
		ry += 2 + rowHeight;
		rx = x + leftColumnX;
		gfx.drawImage(icoDodgeIcon, rx, ry, 6);
		rx += icoDodgeIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.dodgeChance, rx, ry, 3);
		rx += (GameData.digitWidth << 1) + gapWidth;
		gfx.drawImage(icoDefenseIcon, rx, ry, 6);
		rx += icoDefenseIcon.getWidth() + (GameData.digitWidth << 1) + 2;
		GameUtils.drawNumber(gfx, GameData.digitsImage, hero.blockChance, rx, ry, 3);
	}

	public final void layout()
	{
	}

	public final boolean handleKey(int key, int action)
	{
		if (heroAnimation != null)
			heroAnimation.advance();

		switch (key)
		{
			case 52: // 左
				// Adding the party length before the modulo keeps the index non-negative: with 3
				// heroes, stepping left from 0 gives (-1+3)%3 = 2.
				selectedIndex = ((selectedIndex - 1) + StageScreen.instance.party.length) % StageScreen.instance.party.length;
				// Reloads the animation so it matches the newly selected hero.
				updateHeroAnimation();
				break;
			case 54: // 右
				selectedIndex = ((selectedIndex + 1) + StageScreen.instance.party.length) % StageScreen.instance.party.length;
				updateHeroAnimation();
				break;
		}

		// Always returns false, so this handler never reports the panel as finished.
		return false;
	}

	public final void onShow()
	{
		// All images from this pack are released again in onHide.
		ResourcePack pack = ResourcePack.open("/i.pak");
		nameImages = new Image[StageScreen.instance.party.length][2];

		for (int i = 0; i < nameImages.length; i++)
		{
			Sprite sprite = StageScreen.instance.party[i];

			// This one hero name uses a fixed image pair instead of the typeId-based file names.
			if (sprite.name.equals("李四"))
			{
				nameImages[i][0] = pack.getImage("/name_5n.png");
				nameImages[i][1] = pack.getImage("/name_5.png");
			}
			else
			{
				nameImages[i][0] = pack.getImage(new StringBuffer().append("/name_").append(sprite.typeId).append("n.png").toString());
				nameImages[i][1] = pack.getImage(new StringBuffer().append("/name_").append(sprite.typeId).append(".png").toString());
			}
		}

		ifoAttackIcon = pack.getImage("/ifo_atk.png");
		ifoDefenseIcon = pack.getImage("/ifo_def.png");
		ifoAgilityIcon = pack.getImage("/ifo_agi.png");
		ifoDodgeIcon = pack.getImage("/ifo_dod.png");
		ifoLuckIcon = pack.getImage("/ifo_luk.png");
		ifoXinuIcon = pack.getImage("/ifo_xinu.png");
		icoCriticalIcon = pack.getImage("/ico_crt.png");
		icoDodgeIcon = pack.getImage("/ico_dodge.png");
		icoDefenseIcon = pack.getImage("/ico_def.png");
		icoCounterIcon = pack.getImage("/ico_counter.png");
		levelIcon = GameData.levelIcon;
		expIcon = GameData.expIcon;
		hpIcon = GameData.hpIcon;
		mpIcon = GameData.mpIcon;
		rageIcon = GameData.energyIcon;
		image = pack.getImage("/menu_1.png");
		updateHeroAnimation();
		leftColumnX = 10;
		// The width left after two 10-pixel margins and two pairs of icon + 4 digits + 2. With
		// width 240, a 16-pixel icon and 6-pixel digits, that is 240-20-2*42 = 136.
		gapWidth = width - (leftColumnX << 1) - ((ifoAttackIcon.getWidth() + (GameData.digitWidth << 2) + 2) << 1);
		rowHeight = ifoAttackIcon.getHeight();
		// Tab height follows the name image plus 2 pixels.
		barHeight = nameImages[0][0].getHeight() + 2;
		// Vertical space left after ten icon rows, 12 pixels and the tab bar is split into four
		// gaps, clamped at 0. With height 320, rowHeight 16 and barHeight 20, that is
		// (320-160-12-20)/4 = 32.
		rowGap = Math.max(0, (height - (rowHeight * 10) - 12 - barHeight) / 4);
		// Reserves room for the hp icon plus nine digit widths, 5 pixels in from the right edge.
		rightColumnX = (width - 5) - (GameData.digitWidth * 9 + hpIcon.getWidth());
	}

	private void updateHeroAnimation()
	{
		heroAnimation = StageScreen.instance.party[selectedIndex].spritePack.getSequence(2, false);
	}

	public final void onHide()
	{
		// Once these references are dropped, paint would fail until onShow runs again.
		nameImages = null;
		levelIcon = null;
		expIcon = null;
		hpIcon = null;
		mpIcon = null;
		rageIcon = null;
		ifoAttackIcon = null;
		ifoDefenseIcon = null;
		ifoAgilityIcon = null;
		ifoDodgeIcon = null;
		ifoLuckIcon = null;
		ifoXinuIcon = null;
		heroAnimation = null;
		image = null;
		icoCriticalIcon = null;
		icoDodgeIcon = null;
		icoDefenseIcon = null;
		icoCounterIcon = null;
	}
}
