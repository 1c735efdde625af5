/*
 * Holds a battle unit's stats and applies battle effects to them. HP, MP and energy changes go
 * through GameUtils clamping with the limits maxHp, maxMp or 100, and 0. calcAttack builds a
 * single damage effect from this attacker against a target, and applyEffects on the target turns
 * each effect into a stat change or a status with its effect sprite. applyEffects also returns a
 * label (Badge) for each effect for the battle screen to show. The status and effectSprite fields
 * are set together in applyEffects and cleared together by clearStatus.
 */
package unnamed;

public class Combatant extends AnimatedSprite {
    protected int level = 0;
    protected int exp = 0;
    public byte faction = 1;
    protected int hp = 1;
    protected int maxHp = 1;
    protected int mp = 1;
    protected int maxMp = 1;
    protected int attack = 0;
    protected int defense = 0;
    protected int agility = 0;
    protected int dodge = 0;
    protected int luck = 0;
    public int rageRate = 0;
    protected int baseHp = 0;
    protected int baseMp = 0;
    protected int baseAttack = 0;
    protected int baseDefense = 0;
    protected int baseAgility = 0;
    protected int baseDodge = 0;
    protected int baseLuck = 0;
    public byte critChance = 0;
    public byte dodgeChance = 0;
    public byte blockChance = 0;
    public byte counterChance = 0;
    public byte statusSusceptibility = 100;
    public ActorState status = null;
    public AnimatedSprite effectSprite = null;
    /**
     * Energy is kept within 0..100 by addEnergy and addEnergyValue.
     */
    protected int energy = 100;
    public int idleAction = -1;

    public Combatant(byte data) {
        super(data);
    }

    public final int getHp() {
        return this.hp;
    }

    public final int getMaxHp() {
        return this.maxHp;
    }

    public final int getMaxMp() {
        return this.maxMp;
    }

    public final int getMp() {
        return this.mp;
    }

    /**
     * Gives an integer percentage rounded down, so hp 37 of maxHp 120 gives 30; maxHp must not be
     * zero.
     */
    public final int getHpPercent() {
        return (this.hp * 100) / this.maxHp;
    }

    public final int getMpPercent() {
        return (this.mp * 100) / this.maxMp;
    }

    public final void addHp(int addend) {
        this.hp = GameUtils.clampToRange(addend + this.hp, this.maxHp, 0);
    }

    public final void addMp(int addend) {
        this.mp = GameUtils.clampToRange(addend + this.mp, this.maxMp, 0);
    }

    /**
     * Returns the requested amount, not the amount actually gained: with maxHp 200 and hp 190, a
     * request of 30 returns 60 while hp stops at 200.
     */
    public final int healHpPercent(int requestAmount) {
        int n = (this.maxHp * requestAmount) / 100;
        this.hp = GameUtils.clampToRange(n + this.hp, this.maxHp, 0);
        return n;
    }

    public final int restoreMpPercent(int requestAmount) {
        int n = (this.maxMp * requestAmount) / 100;
        this.mp = GameUtils.clampToRange(n + this.mp, this.maxMp, 0);
        return n;
    }

    public final void addEnergyValue(int addend) {
        this.energy = GameUtils.clampValue(this.energy, addend, 100, 0);
    }

    public final boolean isDead() {
        return this.hp <= 0;
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * The status is cleared first so that the effect sprite is released along with the refill to
     * full HP and MP.
     */
    public final void reset() {
        clearStatus();
        this.hp = this.maxHp;
        this.mp = this.maxMp;
    }

    public final void clearStatus() {
        this.status = null;
        if (this.effectSprite != null) {
            this.effectSprite.playAction(-1);
            this.effectSprite = null;
        }
    }

    public final boolean rollCrit() {
        // Returns true with a chance of critChance percent, assuming randomBelow(100) yields
        // 0..99; with critChance 0 it never returns true.
        if (GameUtils.randomBelow(100) < this.critChance) {
            return true;
        }
        return false;
    }

    public final void clearStatusFlags(int mask) {
        if (this.status == null) {
            return;
        }
        // Each status kind maps to one bit of the mask: mask 0b0101 clears a status of kind 0 or
        // kind 2 and leaves kind 1 alone.
        if ((1 << this.status.kind & mask) != 0) {
            clearStatus();
        }
    }

    public final int getExp() {
        return this.exp;
    }

    public final void setExp(int n) {
        this.exp = n;
    }

    public final void setHp(int hp) {
        this.hp = hp;
    }

    public final void setMaxHp(int maxHp) {
        this.maxHp = maxHp;
    }

    public final int getAttack() {
        return this.attack;
    }

    public final ActorState[] calcAttack(Combatant target) {
        if (target == null) {
            return null;
        }
        // Every 50 points of target dodge widen the random damage reduction by one percent, up to
        // 100.
        int n = GameUtils.clampToRange(target.dodge / 50, 100, 0);
        // Example: attack 120, defense 20 and dodge 500 give n = 10; a roll of 4 then yields
        // 100*96/100 = 96.
        int dmg = ((this.attack - target.defense) * (100 - GameUtils.randomBelow(n))) / 100;
        // A status of kind 0 on the attacker cuts the damage to a quarter.
        if (this.status != null && this.status.kind == 0) {
            dmg /= 4;
        }
        // The result is a single kind-5 effect that holds the damage as a negative number, at
        // least 1 even when defense exceeds attack.
        return new ActorState[]{new ActorState((byte) 5, -Math.max(1, dmg))};
    }

    public final int getDefense() {
        return this.defense;
    }

    public final int getAgility() {
        return this.agility;
    }

    public final int getLuck() {
        return this.luck;
    }

    public final int getDodge() {
        return this.dodge;
    }

    /**
     * Returns the integer mean of the non-null members' levels, so levels 3, 4 and an empty slot
     * give 7/2 = 3. A null array, no members or a total of 0 or less gives 1.
     */
    public static int averageLevel(Combatant[] party) {
        if (party == null) {
            return 1;
        }
        int sum = 0;
        int count = 0;
        for (int i = party.length - 1; i >= 0; i--) {
            if (party[i] != null) {
                sum += party[i].level;
                count++;
            }
        }
        if (count == 0 || sum <= 0) {
            return 1;
        }
        return sum / count;
    }

    public final int getEnergy() {
        return this.energy;
    }

    /**
     * Returns one badge per effect in the same order; null effects, effects matching the current
     * status kind and status kinds 0-3 leave a null entry. magnitude divides the HP and MP amounts
     * and must not be zero.
     */
    public final Badge[] applyEffects(ActorState[] effects, int magnitude) {
        if (effects == null) {
            return null;
        }
        Badge[] results = new Badge[effects.length];
        for (int i = 0; i < results.length; i++) {
            if (effects[i] != null) {
                Badge result = null;
                ActorState effect = effects[i];
                // An effect of the same kind as the current status is skipped entirely, so a
                // status cannot be stacked or restarted.
                if (this.status == null || this.status.kind != effect.kind) {
                    switch (effect.kind) {
                        case  0:
                        case  1:
                        case  2:
                        case  3:
                            // Kinds 0-3 replace the status, refresh the idle animation and attach
                            // an effect sprite that runs action 0 and then action 1; only the kind
                            // 0 sprite is visible.
                            this.status = effect;
                            this.idleAction = BattleScreen.getAnimState(this);
                            AnimatedSprite sprite = ActorState.createSprite("a_state_" + effect.kind, this);
                            if (effect.kind != 0) {
                                sprite.visible = false;
                            }
                            sprite.playActionFrom(0, 0);
                            sprite.queueAction(1, -1);
                            this.effectSprite = sprite;
                            break;
                        case  4:
                            // Kind 4 adds param HP, drops the status and shows a revive label.
                            this.addHp(effect.param);
                            this.status = null;
                            this.idleAction = BattleScreen.getAnimState(this);
                            result = BattleScreen.createTextLabel("复活", this.offsetX, this.offsetY);
                            break;
                        case  5:
                            // The divided amount keeps its sign and is at least 1 in size: param
                            // -300 with magnitude 2 gives -150, and param -1 with magnitude 3
                            // gives -1 rather than 0.
                            int hpChange = effect.param >= 0 ? Math.max(1, effect.param / magnitude) : Math.min(-1, effect.param / magnitude);
                            this.addHp(hpChange);
                            if (hpChange < 0) {
                                // Damage taken adds energy in proportion to rageRate over maxHp:
                                // 150 damage with rageRate 50 and maxHp 1000 gives 7500/1000 = 7
                                // energy, and every hit gives at least 1.
                                int n = (-hpChange) * this.rageRate;
                                this.addEnergy(Math.max(1, n / this.maxHp));
                            }
                            this.idleAction = BattleScreen.getAnimState(this);
                            result = BattleScreen.createNumberLabel(hpChange, GameData.digitsImage, this.offsetX, this.offsetY);
                            break;
                        case  6:
                            int mpChange = effect.param >= 0 ? Math.max(1, effect.param / magnitude) : Math.min(-1, effect.param / magnitude);
                            this.addMp(mpChange);
                            result = BattleScreen.createNumberLabel(mpChange, GameData.digitsImage, this.offsetX, this.offsetY);
                            break;
                        case  7:
                            // Kind 7 adds param energy directly, without scaling by magnitude.
                            this.addEnergy(effect.param);
                            result = BattleScreen.createNumberLabel(effect.param, GameData.digitsImage, this.offsetX, this.offsetY);
                            break;
                    }
                }
                results[i] = result;
            }
        }
        return results;
    }

    public final void resetEnergy(int amount) {
        this.energy = GameUtils.clampToRange(0, 100, 0);
    }

    public final void addEnergy(int amount) {
        this.energy = GameUtils.clampValue(this.energy, amount, 100, 0);
    }

    public void update() {
        super.update();
    }

}
