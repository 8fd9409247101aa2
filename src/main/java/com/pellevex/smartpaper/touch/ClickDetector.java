/*
 * Turns pointer press, move and release calls into drag, tap, double-tap and long-press events on
 * one current TouchController. press makes the given controller current, restores the previous
 * one's idle fill, records the down point and time, and may start a one-second long-press timer.
 * move cancels that timer once the pointer travels more than 21 times the tracker's scale, and
 * forwards drag events while the controller is selected. release ends any drag and, unless the
 * pointer strayed, fires a tap or a double tap. lastTapTime carries over between presses.
 */
package com.pellevex.smartpaper.touch;

import android.util.Log;

import com.pellevex.smartpaper.tool.PointerTracker;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.geometry.Geometry;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks press, drag, tap, double tap and long press
 * of a TouchController.
 */
public class ClickDetector {
	public TouchController  controller; 

	boolean dragging = false;
	boolean pressed = false;

	
	float offsetX = 0;
	float offsetY = 0;
	
	float downX = 0;
	float downY = 0;

	long lastTapTime = -1;
	long pressTime = -1;
	
	Timer longPressTimer;
	
	boolean longPressFired = false;
	
	public ClickDetector setLastTapTime(long time) {
		lastTapTime = time;
		return this;
	}
	
	public boolean press (final TouchController c, PointerTracker info, boolean longPress) {
		boolean clicked = true;
		Point touchPoint = info.getPoint();
		
		travelDistance = 0;
		
		pressTime = System.currentTimeMillis();
		downX = touchPoint.x;
		downY = touchPoint.y;
		
		lastX = touchPoint.x;
		lastY = touchPoint.y;
		
		
		
		if (controller != null) {
			if (controller.equals(c)) {
				dragging = false;
				pressed = true;
			}
			else {
				controller.getShape().setFill(controller.idlePaint);
				controller = c;
				dragging = false;
				pressed = true;
				
				// Switching controllers forgets the last tap time, so taps on two different
				// controllers never make a double tap.
				lastTapTime = -1;
			}
		}
		else {
			controller = c;
			dragging = false;
			pressed = true;
		}
		
		if (c.paint != null) { // use paint
			c.getShape().setFill(c.paint);
		}

		if (longPress && controller.hasLongPressListener()) {
			
			longPressFired = false;
			if (longPressTimer != null) {
				longPressTimer.cancel();
				longPressTimer.purge();
			}
				
			// A daemon timer thread runs the task, so fireLongPress is called off the caller's
			// thread after 1000 ms unless a later press, move, release or reset cancels it first.
			longPressTimer = new Timer(true);
			longPressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					longPressFired = true;
					c.fireLongPress();
						
					longPressFired = false;					
				}
			}, 1000); // TODO use global timeout setting
		}
		
		// The return says only whether the current controller is selected, which move also
		// requires before it drags.
		return controller.isSelected() ? true : false;
	}
	
	public void reset() {
		if (controller != null) {
			controller.getShape().setFill(controller.idlePaint);

			if (longPressTimer != null && !longPressFired) {
				longPressTimer.cancel();
				longPressTimer.purge();
						
				longPressFired = false;
				longPressTimer = null;
			}
			controller = null;
		}
	}
	
	float travelDistance = 0;
	float lastX = 0;
	float lastY = 0;
	
	public boolean move(PointerTracker info) {
		Point touchPoint = info.getPoint();
		
		// disable long press if moving
		if (longPressTimer != null && !longPressFired) {
			float distance = info.getTotalDistance();
			// This is the same 3 * 7 * scale limit that release uses; at scale 2 a pending long
			// press is dropped after 42 units of total travel.
			if (distance > 3 * 7 * info.getScale()) {
				Log.i("long click", "disable long click"); 
				
				longPressTimer.cancel();
				longPressTimer.purge();
				longPressTimer = null;
				longPressFired = false;
			}
		}
		
		if (controller != null && controller.isSelected()) {

			// A selected controller whose press has ended returns false, so the move is left to
			// other handlers.
			if (!pressed) return false;
			// do not consume!
			
			if (!dragging) {
				travelDistance += Geometry.distance(touchPoint, new Point(lastX, lastY));
				lastX = touchPoint.x;
				lastY = touchPoint.y;
				
				controller.dispatchDragStarted(touchPoint.x, touchPoint.y);
				dragging = true;
			}
			else {
				travelDistance += Geometry.distance(touchPoint, new Point(lastX, lastY));
				lastX = touchPoint.x;
				lastY = touchPoint.y;
				
				controller.dispatchDragMoved(touchPoint.x, touchPoint.y);
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean release(PointerTracker info) {
		Point touchPoint = info.getPoint();
		
		if (longPressTimer != null && !longPressFired) {
			longPressTimer.cancel();
			longPressTimer.purge();

			longPressFired = false;					
			longPressTimer = null;
		}
		
		if (controller != null) {
			controller.getShape().setFill(controller.idlePaint);
		}
		else {
			pressed = false;
			return false;
		}

		boolean consumed = pressed ? true : false;
		
		if (pressed && dragging) {
			dragging = false;
			controller.dispatchDragEnded(touchPoint.x, touchPoint.y);
		}
		
		// cancel the press if the pointer moved too far
		float maxDistance = 3 * 7 * info.getScale();
		// Leaving the down point by more than the limit on either axis, or a total path past it,
		// cancels the tap; a selected controller still reports the release as consumed.
		if (Math.abs(touchPoint.x  - downX) > maxDistance || Math.abs(touchPoint.y - downY) > maxDistance || info.getTotalDistance() > maxDistance) {
			pressed = false;
			downX = 0;
			downY = 0;

			if (!controller.isSelected()) {
				consumed = false;
			}
		}
		
		
		travelDistance = 0;
		
		// released 
		if (pressed) {
			boolean handled = true;  // handled unless a fired listener reports otherwise
			long releaseTime = System.currentTimeMillis();

			// lastTapTime is -1 at first and after a double tap, which makes the gap huge.
			// Releases at 5000 and 5600 ms are 600 apart, under 800, and fire a double tap.
			// Without a double-tap listener, every release goes to the tap branch.
			if (controller.hasDoubleTapListener() && releaseTime - lastTapTime < 800) {
				lastTapTime = -1;
				handled = controller.fireDoubleTap();
			}
			else {
				lastTapTime = releaseTime;

				// tap listener, only if short press
				if (releaseTime - pressTime < 1000) {
					// A press held 1000 ms or more, the long-press delay, fires no tap.
					handled = controller.fireTap();
				}
			}
			
			pressed = false;
			consumed |= handled;
		}
		else {
			pressed = false;
		}
		
		return consumed;
	}
}
