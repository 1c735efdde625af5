/*
 * Multi-line text widget scrolled by whole lines, with a scrollbar once the wrapped text exceeds
 * the visible rows. setText counts lines against the current width, so it needs the width set
 * first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollingLabel extends Widget
{
	private int scrollOffset = 0;
	public int color = 0xFFFFFF;
	private String text = null;
	private int lineCount = 0;

	public ScrollingLabel()
	{
		super(1);
	}

	public final void setText(String str)
	{
		text = str;
		lineCount = GameUtils.countLines(text, (width - 6));
	}

	public final void scrollBack()
	{
		if (scrollOffset > 0)
			scrollOffset--;
	}

	public final void scrollForward()
	{
		if (text == null)
			return;

		int numLines = height / GameUtils.fontHeight;
		// Stops when the last line reaches the bottom: 10 lines with 4 visible allow offsets 0 to
		// 6.
		if (scrollOffset + numLines < lineCount)
			scrollOffset++;
	}

	public final void paint(Graphics g, int x, int y)
	{
		if (text == null) return;

		int lines;
		if ((lines = height / GameUtils.fontHeight) == 0)
			return;

		boolean showScrollbar = lines < lineCount;

		// Text is drawn shifted up by scrollOffset rows, leaving 6 pixels on the right for the
		// bar.
		GameUtils.drawWrappedText(g, text, color, (y - (scrollOffset * GameUtils.fontHeight)), x, y, (width - 6), height, true);

		if (showScrollbar)
			GameUtils.drawBar(g, lineCount, scrollOffset, lines, x + width - 6, y, height);
	}
}
