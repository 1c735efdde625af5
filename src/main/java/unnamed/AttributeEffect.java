/*
 * Holds one attribute effect as a type index into five parallel names plus a level, and shows it
 * as a list row or as stat bonus text. read and write handle the same two bytes in the same order,
 * type then level, so a value that fits a signed byte survives a round trip. draw paints the name,
 * the level with an optional star, and a gauge with one tick per level. getDescription and
 * formatChange turn the same type and level into bonus text; formatChange marks the new value with
 * '#'-delimited colour markup from EquipmentItem.colorForValue.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AttributeEffect implements Drawable
{
	private static String[] effectNames = new String[]{"梯云纵", "龙象功", "吐纳法", "灵心术", "铁布衫"};
	public static final int[] itemIds = new int[]{2001, 2002, 2003, 2004, 2005};
	/**
	 * Optional shared images: draw skips the star while it is null, and skips the whole gauge
	 * unless both gauge images are set.
	 */
	public static Image starIcon = null;
	public static Image gaugeBase = null;
	public static Image gaugeTick = null;
	public int type = 0;
	public int level = 1;

	public AttributeEffect(int type, int level)
	{
		this.type = type;
		this.level = level;
	}

	public static AttributeEffect read(DataInputStream in) throws IOException
	{
		// Bytes are signed, so a type or level above 127 comes back negative.
		byte type = in.readByte();
		byte level = in.readByte();
		return new AttributeEffect(type, level);
	}

	public final void write(DataOutputStream out) throws IOException
	{
		out.writeByte(type);
		out.writeByte(level);
	}

	public final int getHeight()
	{
		// One text row plus 17 pixels below it, where draw places the gauge.
		return GameUtils.fontHeight + 17;
	}

	public final void draw(Graphics g, int x, int y, int width, boolean selected)
	{
		if (selected)
			g.setColor(0xFEF668);
		else
			g.setColor(0xFFFFFF);
		// Anchor 20 is TOP|LEFT; type must be 0..4 here, since only getName guards the index.
		g.drawString(effectNames[type], x + 4, y, 20);
		int rightX = x + width;
		int midY = y + GameUtils.fontHeight / 2;
		// The level is placed from the right edge at the text row's vertical middle, and the star
		// one digit width further left.
		GameUtils.drawNumber(g, GameData.digitsImage, level, rightX, midY, 10);
		rightX -= GameData.digitWidth;
		if (starIcon != null)
			GameUtils.drawImage(g, starIcon, rightX, midY, 10);
		if (gaugeBase != null && gaugeTick != null)
		{
			int gaugeY = y + GameUtils.fontHeight;
			g.drawImage(gaugeBase, x + width / 2, gaugeY, 17);
			// The first tick sits 8 pixels in from the gauge's left edge, and each tick steps by
			// its own width plus 6. For example, a 100-pixel gauge in a 120-wide row at x=0 puts
			// the first tick centre at 60-50+8=18, and level 3 with 4-pixel ticks draws at 18, 28
			// and 38.
			int tickX = x + width / 2 - gaugeBase.getWidth() / 2 + 8;
			int tickY = gaugeY + gaugeBase.getHeight() / 2;
			for (int i = 0; i < level; i++)
			{
				g.drawImage(gaugeTick, tickX, tickY, 3);
				tickX += 6 + gaugeTick.getWidth();
			}
		}
	}

	public final String getDescription()
	{
		// Each type scales level by its own factor. Type 0 shows level and level*20 on two lines,
		// and type 3 shows level<<2 and level*10%, so level 3 gives 12 and 30%. An unknown type
		// returns an empty string.
		String str = "";
		switch (type)
		{
			case 0:
				str = new StringBuffer().append(str).append("速度+").append(level).append("\n").toString();
				str = new StringBuffer().append(str).append("身法+").append(level * 20).append("").toString();
				break;
			case 1:
				str = new StringBuffer().append(str).append("攻击+").append(level * 10).append("%").toString();
				break;
			case 2:
				str = new StringBuffer().append(str).append("内力+").append(level * 20).append("%").toString();
				break;
			case 3:
				str = new StringBuffer().append(str).append("幸运+").append(level << 2).append("\n").toString();
				str = new StringBuffer().append(str).append("生命+").append(level * 10).append("%").toString();
				break;
			case 4:
				str = new StringBuffer().append(str).append("防御+").append(level * 10).append("%").toString();
				break;
		}
		return str;
	}

	public static String formatChange(int type, int level, int nextLevel)
	{
		String str = "";
		// The colour depends only on the level difference. Each line shows the old value and then
		// a '#' marker, the colour, ' -> ' and the new value, closed by '#'. It uses the
		// getDescription multipliers, so type 1 going from level 2 to 3 reads 20% -> 30%.
		String colorStr = EquipmentItem.colorForValue(nextLevel - level);
		switch (type)
		{
			case 0:
				str = new StringBuffer().append(str).append("速度:").append(level).append("#").append(colorStr).append(" -> ").append(nextLevel).append("#\n").toString();
				str = new StringBuffer().append(str).append("身法:").append(level * 20).append("#").append(colorStr).append(" -> ").append(nextLevel * 20).append("#").toString();
				break;
			case 1:
				str = new StringBuffer().append(str).append("攻击:").append(level * 10).append("%#").append(colorStr).append(" -> ").append(nextLevel * 10).append("%#").toString();
				break;
			case 2:
				str = new StringBuffer().append(str).append("内力:").append(level * 20).append("%#").append(colorStr).append(" -> ").append(nextLevel * 20).append("%#").toString();
				break;
			case 3:
				str = new StringBuffer().append(str).append("幸运:").append(level << 2).append("#").append(colorStr).append(" -> ").append(nextLevel << 2).append("#\n").toString();
				str = new StringBuffer().append(str).append("生命:").append(level * 10).append("%#").append(colorStr).append(" -> ").append(nextLevel * 10).append("%#").toString();
				break;
			case 4:
				str = new StringBuffer().append(str).append("防御:").append(level * 10).append("%#").append(colorStr).append(" -> ").append(nextLevel * 10).append("%#").toString();
				break;
		}
		return str;
	}

	public final String getName()
	{
		// Out-of-range types fall back to their number as the label instead of throwing.
		if (type >= 0 && type < effectNames.length)
			return effectNames[type];
		return new StringBuffer().append("").append(type).toString();
	}
}
