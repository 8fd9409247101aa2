/*
 * Builds a textured path for polygon-type shapes, using a texture entry supplied by
 * AdapterFactory, and forwards the StrokeListener callbacks to it.
 */
package com.torrolio.scene.adapter;

import com.torrolio.core.graphics.events.Marker;
import com.torrolio.core.graphics.events.StrokeListener;
import com.torrolio.core.graphics.shape.Polygon;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.path.NullPath;
import com.torrolio.path.PathLayer;
import com.torrolio.path.TexturedLineStrip;
import com.torrolio.path.TexturedPath;
import com.torrolio.a.texture.TextureEntry;

public class ShapeAdapter implements StrokeListener {
    private PathLayer delegate;

    public ShapeAdapter(Shape shape, TextureEntry style) {
        this.delegate = createDelegate(shape, style);
    }

    public static PathLayer createDelegate(Shape shape, TextureEntry style) {
        // Rectangle is tested before Polygon and cast to Polygon for its points, so rectangles get
        // a textured line strip rather than a textured path.
        if (shape instanceof Rectangle) {
            Polygon pshape = (Polygon) shape;
            PathLayer delegate = new TexturedLineStrip(pshape.getPoints(), style);
            // Only the fill colour is copied here; stroke colour, width and line style are not
            // applied to textured shapes.
            delegate.setFillColor(pshape.getFill());
            return delegate;
        } else if (shape instanceof Polygon) {
            Polygon pshape2 = (Polygon) shape;
            PathLayer delegate2 = new TexturedPath(pshape2.getPoints(), style);
            delegate2.setFillColor(pshape2.getFill());
            return delegate2;
        } else {
            // Any other shape type gets an empty path, and the style is then ignored.
            return new NullPath();
        }
    }

    @Override
    public void setTarget(Marker target) {
        this.delegate.draw(((SceneParam) target).getScene());
    }

    @Override
    public void begin() {
        this.delegate.release();
    }

    @Override
    public void end() {
        this.delegate.deactivate();
    }

    @Override
    public boolean isDone() {
        return this.delegate.isVisible();
    }
}
