/*
 * A tabbed list screen: each of the four tabs maps to an item kind, shown with an icon pair, and a
 * description pane follows the selected row. Kind 10 lists titles from GameData.loadTitles, while
 * other kinds filter loaded discoveries by kind and unlock state. onShow loads the icons and data
 * that paint and refreshItems need, and onHide drops them again. Keys 52/54 switch tabs and 50/56
 * move the selection; the screen title shows the current title's name or a placeholder.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServerListPage extends Screen {
  private ItemList itemList = new ItemList();
  private ScrollView descriptionView = new ScrollView();

  /**
   * Three text rows.
   */
  private static int descriptionHeight = GameUtils.fontHeight * 3;
  /**
   * Tab index maps to item kind; 10 is handled as the titles tab.
   */
  private static byte[] tabKinds = { 10, 7, 9, 8 };
  private Image[][] tabIcons = null;
  /**
   * Stays 14 until onShow sets it to the icon height plus 2.
   */
  private int tabHeight = 14;
  private int selectedTab = 0;

  private ListItem[] allItems = null;
  /**
   * Holds the list's rows in the same order, so the list's selected index maps straight into this
   * array.
   */
  private ListItem[] visibleItems = null;

  public ServerListPage() {
    super(new Image[]{ GameData.menuPack.getImage("/smenu_6n.png"), GameData.menuPack.getImage("smenu_6.png") });
    this.title = (new StringBuffer().append("称号:").append(StageScreen.instance.currentTitle == null ? "无" : StageScreen.instance.currentTitle.name).toString());
  }

  public final void paint(Graphics g, int x, int y) {
    // Tab width uses integer division; for example, width 176 with 4 tabs gives 44 px each.
    int tabCount = Math.min(tabKinds.length, this.tabIcons.length);
    int tabWidth = this.width / tabCount;
    int curX = x;
    int curY = y;
    for (int i = 0; i < tabCount; i++) {
      // The selected tab uses the lighter palette and icon [0]; other tabs use the darker one and
      // icon [1].
      if (i == this.selectedTab) {
        g.setColor(0x4B8A93);
        g.drawLine(curX, y, curX + tabWidth, y);
        curY++;
        g.setColor(0xDBEBEB);
        g.drawLine(curX, curY, curX + tabWidth, curY);
        curY++;
        g.setColor(0x6CA8B2);
        g.fillRect(curX, curY, tabWidth + 1, this.tabHeight - 2);
        int bottomY = curY + (this.tabHeight - 2);
        g.setColor(0x4E8A95);
        g.drawLine(curX, bottomY, curX + tabWidth, bottomY);
        g.drawImage(this.tabIcons[i][0], curX + tabWidth / 2, y + 1, 0x11);
      } else {
        g.setColor(0x204A62);
        g.drawLine(curX, y, curX + tabWidth, y);
        curY++;
        g.setColor(0x7F8A90);
        g.drawLine(curX, curY, curX + tabWidth, curY);
        curY++;
        g.setColor(0x2F5B76);
        g.fillRect(curX, curY, tabWidth + 1, this.tabHeight - 2);
        int bottomY = curY + (this.tabHeight - 2);
        g.setColor(0x224966);
        g.drawLine(curX, bottomY, curX + tabWidth, bottomY);
        g.drawImage(this.tabIcons[i][1], curX + tabWidth / 2, y + 1, 0x11);
      }
      curX += tabWidth;
      // Each tab starts drawing again from the top edge.
      curY = y;
    }
    super.paintChildren(g, x, y);
  }

  public final void layout() {
    int y = this.tabHeight;
    this.itemList.x = 0;
    this.itemList.y = (y + 2);
    this.itemList.width = (this.width - (this.itemList.x << 1));
    // The list gets what remains after the tabs, 4 px, the description pane and the colour band.
    this.itemList.height = (this.height - y - 4 - descriptionHeight - ColorBand.colorCount);
    addChild(this.itemList);
    y += this.itemList.height;
    addSpacer(y);

    // Skips the band height so the description sits just below the spacer.
    y += ColorBand.colorCount;
    this.descriptionView.x = 0;
    this.descriptionView.y = y;
    this.descriptionView.width = (this.width - 8);
    this.descriptionView.height = descriptionHeight;
    addChild(this.descriptionView);
    updateSelection();
  }

  public final boolean handleKey(int keyCode, int action) {
    // Every key first scrolls the description one step.
    this.descriptionView.scrollStep();
    switch (keyCode) {
    case 50:
      this.itemList.moveUp();
      updateSelection();
      break;
    case 56:
      this.itemList.moveDown();
      updateSelection();
      break;
    case 52:
      // Adding the length keeps the result non-negative: tab 0 minus 1 plus 4, mod 4, gives 3.
      this.selectedTab = ((this.selectedTab - 1 + tabKinds.length) % tabKinds.length);
      refreshItems();
      updateSelection();
      break;
    case 54:
      this.selectedTab = ((this.selectedTab + 1 + tabKinds.length) % tabKinds.length);
      refreshItems();
      updateSelection();
    }
    return false;
  }

  private void refreshItems() {
    // The list and description are cleared first, so an empty result leaves visibleItems null and
    // nothing selected.
    this.itemList.clearItems();
    this.itemList.reset();
    this.visibleItems = null;
    this.descriptionView.setItemsFromText((String) null);
    if (tabKinds[this.selectedTab] == 10) {
      this.visibleItems = GameData.loadTitles();
      if (this.visibleItems != null)
        for (int i = 0; i < this.visibleItems.length; i++)
          this.itemList.addItem(this.visibleItems[i]);
    } else {
      Vector matches = new Vector();
      // With no discoveries loaded, non-title tabs stay empty.
      if (this.allItems == null)
        return;
      int kind = tabKinds[this.selectedTab];
      for (int i = 0; i < this.allItems.length; i++)
        if ((this.allItems[i] != null) && 
          (this.allItems[i].kind == kind) && 
          (StageScreen.instance.isUnlocked(this.allItems[i].itemId)))
        {
          matches.addElement(this.allItems[i]);
        }
      if (matches.size() == 0)
        return;
      this.visibleItems = new ListItem[matches.size()];
      for (int i = 0; i < this.visibleItems.length; i++) {
        this.visibleItems[i] = ((ListItem)matches.elementAt(i));
        this.itemList.addItem(this.visibleItems[i]);
      }
    }
  }

  private void updateSelection() {
    Item item = null;
    if (this.visibleItems != null) {
      int i = this.itemList.getSelectedIndex();
      // An out-of-range index leaves the description unchanged.
      if ((i >= 0) && (i < this.visibleItems.length))
        item = this.visibleItems[i];
    }
    if (item != null)
      this.descriptionView.setItemsFromText(item.getDescription());
  }

  public final void onShow() {
    this.tabIcons = new Image[tabKinds.length][2];
    ResourcePack pack = ResourcePack.open("/i.pak");
    for (int i = 0; i < this.tabIcons.length; i++) {
      // Icon [0] is the "n" variant used for the selected tab, and [1] is used for unselected
      // tabs.
      this.tabIcons[i][0] = pack.getImage(new StringBuffer().append("/ts_").append(i).append("n.png").toString());
      this.tabIcons[i][1] = pack.getImage(new StringBuffer().append("/ts_").append(i).append(".png").toString());
    }
    this.image = pack.getImage("/menu_6.png");
    this.allItems = GameData.loadDiscoveries();
    // One pixel of border above and below the icon.
    this.tabHeight = (1 + this.tabIcons[0][0].getHeight() + 1);
    refreshItems();
    updateSelection();
  }

  public final void onHide() {
    // tabIcons is null after this, so paint must not run again until the next onShow.
    this.tabIcons = null;
    this.allItems = null;
    this.image = null;
  }
}
