package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemDetailPage extends Screen {
  private String title2 = null;
  private Image icon = null;
  private String backAction = null;
  private ScrollingLabel textBox = null;

  public ItemDetailPage(String paramString1, Image paramImage, String paramString2, String paramString3) {
    super(paramString1);
    this.textBox = new ScrollingLabel();
    this.title2 = paramString2;
    this.icon = paramImage;
    this.backAction = paramString3;
    this.textBox.color = 16777215;
  }

  public final void paint(Graphics paramGraphics, int paramInt1, int paramInt2) {
    if (this.icon != null)
      paramGraphics.drawImage(this.icon, paramInt1 + this.width / 2, paramInt2 + 4, 17);
    paintChildren(paramGraphics, paramInt1, paramInt2);
    GameUtils.drawTextOutline(paramGraphics, 0, 16776960, "免费下载", paramInt1, paramInt2 + this.height, 36);
    GameUtils.drawTextOutline(paramGraphics, 0, 16776960, "返回", paramInt1 + this.width, paramInt2 + this.height, 40);
  }

  public final void layout() {
    this.textBox.x = (this.icon == null ? 8 : Math.max(0, (this.width - this.icon.getWidth()) / 2));
    this.textBox.y = (4 + (this.icon == null ? 0 : 4 + this.icon.getHeight()));
    this.textBox.width = (this.width - 2 * this.textBox.x);
    this.textBox.height = (this.height - 8 - this.textBox.y - (GameUtils.fontHeight + 2));
    this.textBox.setText(this.title2);
    addChild(this.textBox);
  }

  public final boolean handleKey(int paramInt1, int paramInt2) {
    switch (paramInt2) {
      case -7:
        return true;
      case -6:
        GameUtils.openUrl(this.backAction);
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
