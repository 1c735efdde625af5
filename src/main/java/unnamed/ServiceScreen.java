/*
 * Shop screen that sells in-game goods and, when ScreenshotEditor reports it can be shown, adds a
 * second tab of community pages. handleKey moves the ListMenu, switches tabs and, on select, maps
 * the chosen shop label to a product id for buyItem or opens the matching community path in the
 * editor. buyItem confirms with an OptionDialog, charges through payForItem, applies the reward to
 * StageScreen.instance and may prompt a game save. The static purchase flags and ids are shared by
 * all instances and kept in one record that loadState reads back.
 */
package unnamed;

import game.GameMIDlet;
import game.GameScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 服务屏幕
 * 商品商店界面，包含购买选项和社区功能
 */
public final class ServiceScreen extends Screen {
    // 已购买的计费点编号
    private static Vector purchasedIds = new Vector();
    
    // 是否双倍经验
    public static boolean doubleExp = false;
    // 是否已开启宝箱
    public static boolean treasureOpened = false;
    // 是否已激活女儿身版石井透
    public static boolean beautyUnlocked = true;
    
    // 购买成功提示文本
    private static String shareText = "share.example分享";
    // 商品购买提示文本
    public static String[] buyPrompts = new String[]{
        TipMessages.messageA, TipMessages.messageB, TipMessages.messageC, TipMessages.messageD, 
        TipMessages.messageE, TipMessages.messageF, TipMessages.messageC, TipMessages.messageG
    };
    
    // 商品名称列表
    private static String[] productNames = new String[]{
        "全体复活", "兑换50个丹田石", "兑换10000金钱", "永久双倍经验", 
        "开启宝箱", "连升五级", "兑换10000金钱", "激活女儿身版的石井透"
    };
    
    // 商店商品列表
    private static String[] shopItems = new String[]{
        "永久双倍经验", "连升五级", "兑换10000金钱", "兑换50个丹田石"};
    
    // 菜单对象
    private ListMenu menu = new ListMenu();
    // 标签高度（字体高度+padding）
    private static int headerHeight = GameUtils.fontHeight + 4;
    // 标签列表
    private String[] tabs = new String[]{"服务", "社区"};
    // 社区功能项
    private String[] communityItems = new String[]{
        "在线求助", "游戏攻略", "成就排行榜", "截图社区"};
    // URL路径列表
    private String[] urlPaths = new String[]{
        "/lkt/sns/help/index.do", "/lkt/sns/gonglue/index.do", "/lkt/sns/achieve/index.do", "/lkt/sns/screen/allPic.do"};
    // 当前标签索引
    private int selectedTab = 0;
    // 是否可以显示编辑器
    private boolean available = false;
    // 购买选项
    private static String[] buyOptions = new String[]{"购买", "返回"};
    // 保存选项
    private static String[] saveOptions = new String[]{"存档", "返回"};
    // 动画帧计数
    private int animTick = 0;
    
    /**
     * 构造函数
     */
    public ServiceScreen() {
        super("服务");
        // available decides whether the tab strip, its spacer and the community tab exist; without
        // it only the shop list is shown.
        this.available = ScreenshotEditor.canShowEditor(GameMIDlet.instance);
    }
    
    /**
     * 绘制标签
     */
    public final void paint(Graphics g, int x, int y) {
        if (this.available) {
            this.animTick = (this.animTick + 1) % 20;
            // Tabs split the width minus 4-pixel margins equally; tabX steps through tab centers,
            // and the selected tab gets a filled box behind its label.
            int tabWidth = (this.width - 8) / this.tabs.length;
            int tabY = y + (headerHeight - GameUtils.fontHeight - 2) / 2;
            int tabX = x + 4 + tabWidth / 2;
            
            for(int i = 0; i < this.tabs.length; ++i) {
                if (i == this.selectedTab) {
                    g.setColor(0x91F37);
                    g.fillRect(tabX - tabWidth / 2, tabY, tabWidth, GameUtils.fontHeight + 2);
                }
                
                GameUtils.drawTextOutline(g, 6376761, 16776624, this.tabs[i], tabX, tabY + GameUtils.fontHeight + 2, 33);
                tabX += tabWidth;
            }
        }
        
        super.paintChildren(g, x, y);
    }
    
    /**
     * 布局重写
     */
    public final void layout() {
        // With the editor, the menu goes below the tab header and a spacer of ColorBand.colorCount
        // pixels; in all cases it keeps a 4-pixel margin.
        int y = 0;
        if (this.available) {
            y += headerHeight;
            this.addSpacer(y);
            y += ColorBand.colorCount;
        }
        
        y += 4;
        this.menu.x = 4;
        this.menu.y = y;
        this.menu.width = this.width - 8;
        this.menu.height = this.height - y - 4;
        this.refreshMenu();
        this.addChild(this.menu);
    }
    
    /**
     * 刷新菜单
     */
    private void refreshMenu() {
        this.menu.clear();
        if (this.selectedTab == 0) {
            // Starting at 1 once doubleExp is set hides the double-experience item, first in
            // shopItems. The community tab lists nothing when the editor is unavailable.
            for(int i = doubleExp ? 1 : 0; i < shopItems.length; ++i) {
                this.menu.addItem(shopItems[i], null);
            }
        } else if (this.available) {
            for(int i = 0; i < this.communityItems.length; ++i) {
                this.menu.addItem(this.communityItems[i], null);
            }
        }
        
        this.menu.reset();
    }
    
    /**
     * 处理按键
     */
    public final boolean handleKey(int keyCode, int keyType) {
        int itemIndex;
        // Key codes 50/56 ('2'/'8') move the menu, 52/54 ('4'/'6') switch tabs and 53 ('5')
        // selects; the method always returns false.
        switch(keyCode) {
            case 50:
                this.menu.selectPrevious();
                break;
            case 52:
                if (this.available) {
                    // With two tabs, stepping back by one toggles: (0-1+2)%2=1 and (1-1+2)%2=0, so
                    // keys 52 and 54 both toggle.
                    this.selectedTab = (this.selectedTab - 1 + this.tabs.length) % this.tabs.length;
                    this.refreshMenu();
                }
                break;
            case 53:
                if (this.selectedTab == 0) {
                    // The host panel is hidden while the purchase dialogs run and shown again
                    // afterwards.
                    this.hostPanel.visible = false;
                    String selectedItem;
                    if ((selectedItem = this.menu.getSelectedLabel()) != null) {
                        // Labels map to the ids used by buyItem and productNames: double
                        // experience 3, level-up 5, gold 2, stones 1. An unknown label leaves -1,
                        // which matches no case and buys nothing.
                        itemIndex = -1;
                        if (selectedItem.equals("永久双倍经验")) {
                            itemIndex = 3;
                        } else if (selectedItem.equals("连升五级")) {
                            itemIndex = 5;
                        } else if (selectedItem.equals("兑换10000金钱")) {
                            itemIndex = 2;
                        } else if (selectedItem.equals("兑换50个丹田石")) {
                            itemIndex = 1;
                        }
                        
                        buyItem(itemIndex);
                    }
                    
                    this.hostPanel.visible = true;
                } else if (this.available) {
                    ScreenshotEditor.setJumpMode((byte) 1);
                    
                    try {
                        // The path is picked by menu index, matching urlPaths because refreshMenu
                        // adds community items in the same order. Exceptions from the editor are
                        // dropped.
                        ScreenshotEditor.runEditor(GameMIDlet.instance, GameScreen.instance, "8402", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7, this.urlPaths[this.menu.getSelectedIndex()]);
                    } catch (Exception e) {
                    }
                }
                break;
            case 54:
                if (this.available) {
                    this.selectedTab = (this.selectedTab - 1 + this.tabs.length) % this.tabs.length;
                    this.refreshMenu();
                }
                break;
            case 56:
                this.menu.selectNext();
                break;
        }
        
        return false;
    }
    
    public final void onShow() {
    }
    
    public final void onHide() {
    }
    
    /**
     * 购买商品
     * 处理商品购买逻辑并返回结果
     */
    public static boolean buyItem(int id) {
        // Each case shows the id's buyPrompts text with Buy/Back options and goes on only when the
        // dialog was not cancelled (result 1) and Back is not selected, then charges with
        // payForItem and applies the reward. Ids outside 0 to 7 return false.
        boolean result = false;
        switch(id) {
            case 0:
                OptionDialog dialog;
                (dialog = new OptionDialog(buyPrompts[0], buyOptions, true)).run();
                if (dialog.getResult() != 1 && !dialog.getSelectedText().equals("返回")) {
                    result = payForItem(0);
                    if (result) {
                        new MessageBox(shareText, 2000L).run();
                    }
                } else {
                    result = false;
                }
                break;
            case 1:
                (dialog = new OptionDialog(buyPrompts[1], buyOptions, true)).run();
                // More than 205 of item 701 refuses the purchase, so adding 50 never passes 255.
                if (dialog.getResult() != 1 && !dialog.getSelectedText().equals("返回")) {
                    // 数量上限检查
                    if (StageScreen.instance.countCoins(701) > 205) {
                        new MessageBox("丹田石数量过多,请先使用一部分后再购买!", -1L).run();
                        result = false;
                    } else {
                        result = payForItem(1);
                        if (result) {
                            // 添加50个丹田石
                            StageScreen.instance.addItemById(701, 50);
                            new MessageBox(shareText, 2000L).run();
                            promptSave();
                        }
                    }
                } else {
                    result = false;
                }
                break;
            case 2:
            case 6:
                (dialog = new OptionDialog(buyPrompts[2], buyOptions, true)).run();
                // Gold above goldCap-10000 is refused, so adding 10000 cannot pass goldCap. Ids 2
                // and 6 share this case, but only id 2 prompts a save.
                if (dialog.getResult() != 1 && !dialog.getSelectedText().equals("返回")) {
                    // 金钱上限检查
                    if (StageScreen.instance.gold > StageScreen.goldCap - 10000) {
                        new MessageBox("金钱数量过多,请先使用一部分后再购买!", -1L).run();
                        result = false;
                    } else {
                        result = payForItem(2);
                        if (result) {
                            // 添加10000金钱
                            StageScreen.instance.addGold(10000);
                            new MessageBox(shareText, 2000L).run();
                            if (id == 2) {
                                promptSave();
                            }
                        }
                    }
                } else {
                    result = false;
                }
                break;
            case 3:
                // Already owned: a notice is shown and true is returned without charging, which
                // still triggers the final saveState.
                if (doubleExp) {
                    new MessageBox("已购买双倍经验！", -1L).run();
                    result = true;
                } else {
                    (dialog = new OptionDialog(buyPrompts[3], buyOptions, true)).run();
                    if (dialog.getResult() != 1 && !dialog.getSelectedText().equals("返回")) {
                        result = payForItem(3);
                        if (result) {
                            doubleExp = true;
                            saveState();
                            new MessageBox(shareText, 2000L).run();
                        }
                    } else {
                        result = false;
                    }
                }
                break;
            case 4:
                (dialog = new OptionDialog(buyPrompts[4], buyOptions, true)).run();
                if (dialog.getResult() != 1 && !dialog.getSelectedText().equals("返回")) {
                    result = payForItem(4);
                    if (result) {
                        treasureOpened = true;
                        saveState();
                        new MessageBox(shareText, 2000L).run();
                    }
                } else {
                    result = false;
                }
                break;
            case 5:
                // Offered only while some party member is below level 30; a null party returns
                // false.
                if (StageScreen.instance.party != null) {
                    boolean allLevel30 = true;
                    for(int i = 0; i < StageScreen.instance.party.length; ++i) {
                        if (StageScreen.instance.party[i].getLevel() < 30) {
                            allLevel30 = false;
                            break;
                        }
                    }
                    
                    if (allLevel30) {
                        new MessageBox("角色已经满级！", 2000L).run();
                        result = false;
                    } else {
                        (dialog = new OptionDialog(buyPrompts[5], buyOptions, true)).run();
                        if (dialog.getResult() != 1 && !dialog.getSelectedText().equals("返回")) {
                            result = payForItem(5);
                            if (result) {
                                // 每个角色连升五级
                                for(int i = 0; i < StageScreen.instance.party.length; ++i) {
                                    // Every party member gets five levelUp calls.
                                    for (int j = 0; j < 5; ++j) {
                                        StageScreen.instance.party[i].levelUp();
                                    }
                                }
                                new MessageBox(shareText, 2000L).run();
                                promptSave();
                            }
                        } else {
                            result = false;
                        }
                    }
                } else {
                    result = false;
                }
                break;
            case 7:
                if (beautyUnlocked) {
                    new MessageBox("已激活女儿身版石井透！", -1L).run();
                    result = true;
                } else {
                    (dialog = new OptionDialog(buyPrompts[7], buyOptions, true)).run();
                    if (dialog.getResult() != 1 && !dialog.getSelectedText().equals("返回")) {
                        result = payForItem(7);
                        if (result) {
                            beautyUnlocked = true;
                            saveState();
                            new MessageBox(shareText, 2000L).run();
                        }
                    } else {
                        result = false;
                    }
                }
        }
        
        // Any success saves again here, which covers ids 0, 1, 2, 5 and 6, as they do not call
        // saveState themselves.
        if (result) {
            saveState();
        }
        
        return result;
    }
    
    /**
     * Charges through PayManager with the productNames entry, the index as a string and the fixed
     * arguments shown; success also records the index via putIdHash. The modal stack is repainted
     * into the screen buffer and a frame ticked whether or not the charge succeeded.
     */
    private static boolean payForItem(int index) {
        if (index >= 0 && index < productNames.length) {
            boolean result;
            if (result = PayManager.validateLaunch(GameMIDlet.instance, GameScreen.instance, productNames[index], "8402", new StringBuffer().append("").append(index).toString(), "0", 200)) {
                PayManager.putIdHash(new StringBuffer().append("").append(index).toString(), 0);
            }
            
            ModalScreen.paintStack(GameScreen.bufferGraphics);
            GameScreen.instance.tickFps();
            return result;
        } else {
            return false;
        }
    }
    
    /**
     * 使用指定价格和ID购买
     */
    public static boolean purchaseWithPrice(String productName, int id) {
        // Replaces the first "2元" with PayManager's label for 200, skipping its two characters;
        // e.g. "A2元B" becomes "A" + label + "B". The changed name is shown by confirm and passed
        // to the charge.
        int twoIndex;
        if ((twoIndex = productName.indexOf("2元")) != -1) {
            productName = productName.substring(0, twoIndex) + PayManager.getLocaleLabel(200) + productName.substring(twoIndex + 2);
        }
        
        if (OptionDialog.confirm(productName, true)) {
            boolean result = false;
            if (result = PayManager.validateLaunch(GameMIDlet.instance, GameScreen.instance, productName, "8402", new StringBuffer().append("").append(id).toString(), "0", 200)) {
                PayManager.putIdHash(new StringBuffer().append("").append(id).toString(), 0);
            }
            
            ModalScreen.paintStack(GameScreen.bufferGraphics);
            GameScreen.instance.tickFps();
            // Success adds id to purchasedIds and saves, so isPurchased reports it, also after
            // loadState.
            if (result) {
                new MessageBox(shareText, 2000L).run();
                addPurchased(id);
                saveState();
            }
            
            return result;
        } else {
            return false;
        }
    }
    
    /**
     * Saves the game only when the dialog was not cancelled and Save is selected.
     */
    private static void promptSave() {
        OptionDialog dialog;
        (dialog = new OptionDialog("请及时存档！", saveOptions, true)).run();
        if (dialog.getResult() != 1) {
            if (dialog.getSelectedText().equals("存档")) {
                GameData.saveGame(StageScreen.instance);
                new MessageBox("存档成功").run();
            }
        }
    }
    
    /**
     * Layout: three booleans (doubleExp, treasureOpened, beautyUnlocked), a count byte, then each
     * id as a byte from the newest to the oldest. writeByte keeps only the low 8 bits of the count
     * and ids. Returns false on IOException.
     */
    public static boolean saveState() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        
        try {
            dos.writeBoolean(doubleExp);
            dos.writeBoolean(treasureOpened);
            dos.writeBoolean(beautyUnlocked);
            int size = purchasedIds.size();
            dos.writeByte(size);
            
            for(int i = size - 1; i >= 0; --i) {
                dos.writeByte(((Integer) purchasedIds.elementAt(i)).byteValue());
            }
            
            GameUtils.saveRecord("wdpl", bos.toByteArray());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            GameUtils.closeOutputStream(bos);
            GameUtils.closeOutputStream(dos);
        }
    }
    
    /**
     * Reads the saveState layout; a missing record leaves the current values. Ids go through
     * addPurchased, so duplicates are skipped and they end up in the reverse of their order before
     * saving. On IOException, fields already read keep their new values.
     */
    public static void loadState() {
        byte[] data;
        if ((data = GameUtils.loadRecord("wdpl")) == null) {
            return;
        }
        
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        
        try {
            doubleExp = dis.readBoolean();
            treasureOpened = dis.readBoolean();
            beautyUnlocked = dis.readBoolean();
            byte count = dis.readByte();
            
            for(int i = 0; i < count; ++i) {
                addPurchased(dis.readByte());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GameUtils.closeInputStream(bis);
            GameUtils.closeInputStream(dis);
        }
    }
    
    /**
     * Appends id only when absent, so purchasedIds holds no duplicates.
     */
    private static void addPurchased(int id) {
        if (!isPurchased(id)) {
            purchasedIds.addElement(new Integer(id));
        }
    }
    
    /**
     * Linear scan from the newest entry.
     */
    public static boolean isPurchased(int id) {
        for(int i = purchasedIds.size() - 1; i >= 0; --i) {
            Integer item;
            if ((item = (Integer) purchasedIds.elementAt(i)).intValue() == id) {
                return true;
            }
        }
        
        return false;
    }
}
