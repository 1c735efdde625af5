/*
 * Full-screen text that types out one character per handleKey call. The text is wrapped to the
 * screen width and scrolls up one row when the typed line would pass the bottom. handleKey
 * advances lineIndex and charIndex, and paint draws every finished line plus the current one up to
 * charIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class ScrollTextPanel extends FramePanel
{
	private String[] lines = null;
	private int lineIndex = 0;
	private int charIndex = 0;
	private int linesPerPage = 0;
	private int textY = 0;

	public ScrollTextPanel(String text)
	{
		posY = 0;
		posX = 0;
		width = GameScreen.screenWidth;
		height = GameScreen.screenHeight;
		linesPerPage = height / GameUtils.fontHeight;
		lines = GameUtils.wrapText(text, GameUtils.defaultFont, width);
		if (lines != null)
		{
			// Short text is centred vertically; text taller than the screen is clamped to start at
			// the top.
			textY = Math.max(0, posY + (height / 2) - ((lines.length * GameUtils.fontHeight) / 2));
		}
	}

	public final boolean handleKey(int key, int key2)
	{
		if (lines == null) return true;

		// Scrolls one row once the current line would fall below the last full row.
		if (textY + (lineIndex * GameUtils.fontHeight) > GameScreen.screenHeight - GameUtils.fontHeight)
			textY -= GameUtils.fontHeight;

		// After all lines are shown, key 0 keeps the panel open and any other key finishes it.
		if (lineIndex >= lines.length)
		{
			if (key == 0) return false;
			return true;
		}
		else
		{
			charIndex++;
			if (charIndex >= lines[lineIndex].length())
			{
				lineIndex++;
				charIndex = 0;
			}
			if (key == -7) return true;
			return false;
		}
	}

	public final void paint(Graphics g, int x, int y)
	{
		if (lines == null) return;
		GameScreen.fillRect(g, 0, x, y, width, height);
		g.setColor(16777215);
		int firstLine = Math.max(0, -textY / GameUtils.fontHeight);
		int lineY = textY + firstLine * GameUtils.fontHeight;
		int line = firstLine;
		for (int i = 0; i < linesPerPage; i++)
		{
			if (line >= lines.length) return;
			if (line == lineIndex)
			{
				g.drawString(lines[line].substring(0, charIndex), x, lineY, 20);
				return;
			}
			g.drawString(lines[line], x, lineY, 20);
			lineY += GameUtils.fontHeight;
			line++;
		}
	}
}
