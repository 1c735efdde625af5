/*
 * Holds a status record of kind code, parameter and turn count, builds an animated sprite placed
 * over a combatant, and classifies the record as harmful by its kind.
 */
package unnamed;

public final class ActorState {
	public byte kind = -1;
	public int param = 0;
	public int turns = 0;
	public ActorState(byte kind, int param) {
		this.kind = kind;
		this.param = param;
	}
	public static AnimatedSprite createSprite(String resourceName, Combatant combatant) {
		if (resourceName != null && combatant != null) {
			AnimatedSprite sprite = new AnimatedSprite(FrameSet.load(resourceName));
			sprite.playActionFrom(0, 0);
			sprite.offsetX = combatant.offsetX;
			// Adds a quarter of the combatant's width when facing is 0 and subtracts it otherwise;
			// a width of 40 gives +10 or -10.
			sprite.offsetX += combatant.getFacing() == 0?combatant.width / 4:-combatant.width / 4;
			sprite.offsetY = combatant.offsetY;
			return sprite;
		}
		return null;
	}
	public final boolean isHarmful() {
		switch (kind) {
		case 0: 
		case 1: 
		case 2: 
		case 3: {
			return true;
		}
		case 5: 
		case 6: 
		case 7: {
			// Kinds 5 to 7 count as harmful only with a negative param.
			if (param < 0) {
				return true;
			}
			return false;
		}
		}
		return false;
	}
}
