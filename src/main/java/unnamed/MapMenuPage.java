package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Quest page of the main menu: the main quest and the side quests, with the selected one's description
public final class MapMenuPage extends Screen
{
    private ItemList cursor = new ItemList();

    private ScrollView info = new ScrollView();

    private static int spacing = GameUtils.fontHeight * 3;

    public MapMenuPage()
    {
        super(new Image[]{GameData.menuPack.getImage("/smenu_5n.png"), GameData.menuPack.getImage("smenu_5.png")});
    }

    private void loadItems()
    {
        this.cursor.clearItems();
        this.cursor.reset();
        this.cursor.addItem(StageScreen.instance.mainQuest);
        SkillEntry[] followers = StageScreen.instance.sideQuests;
        if(followers != null) {
            for(int i = 0; i < followers.length; i++) {
                this.cursor.addItem(followers[i]);
            }
        }
    }

    public final void paint(Graphics g, int absX, int absY)
    {
        super.paintChildren(g, absX, absY);
    }

    public final void layout()
    {
        this.cursor.x = 0;
        this.cursor.y = 2;
        this.cursor.width = this.width;
        this.cursor.height = (this.height - 4 - spacing - ColorBand.colorCount);

        loadItems();
        addChild(this.cursor);
        int sepY = 2 + this.cursor.height;
        addSpacer(sepY);

        this.info.x = 0;
        this.info.y = sepY + ColorBand.colorCount;
        this.info.width = (this.width - 8);
        this.info.height = spacing;
        addChild(this.info);

        refreshDetail();
    }

    public final boolean handleKey(int keyCode, int _Direction)
    {
        this.info.scrollStep();
        switch(keyCode)
        {
            case 50:
                this.cursor.moveUp();
                refreshDetail();
                break;
            case 56:
                this.cursor.moveDown();
                refreshDetail();
                break;
        }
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
        SkillEntry entry = (SkillEntry) this.cursor.getSelectedItem();
        if(entry != null) {
            this.info.setItemsFromText(entry.desc);
        } else {
            this.info.setItemsFromText("");
        }
    }
}
