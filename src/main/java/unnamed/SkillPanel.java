/*
 * Lists the hero's skills with their costs above a box that describes the selected one, and
 * accepts a choice only if the hero has enough MP. The title records the hero's MP at construction
 * time. layout sizes the list and places a new description box below it. Each selection move
 * refreshes the description, and getSelectedSkill lets the caller read the choice after handleKey
 * returns true.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class SkillPanel extends Screen {
    private ListMenu listView = new ListMenu();
    private Vector skills = new Vector();
    private ScrollView descBox = new ScrollView();
    private Hero hero = null;

    public SkillPanel(BattleScreen battle, Hero hero) {
        super(new StringBuffer().append("当前内力:").append(hero.getMp()).toString());
        this.hero = hero;
        // The list rows are built from this vector once and in order, so list index i maps to
        // vector element i.
        this.skills = hero.getSkillList();
        for (int i = 0; i < this.skills.size(); i++) {
            SkillSlot slot = (SkillSlot) this.skills.elementAt(i);
            this.listView.addItem(slot.skill.name, new StringBuffer().append("").append(slot.getCost()).toString());
        }
        addChild(this.listView);
    }

    public final SkillSlot getSelectedSkill() {
        int i = this.listView.getSelectedIndex();
        if (i >= 0 && i < this.skills.size()) {
            return (SkillSlot) this.skills.elementAt(i);
        }
        return null;
    }

    public final void paint(Graphics canvas, int x, int y) {
        super.paintChildren(canvas, x, y);
    }

    private void updateDescription() {
        SkillSlot skill = getSelectedSkill();
        if (skill == null) {
            this.descBox.setItemsFromText("");
        } else {
            this.descBox.setItemsFromText(skill.getDescription());
        }
    }

    public final void layout() {
        // The description box is two font rows tall.
        int descHeight = GameUtils.fontHeight << 1;
        this.listView.x = 4;
        this.listView.y = 4;
        this.listView.width = this.width - 8;
        // Example: height 200, fontHeight 16, colorCount 4 and a 20-pixel soft-key bar leave
        // 200-8-4-32-20 = 136 pixels for the list.
        this.listView.height = (((this.height - 8) - ColorBand.colorCount) - descHeight) - FramePanel.softKeyBarImage.getHeight();
        addChild(this.listView);

        addSpacer(this.listView.y + this.listView.height);

        int descY = this.listView.y + this.listView.height + ColorBand.colorCount;
        // Each layout replaces the description box with a new ScrollView, so updateDescription
        // fills its text again.
        this.descBox = new ScrollView();
        this.descBox.x = 8;
        this.descBox.y = descY;
        this.descBox.width = this.width - (this.descBox.x << 1);
        this.descBox.height = descHeight;
        addChild(this.descBox);
        updateDescription();
    }

    public final boolean handleKey(int key, int repeat) {
        // Every key press also moves the description's scrolling on by one step.
        this.descBox.scrollStep();
        switch (key) {
            case -7:
                return true;
            // Key codes 50 and 56 (Canvas.KEY_NUM2 and KEY_NUM8) move the selection up and down
            // and refresh the description.
            case 50:
                this.listView.selectPrevious();
                updateDescription();
                break;
            case 53:
                SkillSlot skill = getSelectedSkill();
                if (skill == null) {
                    return false;
                }
                // Confirming returns true only when the cost fits within the current MP. Otherwise
                // a timed message saying inner strength is too low is shown, and the panel stays
                // open.
                if (skill.getCost() <= this.hero.getMp()) {
                    return true;
                }
                new MessageBox("内力不足，请使用补药", 2000L).run();
                return false;
            case 56:
                this.listView.selectNext();
                updateDescription();
                break;
        }
        return false;
    }

    public final void onShow() {
    }

    public final void onHide() {
    }
}
