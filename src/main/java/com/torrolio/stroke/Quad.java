/*
 * Plain holder for four corner points named A to D; it has no behavior.
 */
package com.torrolio.stroke;

import com.torrolio.core.graphics.Point;

public class Quad {
	Point cornerB;
	Point cornerA;
	Point cornerC;
	Point cornerD;
}
