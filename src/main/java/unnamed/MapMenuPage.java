/*
 * Builds its children in layout: a list holding the main quest and then any side quests, a
 * separator band, and a description box below. Keys 50 and 56 move the selection and reload the
 * description from the selected entry's desc text. onShow loads the page image and onHide clears
 * it, so image is set only while the page is visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Quest page of the main menu: the main quest and the side quests, with the selected one's description
public final class MapMenuPage extends Screen
{
    private ItemList questList = new ItemList();

    private ScrollView descBox = new ScrollView();

    /**
     * Static, so it is computed once from the font height when the class loads: room for three
     * text lines.
     */
    private static int footerHeight = GameUtils.fontHeight * 3;

    public MapMenuPage()
    {
        super(new Image[]{GameData.menuPack.getImage("/smenu_5n.png"), GameData.menuPack.getImage("smenu_5.png")});
    }

    private void loadItems()
    {
        // The list is cleared first, so running layout again does not duplicate the entries.
        this.questList.clearItems();
        this.questList.reset();
        this.questList.addItem(StageScreen.instance.mainQuest);
        SkillEntry[] followers = StageScreen.instance.sideQuests;
        if(followers != null) {
            for(int i = 0; i < followers.length; i++) {
                this.questList.addItem(followers[i]);
            }
        }
    }

    public final void paint(Graphics g, int absX, int absY)
    {
        super.paintChildren(g, absX, absY);
    }

    public final void layout()
    {
        this.questList.x = 0;
        this.questList.y = 2;
        this.questList.width = this.width;
        // The list takes the page height minus 4 pixels of margin, the footer and the ColorBand
        // separator height.
        this.questList.height = (this.height - 4 - footerHeight - ColorBand.colorCount);

        loadItems();
        addChild(this.questList);
        int sepY = 2 + this.questList.height;
        addSpacer(sepY);

        this.descBox.x = 0;
        // The description box starts just below the separator band drawn at sepY.
        this.descBox.y = sepY + ColorBand.colorCount;
        this.descBox.width = (this.width - 8);
        this.descBox.height = footerHeight;
        addChild(this.descBox);

        refreshDetail();
    }

    public final boolean handleKey(int keyCode, int action)
    {
        // scrollStep runs on every key, before the key code is examined.
        this.descBox.scrollStep();
        switch(keyCode)
        {
            case 50:
                this.questList.moveUp();
                refreshDetail();
                break;
            case 56:
                this.questList.moveDown();
                refreshDetail();
                break;
        }
        // Returns false even for the keys handled above.
        return false;
    }

    public final void onShow()
    {
        image = ResourcePack.open("/i.pak").getImage("/menu_7.png");
        refreshDetail();
    }

    public final void onHide()
    {
        image = null;
    }

    private void refreshDetail()
    {
        SkillEntry entry = (SkillEntry) this.questList.getSelectedItem();
        // With no selection, for example an empty list, the box shows empty text.
        if(entry != null) {
            this.descBox.setItemsFromText(entry.desc);
        } else {
            this.descBox.setItemsFromText("");
        }
    }
}
