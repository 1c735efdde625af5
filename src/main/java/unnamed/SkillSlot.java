/*
 * Holds a learned skill and its level; it can be read from and written to a stream, drawn as a
 * two-row list entry and turned into combat actions. createActions, getDescription and the cost
 * getters all index the skill's per-level arrays with level - 1, so level 1 reads element 0.
 * Levels outside an array give null, 0 or 999 depending on the method. The static images are
 * shared by every slot, and draw skips any part whose image is null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillSlot implements Drawable {
    // fields
    public static Image iconImage = null;
    /**
     * Shared by every slot; the level bar and its pips are drawn only when both this and pipImage
     * are set.
     */
    public static Image barImage = null;
    public static Image pipImage = null;
    public ItemRecord skill = null;
    /**
     * 1-based level used to index the skill's per-level arrays.
     */
    public int level = 1;

    // deserialization
    public static SkillSlot read(DataInputStream in) throws IOException {
        // The stream holds a short skill id followed by a byte level, the same order write uses;
        // the level passes through a signed byte.
        ItemRecord skill = GameData.findSkill(in.readShort());
        SkillSlot slot = new SkillSlot(skill, in.readByte());
        return slot;
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeShort(this.skill.itemId);
        out.writeByte(this.level);
    }

    // ctor with params
    public SkillSlot(ItemRecord skill, int level) {
        this.skill = skill;
        this.level = level;
    }

    public final int getHeight() {
        // One text row for name, scope and level, plus 17 pixels for the level bar drawn below it.
        return GameUtils.fontHeight + 17;
    }

    public final void draw(Graphics g, int x, int y, int width, boolean selected) {
        if (selected) {
             g.setColor(0xFEF668);
        } else {
             g.setColor(0xFFFFFF);
        }

        g.drawString(this.skill.name, x + 4, y, Graphics.LEFT | Graphics.TOP);
        // The right side is laid out right to left: the level number at the edge, then the icon
        // one digit width further left, then the scope label 16 pixels further.
        int rx = x + width;
        int cy = y + GameUtils.fontHeight / 2;
        GameUtils.drawNumber(g, GameData.digitsImage, this.level, rx, cy, Graphics.RIGHT | Graphics.VCENTER);
        rx -= GameData.digitWidth;

        if (iconImage != null) {
            GameUtils.drawImage(g, iconImage, rx, cy, Graphics.RIGHT | Graphics.VCENTER);
        }

        rx -= 16;
        g.setColor(0xFFFFFF);
        g.drawString(this.skill.scope == 2 ? "\u7fa4" : "\u5355", rx, y, Graphics.RIGHT | Graphics.TOP);

        if (barImage != null && pipImage != null) {
            y += GameUtils.fontHeight;
            g.drawImage(barImage, x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
            // Pips start 8 pixels inside the bar's left edge and step by pip width plus 6, one per
            // level. With x 0, width 120, a 100-wide bar and 4-wide pips, the centers fall at 18,
            // 28, 38 and so on.
            int px = x + width / 2 - barImage.getWidth() / 2 + 8;
            int py = y + barImage.getHeight() / 2;

            for (int i = 0; i < this.level; i++) {
                g.drawImage(pipImage, px, py, Graphics.HCENTER | Graphics.VCENTER);
                px += 6 + pipImage.getWidth();
            }
        }
    }

    // create actions array
    public final ActorState[] createActions(Combatant user, Combatant target) {
        // Levels of 0 or below, or beyond the damage table, give no actions at all.
        if (this.level <= 0 || this.level > this.skill.damageByLevel.length) {
            return null;
        }

        ActorState extra = null;

        // check status effect
        if (target != null && skill.inflictedStatus != 0 && skill.statusTurns > 0 &&
            GameUtils.randomBelow(100) <= skill.statusChance * target.statusSusceptibility / 100) {

            // The status check above passes when the roll is at most statusChance *
            // statusSusceptibility / 100; chance 30 and susceptibility 50 give 15. Single-bit
            // values 1, 2, 4 and 8 map to ids 0 to 3, and any other value adds nothing.
            byte statusId = -1;
            switch (skill.inflictedStatus) {
                case 1: statusId = 0; break;
                case 2: statusId = 1; break;
                case 4: statusId = 2; break;
                case 8: statusId = 3; break;
            }

            if (statusId >= 0) {
                extra = new ActorState(statusId, skill.statusTurns);
            }
        }

        // The status action, when present, goes second; element 0 is always the type 5 HP action.
        ActorState[] actions;
        if (extra != null) {
            actions = new ActorState[2];
            actions[1] = extra;
        } else {
            actions = new ActorState[1];
        }

        if (this.skill.healPercent != 0) {
            actions[0] = new ActorState((byte)5, target.getMaxHp() * this.skill.healPercent / 100);
        } else if (this.skill.damageByLevel[this.level - 1] < 0) {
            // A negative table entry becomes a heal of that size; a percentage heal takes
            // precedence and is based on the target's max HP.
            actions[0] = new ActorState((byte)5, -this.skill.damageByLevel[this.level - 1]);
        } else {
            // calculate damage
            int maxReduction = GameUtils.clampToRange(target.getDodge() / 50, 100, 0);
            int bonus = this.skill.damageByLevel[this.level - 1];
            // Damage is the level bonus plus attack minus defense, cut by a random percent bounded
            // by dodge / 50 clamped with 100 and 0. It is quartered when the user's status kind is
            // 0 and is at least 1. For example, bonus 20, attack 50 and defense 30 give 40; a roll
            // of 10 leaves 36, and quartering gives 9, stored as -9.
            int damage = bonus + user.getAttack() - target.getDefense();
            // random reduction in percent
            damage = damage * (100 - GameUtils.randomBelow(maxReduction)) / 100;

            // quarter damage if user has status type 0
            if (user.status != null && user.status.kind == 0) {
                damage /= 4;
            }

            // minimum 1 damage
            damage = Math.max(1, damage);
            actions[0] = new ActorState((byte)5, -damage);
        }

        return actions;
    }

    // get description
    public final String getDescription() {
        String desc = this.skill.scope == 2 ? "\u5168\u4f53" : "\u5355\u4f53";
        int dmg;

        // A positive table entry is described as damage and a negative one as healing. The
        // percentage-heal text appears only when the level's entry is 0, which includes
        // out-of-range levels.
        if ((dmg = this.getDamageAt(this.level)) > 0) { // damage
            desc = new StringBuffer().append(desc).append("\u4f24\u5bb3\u589e\u52a0").append(dmg).append("\n").toString();
        } else if (dmg < 0) { // heal
            desc = new StringBuffer().append(desc).append("\u6062\u590d\u751f\u547d").append(-dmg).append("\n").toString();
        } else if (this.skill.healPercent != 0) { // heal percentage
            desc = new StringBuffer().append(desc).append("\u6062\u590d\u751f\u547d").append(this.skill.healPercent).append("%\n").toString();
        }

        if (this.skill.inflictedStatus != 0) {
            desc = new StringBuffer().append(desc).append(this.skill.statusChance).append("%").append("\u7684\u673a\u4f1a\u9020\u6210")
                .append("#ff0000").append(Item.statusName(this.skill.inflictedStatus))
                .append("#").append(this.skill.statusTurns).append("\u56de\u5408").toString();
        }

        return desc;
    }

    // get level value
    public final int getCostAt(int level) {
        // Out-of-range levels, such as 0, cost 999.
        if (level > 0 && level <= this.skill.mpCostByLevel.length) {
            return this.skill.mpCostByLevel[level - 1];
        }

        return 999;
    }

    public final int getCost() {
        return this.getCostAt(this.level);
    }

    public final int getUpgradeStones() {
        // Uses the current level's entry; out-of-range levels give 0.
        if (this.level > 0 && this.level <= this.skill.upgradeCostByLevel.length) {
            return this.skill.upgradeCostByLevel[this.level - 1];
        }

        return 0;
    }

    public final int getDamageAt(int level) {
        if (level > 0 && level <= this.skill.damageByLevel.length) {
            return this.skill.damageByLevel[level - 1];
        }

        return 0;
    }
}
