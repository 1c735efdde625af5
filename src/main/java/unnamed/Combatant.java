package unnamed;

public class Combatant extends AnimatedSprite {
    protected int level = 0;
    protected int actionPoint = 0;
    public byte faction = 1;
    protected int hp = 1;
    protected int maxHp = 1;
    protected int mp = 1;
    protected int maxMp = 1;
    protected int attack = 0;
    protected int defense = 0;
    protected int agility = 0;
    protected int luck = 0;
    protected int critRate = 0;
    public int rageRate = 0;
    protected int bonusAttack = 0;
    protected int bonusDefense = 0;
    protected int bonusAgility = 0;
    protected int bonusLuck = 0;
    protected int bonusCrit = 0;
    protected int bonusDodge = 0;
    protected int bonusMp = 0;
    public byte procChance = 0;
    public byte critChance = 0;
    public byte blockChance = 0;
    public byte resistChance = 0;
    public byte fullValue = 100;
    public ActorState status = null;
    public AnimatedSprite effectSprite = null;
    protected int energy = 100;
    public int effectId = -1;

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

    public final boolean rollProc() {
        if (GameUtils.randomBelow(100) < this.procChance) {
            return true;
        }
        return false;
    }

    public final void clearStatusFlags(int mask) {
        if (this.status == null) {
            return;
        }
        if ((1 << this.status.kind & mask) != 0) {
            clearStatus();
        }
    }

    public final int getSpeed() {
        return this.actionPoint;
    }

    public final void setSpeed(int n) {
        this.actionPoint = n;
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
        int n = GameUtils.clampToRange(target.luck / 50, 100, 0);
        int dmg = ((this.attack - target.defense) * (100 - GameUtils.randomBelow(n))) / 100;
        if (this.status != null && this.status.kind == 0) {
            dmg /= 4;
        }
        return new ActorState[]{new ActorState((byte) 5, -Math.max(1, dmg))};
    }

    public final int getDefense() {
        return this.defense;
    }

    public final int getAgility() {
        return this.agility;
    }

    public final int getCritRate() {
        return this.critRate;
    }

    public final int getLuck() {
        return this.luck;
    }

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

    public final Badge[] applyEffects(ActorState[] effects, int magnitude) {
        if (effects == null) {
            return null;
        }
        Badge[] results = new Badge[effects.length];
        for (int i = 0; i < results.length; i++) {
            if (effects[i] != null) {
                Badge result = null;
                Combatant target = this;
                ActorState effect = effects[i];
                int magnitude2 = magnitude;
                if (target != null && (target.status == null || target.status.kind != effect.kind)) {
                    switch (effect.kind) {
                        case  0:
                        case  1:
                        case  2:
                        case  3:
                            target.status = effect;
                            target.effectId = BattleScreen.getAnimState(target);
                            AnimatedSprite sprite = ActorState.createSprite("a_state_" + effect.kind, target);
                            if (effect.kind != 0) {
                                sprite.visible = false;
                            }
                            sprite.playActionFrom(0, 0);
                            sprite.queueFrame(1, -1);
                            target.effectSprite = sprite;
                            break;
                        case  4:
                            target.addHp(effect.param);
                            target.status = null;
                            target.effectId = BattleScreen.getAnimState(target);
                            result = BattleScreen.createTextLabel("复活", target.offsetX, target.offsetY);
                            break;
                        case  5:
                            int hpChange = effect.param >= 0 ? Math.max(1, effect.param / magnitude2) : Math.min(-1, effect.param / magnitude2);
                            target.addHp(hpChange);
                            if (hpChange < 0) {
                                int n = (-hpChange) * target.rageRate;
                                target.addEnergy(Math.max(1, n / target.maxHp));
                            }
                            target.effectId = BattleScreen.getAnimState(target);
                            result = BattleScreen.createNumberLabel(hpChange, GameData.digitsImage, target.offsetX, target.offsetY);
                            break;
                        case  6:
                            int mpChange = effect.param >= 0 ? Math.max(1, effect.param / magnitude2) : Math.min(-1, effect.param / magnitude2);
                            target.addMp(mpChange);
                            result = BattleScreen.createNumberLabel(mpChange, GameData.digitsImage, target.offsetX, target.offsetY);
                            break;
                        case  7:
                            target.addEnergy(effect.param);
                            result = BattleScreen.createNumberLabel(effect.param, GameData.digitsImage, target.offsetX, target.offsetY);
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
