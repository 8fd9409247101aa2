/*
 * Dash progress carried from one sampleQuadraticState call to the next.
 */
package com.torrolio.core.graphics.geometry;

public class SampleState {
	public float phase;
	public boolean drawn;
}
