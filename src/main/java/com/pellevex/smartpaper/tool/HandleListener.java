package com.pellevex.smartpaper.tool;

/**
 * Callbacks for tap, drag and release on a handle, each receiving the pointer tracker.
 */
public interface HandleListener
{
	public void reset();

	public boolean onTap(PointerTracker pointer);

	public boolean onDrag(PointerTracker tracker);
	
	public boolean onRelease(PointerTracker pointer);
	
	public void resetAll();
}
