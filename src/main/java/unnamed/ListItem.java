package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ListItem extends Item
  implements Drawable
{
  public ListItem(byte paramByte)
  {
    super(paramByte);
  }

  protected void readData(DataInputStream paramDataInputStream)
    throws IOException
  {
  }

  public int applyTo(Combatant paramCombatant)
  {
    return 0;
  }

  public final int getHeight()
  {
    return GameUtils.fontHeight;
  }

  public void draw(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    if (paramBoolean)
      paramGraphics.setColor(16709224);
    else
      paramGraphics.setColor(16777215);
    paramGraphics.drawString(this.name, paramInt1 + paramInt3 / 2, paramInt2, 17);
  }
}
