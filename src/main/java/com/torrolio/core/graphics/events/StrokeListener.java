/*
 * Callbacks for a stroke's life: begin, set a Marker target, end, and report whether it is done.
 */
package com.torrolio.core.graphics.events;

public interface StrokeListener {

    public void begin();

    public void setTarget(Marker t);

    public void end();

    public boolean isDone();

}
