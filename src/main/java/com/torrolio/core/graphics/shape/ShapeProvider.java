/*
 * A single-method contract through which an implementer hands out a ShapeTemplate from
 * getTransform.
 */
package com.torrolio.core.graphics.shape;

import com.torrolio.core.graphics.ShapeTemplate;

public interface ShapeProvider
{
	ShapeTemplate getTransform();
}
