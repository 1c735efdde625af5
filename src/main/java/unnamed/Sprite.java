/*
 * Base for map objects with a pixel position, facing and category. Directions are coded 0 (+x), 1
 * (-x), 2 (+y) and 3 (-y), with 4 returned for none. Tiles are 24 pixels square, and static
 * helpers map keys to directions and rotate or reverse them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
	private static byte dirClockwise;
	private static byte dirCounterClockwise;
	private static byte[] turnOrder;

	public short typeId;
	public byte category;
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	public String name;
	protected int facing;
	public int prevFacing;
	public boolean visible;
	public int moveRate;

	/**
	 * The category argument replaces the -1 default; facing starts at 2 and moveRate at 4.
	 */
	public Sprite(final byte category) {
		typeId = -1;
		this.category = -1;
		offsetX = 0;
		offsetY = 0;
		width = 0;
		height = 0;
		name = null;
		facing = 2;
		visible = true;
		moveRate = 4;
		this.category = category;
	}

	/**
	 * Values outside 0..3 are ignored and the old facing is kept.
	 */
	public final void setFacing(final int dir) {
		if (dir < 0 || dir > 3) {
			return;
		}
		facing = dir;
	}

	public final int getFacing() {
		return facing;
	}

	public final void move( final int dir, final int step )
	{
		switch ( dir )
		{
			case 0:
				offsetX = offsetX + step;
				break;
			
			case 1:
				offsetX = offsetX - step;
				break;
			
			case 2:
				offsetY = offsetY + step;
				break;
			
			case 3:
				offsetY = offsetY - step;
				break;
				
			default:
				break;
		}
	}

	public final int[] getFrontTile() {
		return getAdjacentTile(facing);
	}	
	
	/**
	 * Integer division truncates toward zero, so offsetX 50 is tile 2 and -10 is tile 0. Any dir
	 * outside 0..3 returns the sprite's own tile.
	 */
	public final int[] getAdjacentTile(final int dir) {
		int tx = offsetX/24;
		int ty = offsetY/24;
		switch (dir) {
			case 0:  { tx++; break; }
			case 1:  { tx--; break; }
			case 2:  { 
				ty++;
				break;
			}
			case 3:  { ty--; break; }
		}
		return new int[] { tx, ty };
	} 

	public final int getTileX() {
		return offsetX/24;
	}
	
	public final int getTileY() {
		return offsetY/24;
	}
	
	public abstract void draw(Graphics g, int x, int y);
	
	public void update() {
	}
	
	public boolean isFinished() {
		return true;
	}

	/**
	 * Categories 1, 2, 3 and 6 count as collidable; others, such as 8, do not.
	 */
	public final boolean isCollidable() {
		if (category == 2||
			category == 3||
			category == 6||
			category == 1)
			return true;
		return false;
	}

	public static byte opposite( final int dir )
	{
		switch ( dir )
		{
			case 0:
				return 1;
			
			case 1:
				return 0;
			
			case 2:
				return 3;
			
			case 3:
				return 2;
			
			default:
				return 4;
		}
	}

	/**
	 * Rotates along turnOrder 3,0,2,1: turn 1 steps forward and turn 2 steps back. From 0 (index
	 * 1), turn 1 gives 2 and turn 2 gives 3. An unknown dir or turn returns 4.
	 */
	public static int turn( final int dir, final int turn )
	{
		int i = 0;
		
		for ( ; i < Sprite.turnOrder.length; i++)
		{
			if ( dir == Sprite.turnOrder[i] )
			{
				break;
			}
		}
		
		if ( i >= Sprite.turnOrder.length )
		{
			return 4;
		}
		
		if ( turn == Sprite.dirClockwise )
		{
			final int next = ( i + 1 ) % Sprite.turnOrder.length;
			return Sprite.turnOrder[next];
		}
		else if ( turn == Sprite.dirCounterClockwise )
		{
			final int prev = ( i - 1 + Sprite.turnOrder.length ) % Sprite.turnOrder.length;
			return Sprite.turnOrder[prev];
		}
		
		return 4;
	}

	public static int distance( final Sprite s1, final Sprite s2 )
	{
		if ( s1 == null || s2 == null )
		{
			return 0;
		}
		
		final int distance = GameUtils.manhattanDistance( s1.offsetX, s1.offsetY, s2.offsetX, s2.offsetY );

		return distance;
	}

	/**
	 * Maps the MIDP number keys 4, 6, 2 and 8 to directions 1, 0, 3 and 2; any other key gives 4.
	 */
	public static int keyToDirection( final int keyCode )
	{
		switch ( keyCode )
		{
			case 52:
				return 1;
			
			case 54:
				return 0;
			
			case 50:
				return 3;
			
			case 56:
				return 2;
			
			default:
				return 4;
		}
	}

	static
	{
		dirClockwise = 1;
		dirCounterClockwise = 2;
		turnOrder = new byte[] { 3, 0, 2, 1 };
	}
}
