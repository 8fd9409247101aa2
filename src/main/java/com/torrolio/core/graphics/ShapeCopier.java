package com.torrolio.core.graphics;

/**
* The Shape Copier.
* This class offers a single method to copy a Shape, hiding the implementation details such as the shape type.
*/
class ShapeCopier 
{
    static Shape copy(Shape shape) 
    {
    	Shape copy = null;

    	if (shape instanceof Rectangle)
    	{
    		copy = new Rectangle((Rectangle)shape);
    	}
    	else if (shape instanceof Circle)
    	{
    		copy = new Circle((Circle)shape);
    	}

        return copy;
    }
}
