/*
 * Holds a frame set and the animation currently playing from it, so a game object can switch
 * actions, draw the current frame and chain actions. Every play helper goes through setAction,
 * which picks a sequence from spritePack. setAction does nothing until spritePack is set, either
 * by the FrameSet constructor or by loadSprite after the name constructor. update advances the
 * animation once per call and, when it is done, starts the oldest queued action. updateAction
 * turns facing, mode and movement into an action id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends Badge {
	/**
	 * In updateAction, mode 1 always plays action 0, and mode 0 picks walk or stand actions by
	 * facing. Any other value uses action 1 when moving and action 0 when still.
	 */
	public byte mode = 0;
	public String spriteName = "";
	public FrameSet spritePack = null;
	/**
	 * Stays -1 until the first setAction call that finds a spritePack.
	 */
	public int actionIndex = -1;
	protected Animation animator = null;
	public int savedAction = 0;
	public int savedFrame = 0;
	public int savedLoopCount = -1;
	public boolean savedMirrored = false;
	/**
	 * Pending {actionId, loopCount} pairs, which update starts first in, first out.
	 */
	private Vector queue = new Vector();
	/**
	 * Default mirroring for playAction and playActionFrom.
	 */
	public boolean mirror = false;

	protected AnimatedSprite(byte type) {
		super(type);
	}

	public AnimatedSprite(FrameSet spriteGroup) {
		super((byte) 6);
		this.spritePack = spriteGroup;
	}

	public AnimatedSprite(String spriteName) {
		super((byte) 6);
		this.spriteName = spriteName;
	}

	public final void playAction(int actionId)
	{
		this.setAction(actionId, 0, -1, this.mirror, false);
	}

	public final void playActionMirrored(int actionId, boolean mirrored)
	{
		this.setAction(actionId, 0, -1, mirrored, false);
	}

	public final void playActionFrom(int actionId, int loopCount)
	{
		this.setAction(actionId, 0, loopCount, this.mirror, false);
	}

	public final void setActionRange(int actionId, int offset, int length, boolean mirrored)
	{
		this.setAction(actionId, offset, length, mirrored, false);
	}

	public final void setAction(int actionId, int offset, int count, boolean mirrored, boolean forceUpdate)
	{
		// Asking again for the action already playing with the same mirroring is ignored, so
		// per-frame calls don't restart it; forceUpdate restarts it anyway.
		if (this.spritePack == null || (this.animator != null && this.actionIndex == actionId && this.animator.isMirrored() == mirrored && !forceUpdate))
			return;
		// actionIndex is set even when getSequence returns null; animator is then null, so the
		// next request for the same id is not skipped.
		this.actionIndex = actionId;
		this.animator = this.spritePack.getSequence(actionId, mirrored);
		if (this.animator != null) {
			this.animator.setMirrored(mirrored);
			this.animator.setFrameIndex(offset);
			this.animator.setLoopCount(count);
		}
	}

	public void update()
	{
		if (null != this.animator) {
			this.animator.advance();
			// At most one queued action starts per call, and only after the current one reports
			// done.
			if (this.isActionDone() && this.queue.size() > 0) {
				int[] item = (int[])this.queue.elementAt(0);
				this.queue.removeElementAt(0);
				this.playActionFrom(item[0], item[1]);
			}
		}
	}

	public void draw(Graphics g2, int x, int y)
	{
		// Anchor 32|1 is BOTTOM|HCENTER, so (x, y) is the bottom centre of the frame.
		drawFrame(g2, x, y, 32 | 1);
	}

	public final void drawFrame(Graphics g2, int x, int y, int anchor)
	{
		if (this.animator != null) {
			this.animator.drawAt(g2, x, y, anchor);
		}
	}

	public void loadSprite() {
		this.spritePack = FrameSet.load(this.spriteName);
		if (this.spritePack != null) {
			Animation animation = this.spritePack.getSequence(0, false);
			if (animation != null) {
				// Size comes from sequence 0, unmirrored, even if another action is played later.
				this.width = animation.getMaxWidth();
				this.height = animation.getMaxHeight();
			}
		}
	}

	public final boolean isActionDone() {
		return this.animator == null || this.animator.isDone();
	}

	public final void updateAction(boolean isMoving)
	{
		if (this.mode == 1) {
			this.playAction(0);
		} else {
			// pick the walking action for the facing; standing actions sit 3 below
			int actionId = 0;
			boolean actionMirrored = false;
			switch (this.facing) {
				case 0: {
					actionMirrored = true;
					actionId = 4;
					break;
				}
				case 1: {
					actionId = 4;
					break;
				}
				case 2: {
					actionId = 5;
					break;
				}
				case 3: {
					actionId = 3;
				}
			}
			// Example in mode 0: facing 0 gives mirrored action 4 when moving and mirrored action
			// 1 when still; facing 3 gives 3 or 0.
			if (this.mode == 0) {
				actionId = isMoving ? actionId : actionId - 3;
			} else {
				actionId = isMoving ? 1 : 0;
			}
			if (this.animator == null || this.actionIndex != actionId || actionMirrored != this.animator.isMirrored()) {
				this.setAction(actionId, 0, -1, actionMirrored, false);
			}
		}
	}

	public final void release() {
		// The queue is kept; a named sprite needs loadSprite again before setAction does anything.
		this.spritePack = null;
		this.animator = null;
	}

	public final void queueAction(int actionId, int loopCount) {
		this.queue.addElement(new int[] {actionId, loopCount});
	}

	public final int getFrameIndex() {
		return this.animator == null ? -1 : this.animator.getFrameIndex();
	}

	public final boolean isMirrored()
	{
		return this.animator == null ? false : this.animator.isMirrored();
	}

	public final Animation getAnimator() {
		return this.animator;
	}

	public final int getSpriteWidth() {
		return this.animator == null ? 0 : this.animator.getMaxWidth();
	}

	public final int getSpriteHeight() {
		return this.animator == null ? 0 : this.animator.getMaxHeight();
	}

	public final int getLoopCount() {
		return this.animator == null ? -1 : this.animator.getLoopCount();
	}

	public final boolean isQueueEmpty() {
		return this.queue == null || this.queue.isEmpty();
	}

	public final boolean isFinished()
	{
		return this.animator == null || this.animator.isDone();
	}

	public final boolean hasAction(int actionId)
	{
		// Only the unmirrored sequence is checked.
		return this.spritePack != null && this.spritePack.getSequence(actionId, false) != null;
	}
}
