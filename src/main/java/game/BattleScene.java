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
import unnamed.Screen2;
import unnamed.Sprite;

public final class BattleScene extends Screen2
{
	private FrameSet spriteSheet = null;
	private Animation animation = null;
	private int groundY = 0;
	private Vector effects = new Vector();
	private Vector actors = new Vector();
	private Vector removedEffects = new Vector();
	private Image backgroundImage = null;
	private Image missImage = null;
	private Image strikeImage = null;

	public BattleScene() {
		super(7);
	}

	public final void show() {
		super.show();
		animation = FrameSet.loadSequence("a_m15", 0, 0, false);
		groundY = GameScreen.centerY;
		spriteSheet = FrameSet.load("a_dead");
		ResourcePack pack = ResourcePack.open("/battle.pak");
		missImage = pack.getImage("/miss.png");
		strikeImage = pack.getImage("/strike.png");
	}

	public final void paint(Graphics g, int left, int top) {
		GameScreen.clearScreen(g);

		if (backgroundImage != null) {
			g.drawImage(backgroundImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
		}
		drawList(g, actors);
		drawList(g, effects);
		GameUtils.drawTextOutlineWidth(g, 0, 16777215, 1, "按任意键跳过", GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public final boolean tick() {
		Graphics g = GameScreen.bufferGraphics;
		boolean canceled = false;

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
		AnimatedSprite orcLeader = new AnimatedSprite("a_r2s");
		orcLeader.loadSprite();
		orcLeader.playAction(0);
		orcLeader.offsetX = GameScreen.screenWidth * 2 / 3;
		orcLeader.offsetY = GameScreen.centerY + orcLeader.getSpriteHeight() / 2;
		actors.addElement(orcLeader);
		AnimatedSprite humanLeader = new AnimatedSprite("a_g4s");
		humanLeader.loadSprite();
		humanLeader.mirror = true;
		humanLeader.playAction(0);
		humanLeader.offsetX = GameScreen.screenWidth / 3;
		humanLeader.offsetY = GameScreen.centerY + humanLeader.getSpriteHeight() / 2;
		actors.addElement(humanLeader);
		int step = 0;

		while (true) {
			if (step >= 3) {
				orcLeader.playActionFrom(15, 0);
				humanLeader.playAction(-1);
				AnimatedSprite death = new AnimatedSprite(spriteSheet);
				death.playActionFrom(0, 0);
				death.offsetX = humanLeader.offsetX;
				death.offsetY = humanLeader.offsetY;
				addEffect(death);
				if (waitAnimation(g, orcLeader.getAnimator())) {
					canceled = true;
					break;
				}
				actors.removeAllElements();
				backgroundImage = null;
				break;
			}
			orcLeader.playActionFrom(step + 2, 0);
			if (waitHits(g, orcLeader.getAnimator(), new AnimatedSprite[] {humanLeader})) {
				canceled = true;
				break;
			}
			++step;
		}
		step = canceled ? 1 : 0;
		if (step != 0) {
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
		AnimatedSprite orc1 = new AnimatedSprite("a_r1s");
		orc1.loadSprite();
		orc1.playAction(0);
		orc1.offsetX = GameScreen.screenWidth * 9 / 10 - GameScreen.screenWidth / 5;
		orc1.offsetY = GameScreen.centerY + orc1.getSpriteHeight() / 2;
		actors.addElement(orc1);
		AnimatedSprite orc2 = new AnimatedSprite("a_r3s");
		orc2.loadSprite();
		orc2.playAction(0);
		orc2.offsetX = GameScreen.screenWidth * 9 / 10 - GameScreen.screenWidth / 10;
		orc2.offsetY = GameScreen.centerY + orc1.getSpriteHeight() / 2 + (orc2.getSpriteHeight() << 1) / 3;
		actors.addElement(orc2);
		FrameSet humanSheet = FrameSet.load("a_g13s");
		AnimatedSprite[] humans = new AnimatedSprite[3];
		int index = 0;

		while (index < humans.length) {
			AnimatedSprite human = new AnimatedSprite(humanSheet);
			human.mirror = true;
			human.playAction(0);
			human.height = human.getSpriteHeight();
			human.offsetY = GameScreen.centerY + human.getSpriteHeight() / 2 + index * human.getSpriteHeight() / 3;
			human.offsetX = GameScreen.screenWidth / 10 + GameScreen.screenWidth / 5 - index * GameScreen.screenWidth / 10;
			actors.addElement(human);
			humans[index] = human;
			++index;
		}
		int targetX = GameScreen.centerX;
		int targetY = GameScreen.centerY + orc2.height / 2;
		step = 0;
		AnimatedSprite waiting1 = orc2;
		Graphics g2 = g;
		BattleScene scene = this;
		if (waiting1 != null) {
			while (waiting1.offsetX != targetX || waiting1.offsetY != targetY) {
				if (GameScreen.consumeKey() != 0) {
					step = 1;
					break;
				}
				scene.paintAt(g2);
				GameScreen.instance.tickFps();
				GameUtils.sleep(30L);
				waiting1.offsetX = GameUtils.easeToward(waiting1.offsetX, targetX);
				waiting1.offsetY = GameUtils.easeToward(waiting1.offsetY, targetY);
			}

		}
		step = step != 0 ? 1 : 0;
		if (step == 0) {
			index = 0;

			while (true) {
				if (index >= 3) {
					orc2.playActionFrom(15, 0);
					if (scene.waitAnimation(g2, orc2.getAnimator())) {
						step = 1;
						break;
					}
					orc1.playActionFrom(8, 0);
					if (scene.waitAnimation(g2, orc1.getAnimator())) {
						step = 1;
						break;
					}
					FrameSet thunder = FrameSet.load("a_m21");
					AnimatedSprite firstEffect = null;
					int targetIndex = 0;

					while (targetIndex < humans.length) {
						AnimatedSprite target = humans[targetIndex];
						firstEffect = new AnimatedSprite(thunder);
						firstEffect.playActionFrom(0, 0);
						firstEffect.offsetX = target.offsetX;
						firstEffect.offsetY = target.offsetY;
						scene.addEffect(firstEffect);
						++targetIndex;
					}

					if (scene.waitHits(g2, firstEffect.getAnimator(), humans)) {
						step = 1;
						break;
					}
					targetIndex = 0;

					while (targetIndex < humans.length) {
						AnimatedSprite target = humans[targetIndex];
						target.playAction(-1);
						AnimatedSprite death = new AnimatedSprite(scene.spriteSheet);
						death.playActionFrom(0, 0);
						death.offsetX = target.offsetX;
						death.offsetY = target.offsetY;
						scene.addEffect(death);
						++targetIndex;
					}

					if (scene.waitActors(g2)) {
						step = 1;
						break;
					}
					scene.actors.removeAllElements();
					scene.backgroundImage = null;
					step = 0;
					break;
				}
				orc2.playActionFrom(index + 2, 0);
				if (scene.waitHits(g2, orc2.getAnimator(), humans)) {
					step = 1;
					break;
				}
				++index;
			}

		}
		step = step != 0 ? 1 : 0;
		if (step != 0) {
			return true;
		}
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
		attackLeader.playActionFrom(2, 0);
		attackLeader.offsetX = GameScreen.screenWidth / 3;
		attackLeader.offsetY = GameScreen.centerY + attackLeader.getSpriteHeight() / 2;
		actors.addElement(attackLeader);
		Badge missBadge = BattleScreen.createImageLabel(missImage, defendLeader.offsetX, defendLeader.offsetY - defendLeader.height, Graphics.HCENTER | Graphics.BOTTOM);
		missBadge.dy = 0;
		addEffect(missBadge);
		defendLeader.playActionFrom(10, 0);
		step = 0;
		if (waitAnimation(g, attackLeader.getAnimator())) {
			step = 1;
		} else {
			defendLeader.playAction(0);
			if (waitActors(g)) {
				return true;
			}
			Badge strike = BattleScreen.createImageLabel(strikeImage, defendLeader.offsetX, defendLeader.offsetY - defendLeader.height, Graphics.HCENTER | Graphics.BOTTOM);
			strike.dy = 0;
			addEffect(strike);
			defendLeader.playActionFrom(2, 0);
			if (waitHits(g, defendLeader.getAnimator(), new AnimatedSprite[] {attackLeader})) {
				step = 1;
			} else {
				attackLeader.playAction(-1);
				AnimatedSprite death = new AnimatedSprite(spriteSheet);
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

	private boolean waitActors(Graphics g) {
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
