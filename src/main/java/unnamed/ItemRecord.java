package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ItemRecord extends Item implements Drawable
{
	public int typeId = -1;
	public int level = 2;
	public int quality = 1;
	public byte strength = 0;
	public byte agility = 0;
	public byte intellect = 0;
	public byte luck = 1;
	public byte defense = 0;
	public byte extra = 2;
	public short[] bonuses = null;
	public short[] values = null;
	public short[] extras = null;

	public ItemRecord()
	{
		super((byte) 3);
	}

	protected final void readData(DataInputStream in) throws IOException
	{
		typeId = in.readShort();
		level = in.readByte();
		in.readBoolean();
		extra = in.readByte();
		bonuses = new short[9];
		values = new short[9];
		extras = new short[9];
		for (int i = 0; i < bonuses.length; i++)
		{
			bonuses[i] = in.readShort();
			values[i] = in.readShort();
			extras[i] = in.readShort();
		}
		quality = in.readByte();
		strength = in.readByte();
		agility = in.readByte();
		intellect = in.readByte();
		luck = in.readByte();
		defense = in.readByte();
	}

	public final int getHeight()
	{
		return GameUtils.fontHeight;
	}

	public final void draw(Graphics g, int x, int y, int width, boolean selected)
	{
		g.setColor(0xFFFFFF);
		g.drawString(name, x + 4, y, 20);
		g.drawString(new StringBuffer().append("").append(values[0]).toString(), (x + width) - 8, y, 24);
	}

	public final String getDescription()
	{
		return name;
	}

	public final int evaluate(Combatant actor)
	{
		return 0;
	}
}
