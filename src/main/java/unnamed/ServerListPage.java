package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServerListPage extends Screen {
  private ItemList headerTabs = new ItemList();
  private ScrollView listHeader = new ScrollView();

  private static int tabWidth = GameUtils.fontHeight * 3;
  private static byte[] tabKeys = { 10, 7, 9, 8 };
  private Image[][] tabIcons = null;
  private int rowHeight = 14;
  private int selectedTab = 0;

  private ListItem[] allItems = null;
  private ListItem[] visibleItems = null;

  public ServerListPage() {
    super(new Image[]{ GameData.menuPack.getImage("/smenu_6n.png"), GameData.menuPack.getImage("smenu_6.png") });
    this.title = (new StringBuffer().append("称号:").append(StageScreen.instance.currentTitle == null ? "无" : StageScreen.instance.currentTitle.name).toString());
  }

  public final void paint(Graphics gfx, int paramInt1, int paramInt2) {
    int i = Math.min(tabKeys.length, this.tabIcons.length);
    int j = this.width / i;
    int k = paramInt1;
    int m = paramInt2;
    for (int n = 0; n < i; n++) {
      if (n == this.selectedTab) {
        gfx.setColor(0x4B8A93);
        gfx.drawLine(k, paramInt2, k + j, paramInt2);
        m++;
        gfx.setColor(0xDBEBEB);
        gfx.drawLine(k, m, k + j, m);
        m++;
        gfx.setColor(0x6CA8B2);
        gfx.fillRect(k, m, j + 1, this.rowHeight - 2);
        int i1 = m + (this.rowHeight - 2);
        gfx.setColor(0x4E8A95);
        gfx.drawLine(k, i1, k + j, i1);
        gfx.drawImage(this.tabIcons[n][0], k + j / 2, paramInt2 + 1, 0x11);
      } else {
        gfx.setColor(0x204A62);
        gfx.drawLine(k, paramInt2, k + j, paramInt2);
        m++;
        gfx.setColor(0x7F8A90);
        gfx.drawLine(k, m, k + j, m);
        m++;
        gfx.setColor(0x2F5B76);
        gfx.fillRect(k, m, j + 1, this.rowHeight - 2);
        int i1 = m + (this.rowHeight - 2);
        gfx.setColor(0x224966);
        gfx.drawLine(k, i1, k + j, i1);
        gfx.drawImage(this.tabIcons[n][1], k + j / 2, paramInt2 + 1, 0x11);
      }
      k += j;
      m = paramInt2;
    }
    super.paintChildren(gfx, paramInt1, paramInt2);
  }

  public final void layout() {
    int i = this.rowHeight;
    this.headerTabs.x = 0;
    this.headerTabs.y = (i + 2);
    this.headerTabs.width = (this.width - (this.headerTabs.x << 1));
    this.headerTabs.height = (this.height - i - 4 - tabWidth - ColorBand.colorCount);
    addChild(this.headerTabs);
    i += this.headerTabs.height;
    addSpacer(i);

    i += ColorBand.colorCount;
    this.listHeader.x = 0;
    this.listHeader.y = i;
    this.listHeader.width = (this.width - 8);
    this.listHeader.height = tabWidth;
    addChild(this.listHeader);
    updateSelection();
  }

  public final boolean handleKey(int paramInt1, int paramInt2) {
    this.listHeader.scrollStep();
    switch (paramInt1) {
    case 50:
      this.headerTabs.moveUp();
      updateSelection();
      break;
    case 56:
      this.headerTabs.moveDown();
      updateSelection();
      break;
    case 52:
      this.selectedTab = ((this.selectedTab - 1 + tabKeys.length) % tabKeys.length);
      refreshItems();
      updateSelection();
      break;
    case 54:
      this.selectedTab = ((this.selectedTab + 1 + tabKeys.length) % tabKeys.length);
      refreshItems();
      updateSelection();
    }
    return false;
  }

  private void refreshItems() {
    this.headerTabs.clearItems();
    this.headerTabs.reset();
    this.visibleItems = null;
    this.listHeader.setItemsFromText((String) null);
    if (tabKeys[this.selectedTab] == 10) {
      this.visibleItems = GameData.loadTitles();
      if (this.visibleItems != null)
        for (int i = 0; i < this.visibleItems.length; i++)
          this.headerTabs.addItem(this.visibleItems[i]);
    } else {
      Vector localVector = new Vector();
      if (this.allItems == null)
        return;
      int j = tabKeys[this.selectedTab];
      for (int i = 0; i < this.allItems.length; i++)
        if ((this.allItems[i] != null) && 
          (this.allItems[i].kind == j) && 
          (StageScreen.instance.isUnlocked(this.allItems[i].itemId)))
        {
          localVector.addElement(this.allItems[i]);
        }
      if (localVector.size() == 0)
        return;
      this.visibleItems = new ListItem[localVector.size()];
      for (int i = 0; i < this.visibleItems.length; i++) {
        this.visibleItems[i] = ((ListItem)localVector.elementAt(i));
        this.headerTabs.addItem(this.visibleItems[i]);
      }
    }
  }

  private void updateSelection() {
    Item localItem = null;
    if (this.visibleItems != null) {
      int i = this.headerTabs.getSelectedIndex();
      if ((i >= 0) && (i < this.visibleItems.length))
        localItem = this.visibleItems[i];
    }
    if (localItem != null)
      this.listHeader.setItemsFromText(localItem.getDescription());
  }

  public final void onShow() {
    this.tabIcons = new Image[tabKeys.length][2];
    ResourcePack localResourcePack = ResourcePack.open("/i.pak");
    for (int i = 0; i < this.tabIcons.length; i++) {
      this.tabIcons[i][0] = localResourcePack.getImage(new StringBuffer().append("/ts_").append(i).append("n.png").toString());
      this.tabIcons[i][1] = localResourcePack.getImage(new StringBuffer().append("/ts_").append(i).append(".png").toString());
    }
    this.image = localResourcePack.getImage("/menu_6.png");
    this.allItems = GameData.loadDiscoveries();
    this.rowHeight = (1 + this.tabIcons[0][0].getHeight() + 1);
    refreshItems();
    updateSelection();
  }

  public final void onHide() {
    this.tabIcons = null;
    this.allItems = null;
    this.image = null;
  }
}
