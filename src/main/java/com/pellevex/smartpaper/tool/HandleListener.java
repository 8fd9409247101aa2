package com.pellevex.smartpaper.tool;

/**
 * An input mode's callbacks for pointer down, move and release, each receiving the pointer tracker.
 */
public interface HandleListener
{
	public void reset();

	public boolean onMove(PointerTracker pointer);

	public boolean onPress(PointerTracker tracker);
	
	public boolean onRelease(PointerTracker pointer);
	
	public void resetAll();
}
