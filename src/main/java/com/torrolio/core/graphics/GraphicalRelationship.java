/*
 * Draws a relation between two GraphicalEntity elements as an ArrowLine whose inner path also owns
 * the relation's TextLabel. The style setters push width and color to the path and to the extra
 * shapes, while line style goes to the path alone. The movement methods edit the path's points in
 * place. On non-curve paths they keep the segment next to a moved endpoint horizontal or vertical.
 * Each of them ends by calling refresh, so the path and label follow the new points. The start and
 * end entities are the relation's elements at index 0 and 1.
 */
package com.torrolio.core.graphics;

import java.util.ArrayList;
import java.util.List;
import com.torrolio.core.graphics.geometry.Geometry;
import com.torrolio.core.graphics.geometry.ShapeGeometry;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.extra.ArrowLine;

public class GraphicalRelationship extends Relation implements Stylable, Labeled {
    /**
     * Extra shapes that receive the same stroke width and color as the path in the Stylable
     * setters.
     */
    private List<Shape> shapes = new ArrayList<>();
    private ArrowLine path = null;
    private Color box = new Color(0, 0, 0, 0);
    private TextLabel label = new TextLabel();
    private Polyline overlay = null;
    /**
     * Flags indexed like the overlay's points, set by replacePoint for each position it swapped;
     * when an overlay is set, this array must be at least as long as the overlay.
     */
    private boolean[] replaced = null;
    private Color color = Palette.BLACK;
    private LineStyle lineStyle = LineStyle.SOLID;
    private Color extent = null;
    private float thickness = 2f;

    /**
     * Copies the path, label and style of the given relationship.
     */
    public GraphicalRelationship(String title, GraphicalEntity first, GraphicalEntity second, GraphicalRelationship template) {
        // typeOf runs while the super call's arguments are built, so a null template fails with
        // IllegalArgumentException before anything else is read from it.
        super(title, first, second, typeOf(template));
        this.path = (ArrowLine) template.getPath().copy();
        // The label is bound to the shape inside the new path rather than the template's, so its
        // layout follows this relationship's points.
        this.label.setOwner(this.path.getPath());
        // A null template text leaves this label's text null, because setText is only called for
        // non-null text.
        if (template.getLabel().getText() != null) {
            this.label.setText(new String(template.getLabel().getText()));
        }
        // The style fields are assigned directly rather than through setStrokeColor and the other
        // setters, so the path keeps whatever stroke came with its copy.
        this.color = template.getStrokeColor();
        this.thickness = template.getStrokeWidth();
        this.lineStyle = template.getStrokeStyle();
    }

    private static RelationType typeOf(GraphicalRelationship relationship) {
        if (relationship == null) {
            throw new IllegalArgumentException("GraphicalRelationship cannot be null.");
        }
        return relationship.getType();
    }

    /**
     * Most basic instantiation.
     */
    public GraphicalRelationship(String title, GraphicalEntity first, GraphicalEntity second, RelationType type, ArrowLine path) {
        super(title, first, second, type);
        this.path = path;
        this.label.setOwner(this.path.getPath());
    }

    /**
     * Alternate instantiation that turns the given stroke into an arrow.
     */
    public GraphicalRelationship(String title, GraphicalEntity first, GraphicalEntity second, RelationType relType, Polyline stroke) {
        super(title, first, second, relType);
        // At least two points are needed to form a line; a null or one-point stroke is rejected
        // with IllegalArgumentException.
        if (stroke == null || stroke.getPoints().size() < 2) {
            throw new IllegalArgumentException("MatchedStroke cannot be null.");
        }
        this.path = new ArrowLine(stroke);
        this.label.setOwner(this.path.getPath());
    }

    // Implementations for the Stylable interface.
    @Override
    public float getStrokeWidth() {
        return this.thickness;
    }

    @Override
    public void setStrokeWidth(float width) {
        // The stored width, the path and every extra shape are kept in step.
        this.thickness = width;
        this.path.setStrokeWidth(width);
        for (Shape s : this.shapes) {
            s.setStrokeWidth(width);
        }
    }

    @Override
    public Color getStrokeColor() {
        return this.color;
    }

    @Override
    public void setStrokeColor(Color color) {
        this.color = color;
        this.path.setStroke(color);
        for (Shape s : this.shapes) {
            s.setStroke(color);
        }
    }

    @Override
    public LineStyle getStrokeType() {
        return this.lineStyle;
    }

    @Override
    public void setStrokeType(LineStyle style) {
        // Only the path takes the new style; the extra shapes keep their current style.
        this.lineStyle = style;
        this.path.setLineStyle(style);
    }

    /**
     * A relationship has no fill: this getter always returns null and setFillColor ignores its
     * argument.
     */
    @Override
    public Color getFillColor() {
        return null;
    }

    @Override
    public void setFillColor(Color color) {
    }
    // End of Stylable implementations

    public GraphicalEntity getStart() {
        // Should always return null or a GraphicalEntity.
        return super.getElementCount() >= 1 ? (GraphicalEntity) super.getElements().get(0) : null;
    }

    /**
     * Index 1 of the related elements is the end and index 0 the start. With fewer elements this
     * returns null, and the cast assumes the element is a GraphicalEntity.
     */
    public GraphicalEntity getEnd() {
        return super.getElementCount() >= 2 ? (GraphicalEntity) super.getElements().get(1) : null;
    }

    @Override
    public TextLabel getLabel() {
        return this.label;
    }

    public ArrowLine getPath() {
        return this.path;
    }

    public List<Shape> getShapes() {
        return this.shapes;
    }

    public Color getBox() {
        return this.box;
    }

    public LineStyle getStrokeStyle() {
        return this.lineStyle;
    }

    public boolean containsPoint(Point pt) {
        return GeometryUtils.isInsideOutline(pt, this.path.getPoints(), false);
    }

    /**
     * Returns the first related entity whose points, looked up by the point's id, hold this exact
     * Point instance. Identity decides, not equality, so an equal copy of the point does not
     * match.
     */
    public GraphicalEntity getShapeContaining(Point point) {
        GraphicalEntity result = null;
        for (NamedElement element : getElements()) {
            if (element instanceof GraphicalEntity) {
                GraphicalEntity shape = (GraphicalEntity) element;
                if (shape.getPoints().get(point.getId()) == point) {
                    result = shape;
                    break;
                }
            }
        }
        return result;
    }

    public boolean replacePoint(Point original, Point replacement) {
        boolean result = false;
        if (this.overlay != null) {
            ArrayList<Point> list1 = this.overlay.getPoints();
            for (int i = 0; i < list1.size(); i++) {
                // Position i matches when the original is either the overlay's point or the path's
                // point at that index, so the path needs at least as many points as the overlay.
                // Every match is replaced, not just the first.
                if (original == list1.get(i) || original == this.path.getPoints().get(i)) {
                    list1.set(i, replacement);
                    this.replaced[i] = true;
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean isHit(Point pt) {
        return this.path.contains(pt);
    }

    /**
     * Shifts only the path points tied to the given entity: all of them for a self-loop, otherwise
     * the first or last point plus its neighbour through adjustNeighbor. An entity at neither end
     * leaves the path unchanged, and a path with fewer than two points is only refreshed.
     */
    public void moveFrom(GraphicalEntity entity, float dx, float dy) {
        // Case 1: Full translation.
        if (this.path.getPoints().size() >= 2) {
            // When both ends are the same entity the whole path moves rigidly; for example, dx 5
            // adds 5 to every x.
            if (entity == this.getStart() && entity == this.getEnd()) {
                for (Point point : this.path.getPoints()) {
                    point.x += dx;
                    point.y += dy;
                }
            } else {
                // Case 2: Adjust start point.
                if (entity == this.getStart()) {
                    Point point = this.path.getPoints().get(0);
                    point.setX(point.getX() + dx);
                    point.setY(point.getY() + dy);
                    // The neighbour is only adjusted when a third point exists to give the
                    // orientation of the segment beyond it.
                    if (this.path.getPoints().size() > 2) {
                        Point neighbor = this.path.getPoints().get(1);
                        this.adjustNeighbor(
                                neighbor,
                                this.path.getPoints().get(2),
                                dx,
                                dy
                        );
                    }
                }
                // Case 3: Adjust end point.
                if (entity == this.getEnd()) {
                    Point point = this.path.getPoints().get(this.path.getPoints().size() - 1);
                    point.setX(point.getX() + dx);
                    point.setY(point.getY() + dy);
                    if (this.path.getPoints().size() > 2) {
                        Point neighbor = this.path.getPoints().get(this.path.getPoints().size() - 2);
                        this.adjustNeighbor(
                                neighbor,
                                this.path.getPoints().get(this.path.getPoints().size() - 3),
                                dx,
                                dy
                        );
                    }
                }
            }
        }
        this.refresh();
    }

    public void translate(float dx, float dy) {
        this.path.translate(dx, dy);
        this.refresh();
    }

    public void moveEndpoint(boolean isStart, float dx, float dy) {
        // Holds the point count, so the last point is at endPointIndex - 1 and its neighbours are
        // at - 2 and - 3.
        int endPointIndex = this.path.getPoints().size();
        Point start = this.path.getPoints().get(0);
        Point end = this.path.getPoints().get(endPointIndex - 1);

        if (isStart) {
            // Moving start - with the other end untouched
            Point p = start.copy();
            p.movePoint(dx, dy);
            // The moved copy is snapped to the nearest of the start entity's points, as computed
            // by ShapeGeometry.nearestPoint, and only then written into the real start point.
            p = ShapeGeometry.nearestPoint(this.getStart().getPoints(), p);
            start.setPoint(p.x, p.y);

            // If it's not a curve, adjust the neighbouring point along its orientation too
            if (!(this.path.getPath() instanceof Curve) && endPointIndex > 2) {
                // The second point takes the new start's y when the segment after it is vertical,
                // or its x when that segment is horizontal, so the first segment keeps its right
                // angle. For example, a start moved to (50, 30) with a vertical second segment
                // sets the second point's y to 30.
                Point point = this.path.getPoints().get(1);
                Geometry.Orientation direction = Geometry.getCoarseOrientation(point, this.path.getPoints().get(2));
                if (direction == Geometry.Orientation.Vertical) {
                    // move Y
                    point.setY(p.y);
                } else if (direction == Geometry.Orientation.Horizontal) {
                    // move X
                    point.setX(p.x);
                }
            }
        } else {
            // Moving end - with the other end untouched

            Point p = end.copy();
            p.movePoint(dx, dy);
            // Same snapping as for the start, here against the end entity's points.
            p = ShapeGeometry.nearestPoint(this.getEnd().getPoints(), p);
            end.setPoint(p.x, p.y);

            // If it's not a curve, adjust the neighbouring point along its orientation too
            if (!(this.path.getPath() instanceof Curve) && endPointIndex > 2) {
                // Mirrors the start case, using the second-to-last point and the segment toward
                // the third-to-last point.
                Point point = this.path.getPoints().get(endPointIndex - 2);
                Geometry.Orientation direction = Geometry.getCoarseOrientation(point, this.path.getPoints().get(endPointIndex - 3));
                if (direction == Geometry.Orientation.Vertical) {
                    // move Y
                    point.setY(p.y);
                } else if (direction == Geometry.Orientation.Horizontal) {
                    // move X
                    point.setX(p.x);
                }
            }
        }

        this.refresh();
    }

    /**
     * On straight paths the neighbour follows the endpoint on one axis only: by dy when the next
     * segment is vertical and by dx when it is horizontal, which keeps the link to the moved
     * endpoint orthogonal. On curves the neighbour moves by the full offset.
     */
    private void adjustNeighbor(Point neighbor, Point neighbor2, float dx, float dy) {
        // Check as a straight line first.
        if (!(this.path.getPath() instanceof Curve) && this.path.getPoints().size() > 2) {
            Geometry.Orientation direction = Geometry.getCoarseOrientation(neighbor, neighbor2);
            if (direction == Geometry.Orientation.Vertical) {
                // Move Y
                neighbor.setY(neighbor.y + dy);
            } else if (direction == Geometry.Orientation.Horizontal) {
                // Move X
                neighbor.setX(neighbor.x + dx);
            }
        }

        // Check as Curve next.
        else if (this.path.getPath() instanceof Curve) {
            neighbor.setX(neighbor.x + dx);
            neighbor.setY(neighbor.y + dy);
            // With exactly four curve points both inner points move by the full offset, while the
            // opposite endpoint stays where it is.
            if (this.path.getPoints().size() == 4) {
                neighbor2.setX(neighbor2.x + dx);
                neighbor2.setY(neighbor2.y + dy);
            }
        }
    }

    /*
     * Moves the endpoints attached to the given entity relative to the given point,
     * scaling their distance by scaleX and scaleY.
     */
    public void moveEndpointAround(GraphicalEntity entity, Point pivot, float scaleX, float scaleY) {
        // Check #1: Is there something to modify?
        if (this.path.getPoints().size() < 2) {
            // With fewer than two points there is no endpoint to move, so only the refresh runs.
            this.refresh();
            return;
        }

        // Check #2: Start point.
        if (entity.equals(this.getStart())) {
            // The offset from pivot, taken as angle and distance, is stretched by scaleX on
            // x and scaleY on y.
            Point pointRef = this.path.getPoints().get(0);
            // The old position is saved so that the neighbour can be shifted by the endpoint's
            // change on one axis.
            float x = pointRef.x;
            float y = pointRef.y;
            double angle = Geometry.angleOf(pivot, pointRef);
            float distance = Geometry.distance(pivot, pointRef);
            // For pivot (0, 0), endpoint (10, 20), scaleX 2 and scaleY 0.5, the endpoint moves to
            // (20, 10).
            pointRef.setX(pivot.getX() + (distance * (float) Math.cos(angle) * scaleX));
            pointRef.setY(pivot.getY() + (distance * (float) Math.sin(angle) * scaleY));
            // As in moveEndpoint, the neighbour shifts along the axis that keeps the first segment
            // square, by the endpoint's new position minus its old one.
            if (!(this.path.getPath() instanceof Curve) && this.path.getPoints().size() > 2) {
                Point neighbor = this.path.getPoints().get(1);
                Geometry.Orientation direction = Geometry.getCoarseOrientation(neighbor, this.path.getPoints().get(2));
                if (direction == Geometry.Orientation.Vertical) {
                    // Move Y
                    neighbor.setY(pointRef.y + neighbor.y - y);
                } else if (direction == Geometry.Orientation.Horizontal) {
                    // Move X
                    neighbor.setX(pointRef.x + neighbor.x - x);
                }
            }
        }

        // Check #3: End point.
        if (entity.equals(this.getEnd())) {
            // The same scaling is applied to the last point, also matched with equals, so a
            // self-loop scales both ends.
            Point pointRef = this.path.getPoints().get(this.path.getPoints().size() - 1);
            float x = pointRef.x;
            float y = pointRef.y;
            double angle = Geometry.angleOf(pivot, pointRef);
            float distance = Geometry.distance(pivot, pointRef);
            pointRef.setX(pivot.getX() + (distance * (float) Math.cos(angle) * scaleX));
            pointRef.setY(pivot.getY() + (distance * (float) Math.sin(angle) * scaleY));
            if (!(this.path.getPath() instanceof Curve) && this.path.getPoints().size() > 2) {
                Point neighbor = this.path.getPoints().get(this.path.getPoints().size() - 2);
                Geometry.Orientation direction = Geometry.getCoarseOrientation(
                        neighbor, this.path.getPoints().get(this.path.getPoints().size() - 3)
                );
                if (direction == Geometry.Orientation.Vertical) {
                    // Move Y
                    neighbor.setY(pointRef.y + neighbor.y - y);
                } else if (direction == Geometry.Orientation.Horizontal) {
                    // Move X
                    neighbor.setX(pointRef.x + neighbor.x - x);
                }
            }
        }
        this.refresh();
    }

    /**
     * Every path point is scaled about center by mx and my; the connected entities are not
     * consulted.
     */
    public void scale(Point center, float mx, float my) {
        for (Point point : this.path.getPoints()) {
            point.scalePoint(center, mx, my);
        }

        this.refresh();
    }

    /**
     * Every mutating method in this class ends here. The path is refreshed and invalidated first,
     * then the label, which calls its renderer's end when one is set.
     */
    public void refresh() {
        this.path.refresh();
        this.path.invalidate();
        this.label.refresh();
    }
}
