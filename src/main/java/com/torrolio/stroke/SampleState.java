/*
 * Mutable dash position carried between successive sampleLine and sampleQuadraticState calls.
 */
package com.torrolio.stroke;

public class SampleState
{
	public float offset = 0.0F;
	public boolean toggled = false;
}
