/*
 * Empty tag type that StrokeListener accepts as a stroke's target.
 */
package com.torrolio.core.graphics.events;

public interface Marker {}
