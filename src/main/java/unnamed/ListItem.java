/*
 * A minimal Item that reads no extra data and returns 0 from applyTo. It draws its name centred on
 * a single font-height row, with one colour when selected and another otherwise.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ListItem extends Item
  implements Drawable
{
  public ListItem(byte kind)
  {
    super(kind);
  }

  protected void readData(DataInputStream stream)
    throws IOException
  {
  }

  public int applyTo(Combatant actor)
  {
    return 0;
  }

  public final int getHeight()
  {
    return GameUtils.fontHeight;
  }

  public void draw(Graphics graphics, int x, int y, int width, boolean selected)
  {
    if (selected)
      graphics.setColor(16709224);
    else
      graphics.setColor(16777215);
    graphics.drawString(this.name, x + width / 2, y, 17);
  }
}
