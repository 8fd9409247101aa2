/*
 * Chooses and builds the StrokeListener adapter for a shape, registers it on the shape as its
 * repainter or renderer, and returns it.
 */
package com.torrolio.scene.adapter;

import com.torrolio.core.graphics.ShapeTemplate;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.graphics.TextLabel;
import com.torrolio.core.graphics.events.StrokeListener;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.ShapeProvider;
import com.torrolio.a.texture.TextureCache;

/**
 * Manages creation of adapters for text, stroke and shape.
 */
public class AdapterFactory {
    /**
     * createStroke passes this cache on, and the ShapeProvider branch of createDelegate reads it
     * directly, so setStyles must be called before either.
     */
    private TextureCache styles;

    public AdapterFactory setStyles(TextureCache styles) {
        this.styles = styles;
        return this;
    }

    public StrokeListener createStroke(Stroke shape) {
        StrokeListener delegate = new StrokeAdapter(shape, styles);
        shape.setRepainter(delegate);
        return delegate;
    }

    public StrokeListener createCanvas(TextLabel shape) {
        StrokeListener delegate = new CanvasAdapter(shape);
        shape.setRenderer(delegate);
        return delegate;
    }

    /**
     * The first matching test wins: a Stroke always takes the stroke path, even if it is also a
     * ShapeProvider, and anything that matches neither gets a GenericShapeAdapter.
     */
    public StrokeListener createDelegate(Shape s) {
        StrokeListener delegate;
        if (s instanceof Stroke) {
            delegate = createStroke((Stroke) s);
        } else if (s instanceof ShapeProvider) {
            // The transform's label is the key used to look up the texture entry for this shape.
            ShapeTemplate stylingProps = ((ShapeProvider) s).getTransform();
            delegate = new ShapeAdapter(s, styles.getEntry(stylingProps.label));
            s.setRepainter(delegate);
        } else {
            delegate = new GenericShapeAdapter(s);
            s.setRepainter(delegate);
        }
        return delegate;
    }
}
