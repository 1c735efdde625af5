/*
 * An in-game menu listing four actions in a vertically centred ListMenu. '2' and '8' move the
 * selection, and '5' runs the selected entry, matched by its label text. Entries save the game
 * with a two-second confirmation, open the volume menu, or set StageScreen's gameOver flag and
 * return true. Another entry confirms the current energy value and then starts a payment through
 * PayManager carrying that value. onShow loads a background image and onHide releases it.
 */
package unnamed;

import game.GameMIDlet;
import game.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SettingsMenu extends Screen {

    private ListMenu menu = new ListMenu();
    private static String[] labels = {"存档", "上传成就", "音量", "返回标题"};

    public SettingsMenu() {
        super(new Image[]{GameData.menuPack.getImage("/smenu_7n.png"), GameData.menuPack.getImage("smenu_7.png")});
    }

    public final void paint(Graphics graphics, int x, int y) {
        super.paintChildren(graphics, x, y);
    }

    public final void layout() {
        // The menu is one font line per label, capped at the screen height. For example, height
        // 200 with fontHeight 16 gives a menu 64 tall at y 68.
        this.menu.height = Math.min(this.height, labels.length * GameUtils.fontHeight);
        this.menu.y = (this.height - this.menu.height) / 2;
        this.menu.x = 0;
        this.menu.width = this.width - 2 * this.menu.x;
        int i = 0;
        while (i < labels.length) {
            this.menu.addItem(labels[i], null);
            ++i;
        }
        this.addChild(this.menu);
    }

    public final boolean handleKey(int keyCode, int action) {
        // Unlike InfoScreen, this switches on keyCode rather than action.
        switch (keyCode) {
            case 50: // '2'
                this.menu.selectPrevious();
                break;
            case 56: // '8'
                this.menu.selectNext();
                break;
            case 53: // '5'
                {
                    String label = this.menu.getSelectedLabel();
                    if (label.equals("存档")) {
                        GameData.saveGame(StageScreen.instance);
                        new MessageBox("存档成功", 2000L).run();
                    } else if (!label.equals("读档")) {
                        if (label.equals("音量")) {
                            LoadingScreen.showVolumeMenu();
                        } else if (label.equals("返回标题")) {
                            StageScreen.instance.gameOver = true;
                            return true;
                        } else if (label.equals("上传成就") && OptionDialog.confirm(new StringBuffer().append("你当前的成就值是:").append(StageScreen.instance.energy).append("，是否上传成就?").toString(), false)) {
                            PayManager.startPayment(GameMIDlet.instance, GameScreen.instance, "8402", String.valueOf(StageScreen.instance.energy), "上传成就");
                        }
                    }
                    return false;
                }
            default:
                break;
        }
        return false;
    }

    public final void onShow() {
        this.image = ResourcePack.open("/i.pak").getImage("/menu_8.png");
    }

    public final void onHide() {
        this.image = null;
    }
}
