/*
 * A colour bar that narrows with each update call and blends from fromColor to toColor, finishing
 * after duration+1 updates.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;

public final class WipeEffect extends Sprite
{
	public int duration;
	private int elapsed;
	public int fromColor;
	public int toColor;
	public int direction;

	public WipeEffect()
	{
		super((byte)8);
		duration = 0;
		elapsed = 0;
		fromColor = 255;
		toColor = 16777215;
		direction = 0;
	}

	public final void draw(final Graphics graphics,final int center,final int y) {
		graphics.setColor( GameUtils.blendColor(fromColor,toColor,elapsed,duration));
		// Thickness shrinks linearly: width 40, duration 10 and elapsed 5 give 20. Direction 0
		// draws a full-width band centred on center, and direction 1 a full-height band.
		final int thickness = GameUtils.clampToRange(( width*( duration-elapsed))/duration,width,0);
		switch (direction) {
			case 0: {
				graphics.fillRect(0,center-thickness/2,GameScreen.screenWidth,thickness);
				break;
			}
			case 1: {
				graphics.fillRect(center-thickness/2,0,thickness,GameScreen.screenHeight);
				break;
			}
		}
	}
	
	public final void update() {
		elapsed++;
	}

	public final boolean isFinished() {
		if (elapsed > duration) {
			return true;
		}
		return false;
	}
}
