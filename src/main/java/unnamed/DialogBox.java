/*
 * Full-screen panel that shows wrapped rich text with an optional title and an optional header
 * picture or animation. The text is either typed out inside a centred box or scrolled upward from
 * the screen bottom. The constructor's text argument becomes the body lines; the title field is
 * set only by setTitle. computeHeight sums header, title and body into contentHeight and must run
 * again after any of them changes. handleKey advances the typing counters and scrollY by one step
 * and returns true when the dialog is finished; paint reads those same counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

public final class DialogBox extends FramePanel
{
	private String title = null;
	private RichText[] textLines = null;
	private int scrollY = 0;
	/**
	 * -1 means no header, 0 a picture and 1 an animation, as set by the public constructors.
	 */
	private byte mode = -1;
	private Animation content = null;
	private Image picture = null;
	public boolean instant = true;
	/**
	 * Typing progress: charsShown counts title characters, then lineIndex and charIndex walk the
	 * body lines item by item.
	 */
	private int charsShown = 0;
	private int lineIndex = 0;
	private int charIndex = 0;
	private int contentHeight = 0;
	private int headerHeight = 0;
	private int titleHeight = 0;
	private int bodyHeight = 0;

	public DialogBox(String title, Animation anim)
	{
		this(title);
		if (anim != null)
		{
			mode = 1;
			content = anim;
			headerHeight = anim.getMaxHeight();
		}
		computeHeight();
		rightIcon = 1;
	}

	private void computeHeight()
	{
		bodyHeight = 0;
		if (textLines != null)
		{
			for (int i = 0; i < textLines.length; i++)
			{
				bodyHeight += textLines[i].lineHeight;
			}
		}
		contentHeight = bodyHeight;
		contentHeight += headerHeight;
		// A null or empty title takes no space; otherwise it takes one font row plus 2 pixels.
		titleHeight = (title == null || title.equals("")) ? 0 : GameUtils.fontHeight + 2;
		contentHeight += titleHeight;
	}

	public DialogBox(String title, Image picture)
	{
		this(title);

		if (picture != null)
		{
			mode = 0;
			this.picture = picture;
			headerHeight = picture.getHeight();
		}

		computeHeight();
	}

	private DialogBox(String title)
	{
		posX = 0;
		posY = 0;
		width = GameScreen.screenWidth;
		height = GameScreen.screenHeight;
		if (title != null)
		{
			// The text argument is wrapped into body lines here, while the title field stays null.
			textLines = RichText.parse(title).wrap(width);
		}
		computeHeight();
	}

	public final boolean handleKey(int key, int key2)
	{
		// Key code -7 returns true at once, whatever the progress.
		if (key == -7) return true;

		// Typing applies only when all content fits the screen. Each call reveals one title
		// character, then one body item, with an extra call per line to move to the next line.
		// Once everything is shown, any nonzero key finishes the dialog.
		if (!instant && contentHeight <= height)
		{
			if (title != null && charsShown < title.length())
			{
				charsShown++;
			}
			else if (textLines != null && lineIndex < textLines.length)
			{
				if (charIndex < textLines[lineIndex].itemCount)
					charIndex++;
				else
				{
					charIndex = 0;
					lineIndex++;
				}
			}
			else if (key != 0) return true;
		}

		if (mode == 1)
			content.advance();

		// This runs in both modes. While text exists, each call moves scrollY up one pixel until
		// it passes -(height-header)-body-title. For example, height 320, header 80, body 200 and
		// title 18 stop below -458.
		if (textLines != null && scrollY >= -(height - headerHeight) - bodyHeight - titleHeight)
		{
			scrollY--;
			return false;
		}

		// With an animation header, the dialog is done only when the animation is.
		if (mode == 1)
			return content.isDone();
		return true;
	}

	public final void paint(Graphics g, int x, int y)
	{
		if (textLines == null) return;

		if (!instant && contentHeight <= height)
		{
			// Centres the whole block vertically; the fill covers header, title and body together.
			int yOffset = y + ((height - contentHeight) / 2);
			g.setColor(0x0F1A30);
			g.fillRect(x, yOffset, width, titleHeight + bodyHeight + headerHeight);
			int paintY = posY + ((height - contentHeight) / 2) + headerHeight;

			switch (mode)
			{
				case 0:
					// Anchor 33 is BOTTOM|HCENTER, so the header's bottom sits where the title
					// band begins.
					g.drawImage(picture, width / 2, paintY, 33);
					break;
				case 1:
					content.draw(g, width / 2, paintY);
					break;
			}

			yOffset += headerHeight;

			if (title != null)
			{
				GameUtils.drawOutlinedSubstring(g, 0xFFFFFF, 0, 1, title, 0, charsShown, x + width / 2, yOffset, 17);
				yOffset += titleHeight;
			}

			if (textLines != null)
			{
				for (int i = 0; i < textLines.length; i++)
				{
					yOffset += textLines[i].lineHeight;

					// The line being typed is drawn only up to charIndex and ends the loop;
					// earlier lines draw in full.
					if (lineIndex <= i)
					{
						textLines[i].paintRange(g, 0, charIndex, x + width / 2, yOffset, 33);
						break;
					}

					textLines[i].paint(g, x + width / 2, yOffset, 33);
				}
			}
		}
		else
		{
			GameScreen.fillRect(g, 0, x, y, width, height);
			switch (mode)
			{
				case 0:
					// A header shorter than half the screen is centred a quarter down; a taller
					// one hangs from the top edge.
					if (headerHeight < height / 2)
						g.drawImage(picture, width / 2, height / 4, 3);
					else
						g.drawImage(picture, width / 2, 0, 17);
					break;

				case 1:
					if (headerHeight < height / 2)
						content.draw(g, width / 2, (height / 4) + (headerHeight / 2));
					else
						content.draw(g, width / 2, headerHeight);
					break;
			}

			int paintY = y + headerHeight;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			g.clipRect(x, paintY, width, height - headerHeight);
			// Text starts at the screen bottom and rises as scrollY goes negative.
			paintY = y + height + scrollY;

			if (title != null && paintY > y + headerHeight - GameUtils.fontHeight - 2 && paintY < y + height)
			{
				GameUtils.drawTextOutline(g, 0xFFFFFF, 0, title, x + width / 2, paintY, 17);
			}

			paintY += titleHeight;

			for (int i = 0; i < textLines.length; i++)
			{
				if (paintY > y + headerHeight)
				{
					if (paintY > height) break;

					if (paintY > y + headerHeight && paintY < y + headerHeight + textLines[i].lineHeight)
					{
						int fadeAlpha = ((y + headerHeight + textLines[i].lineHeight - paintY) * 100) / textLines[i].lineHeight;
						textLines[i].paintRangeAligned(g, 0, textLines[i].itemCount, x + width / 2, paintY, 17, 0, fadeAlpha);
					}
					else
					{
						textLines[i].paint(g, x + width / 2, paintY, 17);
					}
				}

				paintY += textLines[i].lineHeight;
			}

			// Restores the clip saved above so later drawing is not confined to the text area.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		// Anchor 40 is BOTTOM|RIGHT, which puts the icon in the panel's corner in both modes.
		g.drawImage(GameData.backKeyIcon, x + width, y + height, 40);
	}

	public final void setTitle(String title)
	{
		this.title = title;
		computeHeight();
	}
}
