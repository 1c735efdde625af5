/*
 * Plays a frame sequence read from a stream. load fills parallel per-frame arrays holding the pose
 * group index, delay, x step and y step. advance moves through them one tick at a time while
 * adding to a drawing offset, and drawFrame draws the current pose group from spriteSet at that
 * offset. Playback ends when frameIndex becomes -1, after which drawing keeps showing the last
 * frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation
{
	private int kind;
	private int loopCount;
	private byte[] deltaX;
	private byte[] deltaY;
	private byte[] frameDelay;
	private short[] keyFrames;
	private int offsetX;
	private int offsetY;
	public FrameSet  spriteSet;
	private byte[] frames;
	private int frameIndex;
	private int frameTick;
	private int loopIndex;
	private boolean mirrored;
	public int width;
	public int height;

	
	public Animation()
	{
		kind = -1;
		loopCount = 0;
		deltaX = null;
		deltaY = null;
		frameDelay = null;
		keyFrames = null;
		offsetX = 0;
		offsetY = 0;
		spriteSet = null;
		frames = null;
		frameIndex = 0;
		frameTick = 0;
		loopIndex = 0;
		mirrored = false;
		width = 0;
		height = 0;
	}
	
	/**
	 * Runs one tick. The current frame's deltas are added on every tick it is shown, so a frame
	 * with delay 3 and deltaX 2 moves the offset by 6. Delays are read unsigned (0..255), and a
	 * delay of 0 acts like 1.
	 */
	public final void advance(){

		if (frames != null && 
			frameIndex >= 0 && 
			frameIndex < frames.length)
		{
			offsetX+=deltaX[frameIndex];
			offsetY+=deltaY[frameIndex];
			
			frameTick++;
			
			if(frameTick >= GameUtils.toUnsignedInt(frameDelay[frameIndex]))
			{
				frameTick = 0;
				frameIndex++;
			}
		
			if(frameIndex >= frames.length)
			{
				// loopCount -1 repeats forever; otherwise loopIndex counts restarts, so loopCount
				// 2 plays three passes before frameIndex becomes -1.
				if(loopCount == -1 || loopIndex < loopCount)
				{
					frameIndex = 0;
					loopIndex++;
				}
				else
				{
					frameIndex = -1;
				}
			}
		}
	}

	public final void draw( final Graphics graphics, final int x, final int y )
	{
		this.drawFrame( graphics, x, y, mirrored, 1|32);
	}
	
	public final void drawAt( final Graphics graphics, final int x, final int y, final int drawAnchor )
	{
		drawFrame( graphics, x, y, mirrored, drawAnchor );
	}
	
	/**
	 * Mirroring negates only the x offset. The anchor bits are the MIDP Graphics constants; each
	 * branch moves the point towards the HCENTER|BOTTOM position that draw() passes unchanged,
	 * e.g. LEFT with width 20 adds 10 to x and TOP adds the full height to y.
	 */
	private void drawFrame( final Graphics graphics, int x, int y, final boolean mirrored, final int anchor )
	{
		if ( spriteSet == null || spriteSet.groups == null || frames == null )
		{
			return;
		}
		
		int offsetX = mirrored ? -this.offsetX : this.offsetX;
		final int offsetY = this.offsetY;
		
		AnimationFrames group = null;

		// After playback ends (frameIndex -1) or an out-of-range setFrameIndex, the last frame is
		// drawn.
		if ( frameIndex >= 0 && frameIndex < frames.length )
		{
			group = spriteSet.groups[frames[frameIndex]];
		}
		else
		{
			group = spriteSet.groups[frames[frames.length-1]];
		}
		
		x += offsetX;
		y += offsetY;
		
		if ( (anchor & 0x4) != 0x0 )
		{
			x += width/2;
		}
		else if ( (anchor & 0x8) != 0x0 )
		{
			x -= width/2;
		}
		
		if ( (anchor & 0x10) != 0x0 )
		{
			y += height;
		}
		else if ( (anchor & 0x2) != 0x0 )
		{
			y += height/2;
		}
		
		group.draw( graphics, x, y, mirrored, spriteSet );
	}

	public final int getFrameTick() {
		return frameTick;
	}
	
	public final void setFrameIndex(final int idx) {
		frameIndex = idx;
	}

	public final void setLoopCount(final int loopCount) {
		this.loopCount = loopCount;
	}

	public final int getFrameIndex() {
		return frameIndex;
	}

	public final int getLoopCount() {
		return loopCount;
	}

	public final int getKind() {
		return kind;
	}

	/**
	 * The per-frame arrays, key frames and spriteSet are shared by reference, so only the
	 * position, offsets, loop state and mirror flag are independent.
	 */
	public final Animation copy() {
		final Animation copy = new Animation();

		copy.kind = kind;
		copy.loopCount = loopCount;
		copy.frameDelay = frameDelay;
		copy.offsetX = offsetX;
		copy.offsetY = offsetY;
		copy.frameIndex = frameIndex;
		copy.deltaX = deltaX;
		copy.deltaY = deltaY;
		copy.loopIndex = loopIndex;
		copy.frameTick = frameTick;
		copy.mirrored = mirrored;
		copy.frames = frames;
		copy.keyFrames = keyFrames;
		copy.spriteSet = spriteSet;

		return copy;
	}
	
	public final void setMirrored(final boolean mirrored) {
		this.mirrored = mirrored;
	}
	
	/**
	 * Reports done for any negative loopCount, including the -1 that load sets, and also once
	 * advance has ended playback with frameIndex -1.
	 */
	public final boolean isDone(){
		if(loopCount < 0 || frameIndex == -1)
		{
			return true;
		}	
		return false;
	}

	public final boolean isMirrored() {
		return mirrored;
	}

	/**
	 * Key frames hold frame indices and are compared with the current frameIndex; false when none
	 * were loaded.
	 */
	public final boolean isKeyFrame(){
		if ( keyFrames == null || keyFrames.length == 0 )
		{
			return false;
		}
		
		for ( int i = 0; i < keyFrames.length; i++ )
		{
			if ( keyFrames[i] == frameIndex )
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Largest span among all frames' pose groups, or 0 before loading or without a sprite set.
	 */
	public final int getMaxWidth()
	{
		if ( spriteSet == null || frames == null || spriteSet.groups == null )
		{
			return 0;
		}
		
		int maxWidth = 0;
		
		for ( int i = 0; i < frames.length; i++ )
		{
			final AnimationFrames poseGroup = spriteSet.groups[frames[i]];
			final int span = poseGroup.getSpan( spriteSet );
			
			if ( span > maxWidth )
			{
				maxWidth = span;
			}
		}
		
		return maxWidth;
	}

	public final int getMaxHeight()
	{
		if ( spriteSet == null || spriteSet.groups == null || frames == null )
		{
			return 0;
		}
		
		int maxHeight = 0;
		
		for ( int i = 0; i < frames.length; i++ )
		{
			final AnimationFrames poseGroup = spriteSet.groups[frames[i]];
			final int height = poseGroup.getHeight( spriteSet );
			
			if ( height > maxHeight )
			{
				maxHeight = height;
			}
		}
		
		return maxHeight;
	}

	public final int getKeyFrameCount() {
		if (keyFrames == null)
			return 0;
		else
			return keyFrames.length;
	}
	
	/**
	 * Stream layout: unsigned byte kind, short frame count, signed byte key-frame count followed
	 * by that many unsigned-byte frame indices, then four signed bytes per frame: pose group
	 * index, delay, dx, dy. loopCount is reset to -1. An IOException is printed and leaves the
	 * arrays partly filled; a key-frame count of 0 or less keeps the earlier keyFrames.
	 */
	public final void load(final DataInputStream in) {
		try {
			kind = GameUtils.toUnsignedInt(in.readByte());
	        final short length = in.readShort();
	        this.loopCount = -1;
	        frameDelay = new byte[length];
	        deltaX = new byte[length];
	        deltaY = new byte[length];
	        frames = new byte[length];
	        final byte skCnt = in.readByte();
			if (skCnt > 0) {
				keyFrames = new short[skCnt];
				for(int i = 0; i < skCnt; i++)
				{
					final short keyFrame = GameUtils.byteToUnsignedShort(in.readByte());
					keyFrames[i] = keyFrame;
				}
			}
	        for(int k = 0; k < length; k++)
	        {
	            frames[k] = in.readByte();
	            frameDelay[k] = in.readByte();
	            deltaX[k] = in.readByte();
	            deltaY[k] = in.readByte();
	        }
		} catch ( final IOException ioexception ) {
			ioexception.printStackTrace();
		}
	}
};
