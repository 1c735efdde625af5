/*
 * Item record read from a data stream, holding three per-level short tables plus status, side and
 * targeting bytes. readData must read the fields in the stream's exact order. draw lists the name
 * with the first-level mpCostByLevel value on the right, and applyTo does nothing and returns 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ItemRecord extends Item implements Drawable
{
	public int inflictedStatus = -1;
	public int actionIndex = 2;
	public int side = 1;
	public byte statusTurns = 0;
	public byte statusChance = 0;
	public byte effectAnimation = 0;
	public byte scope = 1;
	public byte healPercent = 0;
	public byte moveMode = 2;
	public short[] damageByLevel = null;
	public short[] mpCostByLevel = null;
	public short[] upgradeCostByLevel = null;

	public ItemRecord()
	{
		super((byte) 3);
	}

	protected final void readData(DataInputStream in) throws IOException
	{
		inflictedStatus = in.readShort();
		actionIndex = in.readByte();
		// One boolean is read and discarded so the following fields stay in place.
		in.readBoolean();
		moveMode = in.readByte();
		// Nine levels are read interleaved (damage, mp cost, upgrade cost) per level, 54 bytes in
		// all.
		damageByLevel = new short[9];
		mpCostByLevel = new short[9];
		upgradeCostByLevel = new short[9];
		for (int i = 0; i < damageByLevel.length; i++)
		{
			damageByLevel[i] = in.readShort();
			mpCostByLevel[i] = in.readShort();
			upgradeCostByLevel[i] = in.readShort();
		}
		side = in.readByte();
		statusTurns = in.readByte();
		statusChance = in.readByte();
		effectAnimation = in.readByte();
		scope = in.readByte();
		healPercent = in.readByte();
	}

	public final int getHeight()
	{
		return GameUtils.fontHeight;
	}

	public final void draw(Graphics g, int x, int y, int width, boolean selected)
	{
		g.setColor(0xFFFFFF);
		g.drawString(name, x + 4, y, 20);
		// Needs readData to have run first, since mpCostByLevel is null until then; anchor 24 is
		// TOP|RIGHT, 8 pixels in from the edge.
		g.drawString(new StringBuffer().append("").append(mpCostByLevel[0]).toString(), (x + width) - 8, y, 24);
	}

	public final String getDescription()
	{
		return name;
	}

	public final int applyTo(Combatant actor)
	{
		return 0;
	}
}
