/*
 * Declares a plain point-based polygon whose behavior all comes from PointShape.
 */
package com.torrolio.core.graphics;

public class Polygon extends PointShape 
{

}
