/*
 * Maps a stroke's line style to a concrete path class, copies fill, stroke colour and width onto
 * it, and forwards the StrokeListener callbacks to that path.
 */
package com.torrolio.scene.adapter;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.graphics.events.Marker;
import com.torrolio.core.graphics.events.StrokeListener;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.path.CurveStroke;
import com.torrolio.path.LinearStroke;
import com.torrolio.path.PathLayer;
import com.torrolio.path.PointPath;
import com.torrolio.path.SimpleStroke;
import com.torrolio.path.SmoothStroke;
import com.torrolio.path.SplineOutlineStroke;
import com.torrolio.path.SplineStroke;
import com.torrolio.path.TexturedStroke;
import com.torrolio.a.texture.TextureCache;

public class StrokeAdapter implements StrokeListener {
    private PathLayer delegate;

    /**
     * Styles are compared by identity, one branch per style; the WS branch is the only one that
     * reads the texture cache.
     */
    public StrokeAdapter(Stroke shape, TextureCache styles) {
        if (shape.getLineStyle() == LineStyle.SM) {
            this.delegate = new SimpleStroke(shape.getPoints());
        } else if (shape.getLineStyle() == LineStyle.BS) {
            this.delegate = new SmoothStroke(shape.getPoints());
        } else if (shape.getLineStyle() == LineStyle.FP) {
            this.delegate = new LinearStroke(shape.getPoints());
        } else if (shape.getLineStyle() == LineStyle.CP) {
            this.delegate = new CurveStroke(shape.getPoints());
        } else if (shape.getLineStyle() == LineStyle.BP) {
            this.delegate = new SplineOutlineStroke(shape.getPoints());
        } else if (shape.getLineStyle() == LineStyle.WS) {
            // Reads styles.entries, so the factory must have received a texture cache before this
            // stroke is built.
            this.delegate = new TexturedStroke(shape.getPoints(), styles.entries.get("water_brush"));
        } else if (shape.getLineStyle() == LineStyle.SOLID || shape.getLineStyle() == LineStyle.DASHED) {
            this.delegate = new PointPath(shape.getPoints());
        } else {
            // Any style without a branch above, including null, falls back to a spline stroke.
            this.delegate = new SplineStroke(shape.getPoints());
        }
        applyProps(shape, this.delegate);
    }

    /**
     * Unlike GenericShapeAdapter, this copy leaves the line style unset, because the path class
     * already encodes it.
     */
    private static void applyProps(Shape shape, PathLayer delegate) {
        delegate.setFillColor(shape.getFill());
        delegate.setColor(shape.getStroke());
        delegate.setWidth(shape.getStrokeWidth());
    }

    @Override
    public void setTarget(Marker target) {
        // The marker must be a SceneParam; other Marker types fail the cast.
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
