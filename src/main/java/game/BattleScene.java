/*
 * Plays a skippable intro cutscene: a full-screen animation runs in three segments, and between
 * them three staged battles are acted out with sprites on a background image. tick drives
 * everything as blocking loops, each of which draws a frame, presents it through
 * GameScreen.instance.tickFps, sleeps 30 ms, and then advances sprites. Actors and effects are
 * held in two vectors that paint draws and that the wait helpers update. Any key press ends the
 * sequence at once. show must run before tick, because the cutscene animation, the death sheet and
 * the two badge images are loaded only there.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AnimatedSprite;
import unnamed.Badge;
import unnamed.BattleScreen;
import unnamed.FrameSet;
import unnamed.GameUtils;
import unnamed.ResourcePack;
import unnamed.ModalScreen;
import unnamed.Sprite;

public final class BattleScene extends ModalScreen
{
	private FrameSet deathSheet = null;
	private Animation animation = null;
	private int groundY = 0;
	/**
	 * Short-lived sprites such as hit bars, badges, death and thunder animations. updateEffects
	 * drops each one once it reports finished, and waitEffects blocks until this list is empty.
	 */
	private Vector effects = new Vector();
	private Vector actors = new Vector();
	/**
	 * Scratch list so finished effects can be removed after the update pass instead of while the
	 * index loop over effects is running.
	 */
	private Vector removedEffects = new Vector();
	private Image backgroundImage = null;
	private Image missImage = null;
	private Image strikeImage = null;

	public BattleScene() {
		super(7);
	}

	public final void show() {
		super.show();
		// The same animation is reused across all three cutscene segments in tick, which resume
		// from wherever it stopped (frame 13, frame 24, then the end).
		animation = FrameSet.loadSequence("a_m15", 0, 0, false);
		groundY = GameScreen.centerY;
		deathSheet = FrameSet.load("a_dead");
		ResourcePack pack = ResourcePack.open("/battle.pak");
		missImage = pack.getImage("/miss.png");
		strikeImage = pack.getImage("/strike.png");
	}

	public final void paint(Graphics g, int left, int top) {
		GameScreen.clearScreen(g);

		if (backgroundImage != null) {
			g.drawImage(backgroundImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
		}
		// Effects are drawn after actors so hit bars, badges and death animations appear on top of
		// the characters.
		drawList(g, actors);
		drawList(g, effects);
		// White outlined skip prompt anchored at the bottom centre; every cutscene loop in tick
		// draws the same prompt.
		GameUtils.drawTextOutlineWidth(g, 0, 16777215, 1, "按任意键跳过", GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Returns true on every exit path, whether the whole sequence ran to the end or a key skipped
	 * it.
	 */
	public final boolean tick() {
		Graphics g = GameScreen.bufferGraphics;
		boolean canceled = false;

		// First cutscene segment, shown up to frame 13. It draws straight into the back buffer
		// without using paint.
		while (animation.getFrameIndex() < 13) {
			if (GameScreen.consumeKey() != 0) {
				return true;
			}
			animation.advance();
			GameScreen.clearScreen(g);
			animation.draw(g, GameScreen.centerX, groundY);
			GameUtils.drawTextOutlineWidth(g, 0, 16777215, 1, "按任意键跳过", GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			GameScreen.instance.tickFps();
			GameUtils.sleep(30L);
		}
		backgroundImage = GameUtils.loadImage("/bg_1.png");
		AnimatedSprite firstHero = new AnimatedSprite("a_r2s");
		firstHero.loadSprite();
		firstHero.playAction(0);
		// With a 240-pixel-wide screen, the hero stands at x 160 and the mirrored enemy at x 80,
		// both with their feet half a sprite height below centre.
		firstHero.offsetX = GameScreen.screenWidth * 2 / 3;
		firstHero.offsetY = GameScreen.centerY + firstHero.getSpriteHeight() / 2;
		actors.addElement(firstHero);
		AnimatedSprite firstEnemy = new AnimatedSprite("a_g4s");
		firstEnemy.loadSprite();
		firstEnemy.mirror = true;
		firstEnemy.playAction(0);
		firstEnemy.offsetX = GameScreen.screenWidth / 3;
		firstEnemy.offsetY = GameScreen.centerY + firstEnemy.getSpriteHeight() / 2;
		actors.addElement(firstEnemy);
		// In this first battle, step counts the hero's attacks. Attacks 0 to 2 play actions 2, 3
		// and 4, and the third completed attack leads into the finishing branch.
		int step = 0;

		while (true) {
			if (step >= 3) {
				// Finisher: the hero plays action 15, the enemy switches to action -1, and a death
				// animation is placed on the enemy. The scene waits only for the hero's animation,
				// so the death effect may still be running when the actors are cleared.
				firstHero.playActionFrom(15, 0);
				firstEnemy.playAction(-1);
				AnimatedSprite death = new AnimatedSprite(deathSheet);
				death.playActionFrom(0, 0);
				death.offsetX = firstEnemy.offsetX;
				death.offsetY = firstEnemy.offsetY;
				addEffect(death);
				if (waitAnimation(g, firstHero.getAnimator())) {
					canceled = true;
					break;
				}
				actors.removeAllElements();
				backgroundImage = null;
				break;
			}
			// Each attack is replayed from frame 0; waitHits makes the enemy flinch and spawns a
			// bar on every key frame of the attack.
			firstHero.playActionFrom(step + 2, 0);
			if (waitHits(g, firstHero.getAnimator(), new AnimatedSprite[] {firstEnemy})) {
				canceled = true;
				break;
			}
			++step;
		}
		// A key pressed during the first battle skips the rest of the sequence.
		if (canceled) {
			return true;
		}
		while (animation.getFrameIndex() < 24) {
			if (GameScreen.consumeKey() != 0) {
				return true;
			}
			animation.advance();
			GameScreen.clearScreen(g);
			animation.draw(g, GameScreen.centerX, groundY);
			GameUtils.drawTextOutlineWidth(g, 0, 16777215, 1, "按任意键跳过", GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			GameScreen.instance.tickFps();
			GameUtils.sleep(30L);
		}
		backgroundImage = GameUtils.loadImage("/bg_3.png");
		AnimatedSprite hero1 = new AnimatedSprite("a_r1s");
		hero1.loadSprite();
		hero1.playAction(0);
		// For width 240, hero1 ends up at x 168 and hero2 at x 192.
		hero1.offsetX = GameScreen.screenWidth * 9 / 10 - GameScreen.screenWidth / 5;
		hero1.offsetY = GameScreen.centerY + hero1.getSpriteHeight() / 2;
		actors.addElement(hero1);
		AnimatedSprite hero2 = new AnimatedSprite("a_r3s");
		hero2.loadSprite();
		hero2.playAction(0);
		hero2.offsetX = GameScreen.screenWidth * 9 / 10 - GameScreen.screenWidth / 10;
		hero2.offsetY = GameScreen.centerY + hero1.getSpriteHeight() / 2 + (hero2.getSpriteHeight() << 1) / 3;
		actors.addElement(hero2);
		FrameSet enemySheet = FrameSet.load("a_g13s");
		AnimatedSprite[] enemies = new AnimatedSprite[3];
		int index = 0;

		while (index < enemies.length) {
			AnimatedSprite enemy = new AnimatedSprite(enemySheet);
			enemy.mirror = true;
			enemy.playAction(0);
			enemy.height = enemy.getSpriteHeight();
			enemy.offsetY = GameScreen.centerY + enemy.getSpriteHeight() / 2 + index * enemy.getSpriteHeight() / 3;
			// For width 240 the three enemies sit at x 72, 48 and 24, and each one is a third of a
			// sprite height lower than the one before, forming a diagonal line.
			enemy.offsetX = GameScreen.screenWidth / 10 + GameScreen.screenWidth / 5 - index * GameScreen.screenWidth / 10;
			actors.addElement(enemy);
			enemies[index] = enemy;
			++index;
		}
		int targetX = GameScreen.centerX;
		int targetY = GameScreen.centerY + hero2.height / 2;
		// From here on, step is only a cancel flag, with 0 meaning continue and 1 meaning a key
		// was pressed; index counts hero2's attacks.
		step = 0;
		// hero2 eases toward the screen centre one frame at a time; the loop ends only when both
		// coordinates match the target exactly.
		while (hero2.offsetX != targetX || hero2.offsetY != targetY) {
			if (GameScreen.consumeKey() != 0) {
				step = 1;
				break;
			}
			paintAt(g);
			GameScreen.instance.tickFps();
			GameUtils.sleep(30L);
			hero2.offsetX = GameUtils.easeToward(hero2.offsetX, targetX);
			hero2.offsetY = GameUtils.easeToward(hero2.offsetY, targetY);
		}
		if (step == 0) {
			index = 0;

			while (true) {
				if (index >= 3) {
					// After three attacks: hero2 plays action 15, then hero1 plays action 8, and
					// each is awaited in turn before the thunder strike.
					hero2.playActionFrom(15, 0);
					if (waitAnimation(g, hero2.getAnimator())) {
						step = 1;
						break;
					}
					hero1.playActionFrom(8, 0);
					if (waitAnimation(g, hero1.getAnimator())) {
						step = 1;
						break;
					}
					FrameSet thunder = FrameSet.load("a_m21");
					AnimatedSprite lastEffect = null;
					int targetIndex = 0;

					while (targetIndex < enemies.length) {
						AnimatedSprite target = enemies[targetIndex];
						// One thunder effect per enemy, all started together from one sheet. The
						// enemies array always has three entries, so lastEffect is non-null after
						// this loop.
						lastEffect = new AnimatedSprite(thunder);
						lastEffect.playActionFrom(0, 0);
						lastEffect.offsetX = target.offsetX;
						lastEffect.offsetY = target.offsetY;
						addEffect(lastEffect);
						++targetIndex;
					}

					// The last thunder effect's animation paces the hits for all three enemies,
					// since the others started on the same frame.
					if (waitHits(g, lastEffect.getAnimator(), enemies)) {
						step = 1;
						break;
					}
					targetIndex = 0;

					while (targetIndex < enemies.length) {
						AnimatedSprite target = enemies[targetIndex];
						target.playAction(-1);
						AnimatedSprite death = new AnimatedSprite(deathSheet);
						death.playActionFrom(0, 0);
						death.offsetX = target.offsetX;
						death.offsetY = target.offsetY;
						addEffect(death);
						++targetIndex;
					}

					// Waits until every death and thunder effect has finished before the actors
					// and background are dropped.
					if (waitEffects(g)) {
						step = 1;
						break;
					}
					actors.removeAllElements();
					backgroundImage = null;
					step = 0;
					break;
				}
				hero2.playActionFrom(index + 2, 0);
				if (waitHits(g, hero2.getAnimator(), enemies)) {
					step = 1;
					break;
				}
				++index;
			}

		}
		if (step != 0) {
			return true;
		}
		// Final cutscene segment, shown until the animation reports it is done.
		while (!animation.isDone()) {
			if (GameScreen.consumeKey() != 0) {
				return true;
			}
			animation.advance();
			GameScreen.clearScreen(g);
			animation.draw(g, GameScreen.centerX, groundY);
			GameUtils.drawTextOutlineWidth(g, 0, 16777215, 1, "按任意键跳过", GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			GameScreen.instance.tickFps();
			GameUtils.sleep(30L);
		}
		backgroundImage = GameUtils.loadImage("/bg_2.png");
		AnimatedSprite defendLeader = new AnimatedSprite("a_r0s");
		defendLeader.loadSprite();
		defendLeader.playAction(0);
		defendLeader.offsetX = GameScreen.screenWidth * 2 / 3;
		defendLeader.offsetY = GameScreen.centerY + defendLeader.getSpriteHeight() / 2;
		actors.addElement(defendLeader);
		AnimatedSprite attackLeader = new AnimatedSprite("a_g15s");
		attackLeader.loadSprite();
		attackLeader.mirror = true;
		// The attacker starts action 2 at once, and its animation is what this exchange waits on.
		attackLeader.playActionFrom(2, 0);
		attackLeader.offsetX = GameScreen.screenWidth / 3;
		attackLeader.offsetY = GameScreen.centerY + attackLeader.getSpriteHeight() / 2;
		actors.addElement(attackLeader);
		// Badge placed above the defender's head. It is built with dy 0 and added together with
		// the defender's action 10, so both play during the attacker's move.
		Badge missBadge = BattleScreen.createImageLabel(missImage, defendLeader.offsetX, defendLeader.offsetY - defendLeader.height, Graphics.HCENTER | Graphics.BOTTOM);
		missBadge.dy = 0;
		addEffect(missBadge);
		defendLeader.playActionFrom(10, 0);
		step = 0;
		if (waitAnimation(g, attackLeader.getAnimator())) {
			step = 1;
		} else {
			// The defender returns to idle and waitEffects lets the badge finish before the
			// counterattack begins.
			defendLeader.playAction(0);
			if (waitEffects(g)) {
				return true;
			}
			Badge strike = BattleScreen.createImageLabel(strikeImage, defendLeader.offsetX, defendLeader.offsetY - defendLeader.height, Graphics.HCENTER | Graphics.BOTTOM);
			strike.dy = 0;
			addEffect(strike);
			defendLeader.playActionFrom(2, 0);
			// Counterattack: the defender's action 2 drives hits on the attacker, who then gets
			// the action -1 and death treatment used in the other battles.
			if (waitHits(g, defendLeader.getAnimator(), new AnimatedSprite[] {attackLeader})) {
				step = 1;
			} else {
				attackLeader.playAction(-1);
				AnimatedSprite death = new AnimatedSprite(deathSheet);
				death.playActionFrom(0, 0);
				death.offsetX = attackLeader.offsetX;
				death.offsetY = attackLeader.offsetY;
				addEffect(death);
				defendLeader.playActionFrom(15, 0);
				if (waitAnimation(g, defendLeader.getAnimator())) {
					step = 1;
				} else {
					actors.removeAllElements();
					backgroundImage = null;
				}
			}
		}
		if (step != 0) {
			return true;
		}
		// White wipe that widens from the centre by 12 pixels per side each frame on the undeleted
		// buffer. For width 240, ten rectangles are drawn, the last one 216 pixels wide.
		index = 0;
		g.setColor(16777215);
		while (index < GameScreen.centerX) {
			g.fillRect(GameScreen.centerX - index, 0, index << 1, GameScreen.screenHeight);
			GameScreen.instance.tickFps();
			index += 12;
			GameUtils.sleep(30L);
		}
		return true;
	}

	/**
	 * Returns true if a key was consumed before the animation finished, and false when it
	 * completes or is null. All actors and effects keep updating while it waits.
	 */
	private boolean waitAnimation(Graphics g, Animation animation) {
		if (animation == null) {
			return false;
		}
		while (!animation.isDone()) {
			if (GameScreen.consumeKey() != 0) {
				return true;
			}
			paintAt(g);
			GameScreen.instance.tickFps();
			GameUtils.sleep(30L);
			updateActors();
			updateEffects();
		}
		return false;
		
	}

	private boolean waitEffects(Graphics g) {
		while (!effects.isEmpty()) {
			if (GameScreen.consumeKey() != 0) {
				return true;
			}
			paintAt(g);
			GameScreen.instance.tickFps();
			GameUtils.sleep(30L);
			updateActors();
			updateEffects();
		}
		return false;
	}

	/**
	 * Like waitAnimation, but on the first tick of each key frame of the driving animation every
	 * non-null target restarts action 1, queues a return to action 0, and gets a bar effect near
	 * its mid-height with up to a few pixels of random vertical jitter. updateActors runs before
	 * the key-frame check and updateEffects runs after it, so new bars are updated in the same
	 * frame they are added.
	 */
	private boolean waitHits(Graphics g, Animation animation, AnimatedSprite[] actors) {
		if (animation == null || actors == null) {
			return false;
		}
		while (!animation.isDone()) {
			if (GameScreen.consumeKey() != 0) {
				return true;
			}
			paintAt(g);
			GameScreen.instance.tickFps();
			GameUtils.sleep(30L);
			updateActors();
			if (animation.isKeyFrame() && animation.getFrameTick() == 0) {
				int i = 0;
				while (i < actors.length) {
					AnimatedSprite actor = actors[i];
					if (actor != null) {
						actor.playActionFrom(1, 0);
						actor.queueAction(0, -1);
						// The parameter named actors shadows the field; this loop touches only the
						// targets passed in.
						addEffect(BattleScreen.createBar(actor.offsetY - actor.height / 2 + GameUtils.randomModulo(5), 8, 0, 16777215, 554943, 8));
					}
					++i;
				}
				
			}
			updateEffects();
		}
		return false;
	}

	private void addEffect(Sprite sprite) {
		if (sprite != null) {
			effects.addElement(sprite);
		}
	}

	private void updateEffects() {
		// Every effect is updated once per call, and finished effects are only marked here so
		// removal does not shift indices during the loop.
		for (int i = 0; i < effects.size(); ++i) {
			Sprite effect = (Sprite)effects.elementAt(i);
			effect.update();
			if (effect.isFinished()) {
				removedEffects.addElement(effect);
			}
		}
		if (!removedEffects.isEmpty()) {
			for (int j = 0; j < removedEffects.size(); ++j) {
				Sprite sprite = (Sprite)removedEffects.elementAt(j);
				effects.removeElement(sprite);
			}
			removedEffects.removeAllElements();
		}
	}

	private void updateActors() {
		for (int i = 0; i < actors.size(); ++i) {
			Sprite actor = (Sprite)actors.elementAt(i);
			actor.update();
		}
	}

	static private void drawList(Graphics g, Vector list) {
		for (int i = 0; i < list.size(); ++i) {
			Sprite sprite = (Sprite)list.elementAt(i);
			sprite.draw(g, sprite.offsetX, sprite.offsetY);
		}
	}

}
