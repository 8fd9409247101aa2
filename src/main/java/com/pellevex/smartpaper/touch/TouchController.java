/*
 * Holds a touch target's shape, its press fill (paint), its idle fill (idlePaint, transparent by
 * default), one optional listener per gesture, and enabled and selected flags. ClickDetector
 * drives it: it swaps the shape's fill between the two paints, calls the fire methods for taps and
 * long presses, calls the dispatch methods for drags, and drags only a selected controller. Each
 * event is an EventObject whose source is this controller, so a listener can tell which handle
 * fired.
 */
package com.pellevex.smartpaper.touch;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.shape.Shape;

import java.util.EventObject;

public class TouchController {
	public interface DoubleTapListener {
		public void doubleTapped(EventObject e);
	}

	public interface TapListener {
		public void tapped(EventObject e);
	}

	public interface LongPressListener {
		public void longPressed(EventObject e);
	}

	public interface DragListener {
		public void dragStarted(EventObject e, float x, float y);

		public void dragMoved(EventObject e, float x, float y);

		public void dragEnded(EventObject e, float x, float y);
	}

	protected Shape shape;

	/**
	 * ClickDetector applies this fill on press; null leaves the shape's fill unchanged.
	 */
	protected Color paint;

	/**
	 * This holds the tap listener and is set through setTapListener.
	 */
	protected TapListener tapListener;
	protected DoubleTapListener doubleTapListener;
	protected LongPressListener longPressListener;
	protected DragListener dragListener;

	protected int level = 1;

	public TouchController(Shape icon) {
		this.shape = icon;
	}

	public void setPaint(Color paint) {
		this.paint = paint;
	}

	/**
	 * Returns whether a listener was present, not what it did; ClickDetector folds this into
	 * whether the release was consumed.
	 */
	public boolean fireTap() {
		if (tapListener != null) {
			tapListener.tapped(new EventObject(this));
			tapped = true;

			return true;
		}
		return false;
	}

	public boolean fireDoubleTap() {
		if (doubleTapListener != null) {
			doubleTapListener.doubleTapped(new EventObject(this));

			return true;
		}
		return false;
	}

	public boolean fireLongPress() {
		if (longPressListener != null) {
			longPressListener.longPressed(new EventObject(this));

			return true;
		}
		return false;
	}

	public void setTapListener(TapListener d) {
		this.tapListener = d;
	}

	public Shape getShape() {
		return shape;
	}

	public void dispatchDragMoved(float x, float y) {
		if (dragListener != null) {
			dragListener.dragMoved(new EventObject(this), x, y);
		}
	}

	public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
		this.doubleTapListener = doubleTapListener;
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	public void dispatchDragStarted(float x, float y) {
		if (dragListener != null) {
			dragListener.dragStarted(new EventObject(this), x, y);
		}
	}

	public void dispatchDragEnded(float x, float y) {
		if (dragListener != null) {
			dragListener.dragEnded(new EventObject(this), x, y);
		}
	}

	/**
	 * ClickDetector restores this fill on release and reset, overwriting whatever fill the shape
	 * had.
	 */
	protected Color idlePaint = Palette.TRANSPARENT;
	private boolean tapped = false;
	private boolean enabled = true;
	/**
	 * ClickDetector forwards drags, and press returns true, only while this is set.
	 */
	private boolean selected = false;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean hasLongPressListener() {
		return longPressListener != null;
	}

	public boolean hasDoubleTapListener() {
		return doubleTapListener != null;
	}
}
