/*
 * Shows one item's details: an optional icon centred at the top, a scrolling text box under it,
 * and two labels drawn in the bottom-left and bottom-right corners. layout sizes the text box to
 * fit between the icon and the label row. handleKey opens the item's link, scrolls the text, or
 * returns true for action -7.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemDetailPage extends Screen {
  private String text = null;
  private Image icon = null;
  private String linkUrl = null;
  private ScrollingLabel textBox = null;

  public ItemDetailPage(String title, Image icon, String text, String linkUrl) {
    super(title);
    this.textBox = new ScrollingLabel();
    this.text = text;
    this.icon = icon;
    this.linkUrl = linkUrl;
    // Sets the text box colour once; setText is only called later, in layout.
    this.textBox.color = 16777215;
  }

  public final void paint(Graphics graphics, int x, int y) {
    if (this.icon != null)
      graphics.drawImage(this.icon, x + this.width / 2, y + 4, 17);
    paintChildren(graphics, x, y);
    // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the two labels to the bottom corners.
    GameUtils.drawTextOutline(graphics, 0, 16776960, "免费下载", x, y + this.height, 36);
    GameUtils.drawTextOutline(graphics, 0, 16776960, "返回", x + this.width, y + this.height, 40);
  }

  public final void layout() {
    // With an icon the box is inset by half the spare width. For example, width 176 and a 32 px
    // icon give x = 72 and width 176 - 144 = 32.
    this.textBox.x = (this.icon == null ? 8 : Math.max(0, (this.width - this.icon.getWidth()) / 2));
    this.textBox.y = (4 + (this.icon == null ? 0 : 4 + this.icon.getHeight()));
    this.textBox.width = (this.width - 2 * this.textBox.x);
    // Leaves 8 px of margin plus one font row and 2 px for the bottom labels.
    this.textBox.height = (this.height - 8 - this.textBox.y - (GameUtils.fontHeight + 2));
    this.textBox.setText(this.text);
    addChild(this.textBox);
  }

  public final boolean handleKey(int keyCode, int action) {
    switch (action) {
      case -7:
        return true;
      case -6:
        // Action -6 opens linkUrl and then falls through to return false, unlike -7.
        GameUtils.openUrl(this.linkUrl);
        break;
      case 50:
        this.textBox.scrollBack();
        break;
      case 56:
        this.textBox.scrollForward();
        break;
    }
    return false;
  }

  public final void onShow() {
  }

  public final void onHide() {
  }
}
