/*
 * Turns a core shape into a drawable path layer by its runtime type, copies the shape's fill,
 * stroke colour, width and line style onto it, and forwards the StrokeListener callbacks to that
 * layer.
 */
package com.torrolio.scene.adapter;

import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.events.Marker;
import com.torrolio.core.graphics.events.StrokeListener;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.CompositeShape;
import com.torrolio.core.graphics.shape.Ellipse;
import com.torrolio.core.graphics.shape.Polygon;
import com.torrolio.path.BasePath;
import com.torrolio.path.CompositePath;
import com.torrolio.path.EllipseShape;
import com.torrolio.path.LineStrip;
import com.torrolio.path.NullPath;
import com.torrolio.path.PathLayer;
import com.torrolio.path.ShapePath;
import com.torrolio.path.PointPath;
import com.torrolio.path.Polyline;
import com.torrolio.path.SimpleStroke;
import com.torrolio.path.SplineStroke;

import java.util.ArrayList;

public class GenericShapeAdapter implements StrokeListener {
    private PathLayer delegate;

    public GenericShapeAdapter(com.torrolio.core.graphics.shape.Shape shape) {
        this.delegate = createDelegate(shape);
    }

    /**
     * Static and recursive, so composite shapes can build their children. Each branch picks one
     * path class, and the checks run in order, so a shape that matches several types takes the
     * first branch that fits. The result is never null.
     */
    public static PathLayer createDelegate(com.torrolio.core.graphics.shape.Shape shape) {
        BasePath delegate;
        if (shape instanceof Ellipse) {
            delegate = new EllipseShape(shape.getCenter(), ((Ellipse) shape).getWidth(), ((Ellipse) shape).getHeight());
        } else if (shape instanceof com.torrolio.core.graphics.shape.PathShape) {
            com.torrolio.core.graphics.shape.PathShape pshape = (com.torrolio.core.graphics.shape.PathShape) shape;
            // The core PathShape is wrapped in path.ShapePath; the core shape types keep their
            // qualified names.
            delegate = new ShapePath(pshape);
        } else if (shape instanceof Curve) {
            Curve pshape2 = (Curve) shape;
            delegate = new Polyline(pshape2.getPoints());
        } else if (shape instanceof Polygon) {
            Polygon pshape3 = (Polygon) shape;
            delegate = new LineStrip(pshape3.getPoints());
        } else if (shape instanceof com.torrolio.core.graphics.shape.Polyline) {
            com.torrolio.core.graphics.shape.Polyline pshape4 = (com.torrolio.core.graphics.shape.Polyline) shape;
            // Polylines split by line style: INK becomes a spline stroke, SM a simple stroke, and
            // any other style, including null, a point path.
            if (pshape4.getLineStyle() == LineStyle.INK) {
                delegate = new SplineStroke(pshape4.getPoints());
            } else if (pshape4.getLineStyle() == LineStyle.SM) {
                delegate = new SimpleStroke(pshape4.getPoints());
            } else {
                delegate = new PointPath(pshape4.getPoints());
            }
        } else if (shape instanceof CompositeShape) {
            CompositeShape pshape5 = (CompositeShape) shape;
            ArrayList<PathLayer> paths = new ArrayList<>();
            // Each child is converted by this same method, so nested composites become nested
            // CompositePaths, and every child already carries its own properties.
            for (com.torrolio.core.graphics.shape.Shape child : pshape5.getChildren()) {
                paths.add(createDelegate(child));
            }
            delegate = new CompositePath(paths);
        } else {
            // Unrecognized shapes get an empty path rather than null, so the forwarding methods
            // below never dereference null.
            delegate = new NullPath();
        }
        // Properties go on the outer delegate too, so a composite's own fill and stroke are set on
        // the CompositePath as well as on its children.
        applyProps(shape, delegate);
        return delegate;
    }

    /**
     * Unlike the copy in StrokeAdapter, this one also passes the line style on to the path.
     */
    private static void applyProps(com.torrolio.core.graphics.shape.Shape shape, PathLayer delegate) {
        delegate.setFillColor(shape.getFill());
        delegate.setColor(shape.getStroke());
        delegate.setWidth(shape.getStrokeWidth());
        delegate.setStyle(shape.getLineStyle());
    }

    @Override
    public void setTarget(Marker target) {
        // The marker must be a SceneParam; the scene it carries is the drawing target.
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
