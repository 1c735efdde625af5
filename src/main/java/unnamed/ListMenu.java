/*
 * Scrollable list of rows held as two parallel label vectors, left and right. selectNext and
 * selectPrevious wrap around and call ensureVisible to adjust scrollOffset. paint draws only the
 * rows that fit in height, highlights the selected row with a translucent pattern built on the
 * first addItem, and adds a scroll bar when the rows overflow.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListMenu extends Widget
{
	private Vector leftLabels;
	private Vector rightLabels;
	private int scrollOffset;
	private int selected;
	private int highlightColor;
	private int selectedColor;
	private int textColor;
	private int patternWidth;
	private int[] highlightPixels;

	public ListMenu()
	{
		super(1);
		leftLabels = null;
		rightLabels = null;
		scrollOffset = 0;
		selected = 0;
		highlightColor = 73511;
		selectedColor = 16777215;
		textColor = 16777215;
		patternWidth = 5;
		highlightPixels = null;

		leftLabels = new Vector();
		rightLabels = new Vector();
	}

	public final void selectPrevious()
	{
		final int count = leftLabels.size();
		if ( count > 0 )
		{
			selected = ( selected - 1 + count ) % count;
			ensureVisible();
		}
	}

	public final void selectNext()
	{
		final int count = leftLabels.size();
		if ( count > 0 )
		{
			selected = ( selected + 1 ) % count;
			ensureVisible();
		}
	}

	/**
	 * visible is the number of whole font lines that fit in height. With visible 5, selecting row
	 * 5 from offset 0 sets offset 1; wrapping from row 0 to row 9 of 10 sets offset 5; wrapping
	 * back to 0 resets offset to 0.
	 */
	private void ensureVisible()
	{
		final int visible = height / GameUtils.fontHeight;

		if ( selected < scrollOffset )
		{
			scrollOffset = selected;
		}
		else if ( selected >= scrollOffset + visible - 1 )
		{
			scrollOffset = selected - visible + 1;
		}
	}

	public final void paint( final Graphics graphics, final int x, final int y )
	{
		// Nothing is drawn while the list is empty or the two vectors differ in size.
		if ( leftLabels.size() == 0 || leftLabels.size() != rightLabels.size() )
		{
			return;
		}
		
		final int visible = height / GameUtils.fontHeight;
		if ( visible <= 0 )
		{
			return;
		}
		
		final boolean needScroll = visible < leftLabels.size();
		
		final int lineHeight = GameUtils.fontHeight;
		
		for ( int i = 0; i < visible; i++ )
		{
			final int px = x + 6;

			final int py = y + i * lineHeight;
			
			final int itemIndex = i + scrollOffset;
			
			if ( itemIndex >= 0 && itemIndex < leftLabels.size() )
			{
				if ( itemIndex == selected )
				{
					GameUtils.drawPatternRgb( graphics, highlightPixels, patternWidth, x, py, width, GameUtils.fontHeight );
					graphics.setColor( selectedColor );
				}
				else
				{
					graphics.setColor( textColor );
				}
				
				final String leftText = getLeftText( itemIndex );
				final String rightText = getRightText( itemIndex );

				// A row with only one label centres it (TOP|HCENTER). With both labels, left is
				// drawn TOP|LEFT at 6 pixels in and right TOP|RIGHT, pulled 6 more pixels left
				// when the scroll bar occupies the right edge.
				if ( leftText != null )
				{
					if ( rightText == null )
					{
						graphics.drawString( leftText, x + width / 2, py, 17 );
					}
					else
					{
						graphics.drawString( leftText, px, py, 20 );
					}
				}
				
				if ( rightText != null )
				{
					if ( leftText == null )
					{
						graphics.drawString( rightText, x + width / 2, py, 17 );
					}
					else
					{
						final int rightEdge = x + width - 6;
						final int rx = rightEdge - (needScroll ? 6 : 0);
						graphics.drawString( rightText, rx, py, 24 );
					}
				}
			}
		}
		
		if ( needScroll )
		{
			GameUtils.drawBar( graphics, leftLabels.size(), scrollOffset, visible, x + width - 6, y, height );
		}
	}

	public final void addItem( final String label, final String value )
	{
		leftLabels.addElement( label );
		rightLabels.addElement( value );

		// The pattern is fontHeight rows of patternWidth pixels, each highlightColor with alpha
		// 0xB2; it is built only on the first add.
		if ( highlightPixels == null )
		{
			highlightPixels = new int[ GameUtils.fontHeight * patternWidth];
			
			for ( int i = 0; i < highlightPixels.length; i++ )
			{
				highlightPixels[i] = 0xB2000000 | highlightColor;
			}
		}
	}

	public final int getSelectedIndex() {
		return selected;
	}

	/**
	 * Leaves selected and scrollOffset as they are; reset() returns both to 0.
	 */
	public final void clear() {
		leftLabels.removeAllElements();
		rightLabels.removeAllElements();
	}

	private String getLeftText( final int index )
	{
		if ( index >= 0 && index < leftLabels.size() )
		{
			final Object text = leftLabels.elementAt( index );
			return text == null ? null : (String)text;
		}
		return null;
	}

	private String getRightText( final int index )
	{
		if ( index >= 0 && index < rightLabels.size() )
		{
			final Object text = rightLabels.elementAt( index );
			return text == null ? null : (String)text;
		}
		return null;
	}

	public final String getSelectedLabel() {
		if ( selected >= 0 && selected < leftLabels.size() )
		{
			return (String)leftLabels.elementAt( selected );
		}
		return null;
	}

	public final void reset() {
		selected = 0;
		scrollOffset = 0;
	}
}
