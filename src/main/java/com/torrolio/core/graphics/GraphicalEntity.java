/*
 * Wraps one or more shapes as a single selectable entity with a perimeter point list, a cached
 * bounding box, an always-present text label and an optional flow label and note. Both
 * constructors need at least one shape, build the bounding box through getBounds and hook the
 * label's resize callback to rescale the entity around the box's top-left corner. Translate and
 * scale move the shapes, perimeter points, note and cached box together, and style setters push
 * each value to every shape. The notifying flag stops label and note refreshes while translate
 * moves the elements returned by getSources(CONTAINED_WITHIN).
 */
package com.torrolio.core.graphics;

import com.torrolio.core.graphics.geometry.Geometry;
import com.torrolio.core.graphics.geometry.ShapeGeometry;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.layout.flow.Page;
import com.torrolio.core.layout.text.MeasurerFactory;
import com.torrolio.core.layout.text.TextFlow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A GraphicalEntity is a graphic entity defined by one or more shapes.
 */

public class GraphicalEntity extends NamedElement implements Stylable, Labeled
{
    /**
     * Strokes that define this entity.
     */
    List<Shape> shapes = new ArrayList<>();

    /**
     * Points along the bounds of this entity.
     */
    private ArrayList<Point> bounds = new ArrayList<Point>();

    private ShapeKind anchor = ShapeKind.first_shape;

    /**
     * Only set by createLabel; when present it moves with the entity and is relaid out by
     * refreshLabelAndNote.
     */
    private TextFlow label = null;
    private Page note = null;
    /**
     * While false, refreshLabelAndNote does nothing; translate clears it around the moves of
     * contained elements and sets it again afterwards.
     */
    private boolean notifying = true;

    /**
     * Owned by the first shape; its resize callback scales the whole entity, so label growth
     * changes the entity's geometry.
     */
    private TextLabel textLabel = new TextLabel();

    /**
     * These style fields only record the last values given to the setters; the shapes hold the
     * styles actually drawn.
     */
    private Color fillColor = Palette.BLACK;
    private LineStyle strokeType = LineStyle.SOLID;
    private Color strokeColor = null;
    private float strokeWidth = 1;

    private float rotation = 0;
    private Object cachedPoint = null;
    /**
     * Built lazily by computeBoundsCache and afterwards shifted or scaled in place by translate
     * and scale rather than rebuilt; setPoints leaves it unchanged.
     */
    private Bounds boundsCache;

    /**
     * Constructs a new entity with the given id and strokes.
     *
     * @param strokes
     *            The strokes which define the entity.
     */
    public GraphicalEntity(String timeStamp, List<Shape> strokes)
    {
        super(timeStamp);

        // An empty list passes this check but then throws IndexOutOfBoundsException at
        // shapes.get(0).
        if (strokes == null)
            throw new IllegalArgumentException("Strokes cannot be null.");

        this.shapes = strokes;
        // Builds boundsCache now, because the resize callback divides by its width and height.
        getBounds();
        textLabel.setOwner(shapes.get(0));

        textLabel.setResizeListener(new TextLabel.SizeListener() {
            @Override
            public void onSizeChanged(float w, float h) {
                // Clamps the requested size to at least 100 by 60; e.g. a 80x40 label on a 200x120
                // box gives xs = 100/200 = 0.5 and ys = 60/120 = 0.5, shrinking the entity to
                // 100x60 about its top-left corner.
                h = h < 60 ? 60 : h; w = w < 100 ? 100 : w;
                float xs = w / GraphicalEntity.this.boundsCache.getWidth();
                float ys = h / GraphicalEntity.this.boundsCache.getHeight();

                GraphicalEntity.this.scale(GraphicalEntity.this.boundsCache.getTopLeft(), xs, ys);
            }
        });
    }

    public GraphicalEntity(String timeStamp, GraphicalEntity entity)
    {
        super(timeStamp);

        if (entity.shapes == null)
            throw new IllegalArgumentException("GraphicalEntity cannot be null.");

        shapes = Shape.cloneAll(entity.shapes);
        bounds = Point.clonePoints(entity.bounds);
        getBounds();
        textLabel.setOwner(shapes.get(0));

        textLabel.setResizeListener(new TextLabel.SizeListener() {
            @Override
            public void onSizeChanged(float w, float h) {
                h = h < 60 ? 60 : h; w = w < 100 ? 100 : w;
                float xs = w / GraphicalEntity.this.boundsCache.getWidth();
                float ys = h / GraphicalEntity.this.boundsCache.getHeight();

                GraphicalEntity.this.scale(GraphicalEntity.this.boundsCache.getTopLeft(), xs, ys);
            }
        });

        // The label text is carried over only when present; the style fields below are assigned
        // directly without the setters, so the cloned shapes keep the styles they were cloned
        // with.
        if (entity.getLabel().getText() != null)
            textLabel.setText(new String(entity.getLabel().getText()));

        strokeWidth = entity.strokeWidth;
        fillColor = entity.fillColor;
        strokeType = entity.strokeType;
        strokeColor = entity.strokeColor;
    }

    public void setLabelState(boolean autoResize, MeasurerFactory state)
    {
        // The flag is set first so that the following layout pass runs with it.
        textLabel.setAutoResize(autoResize);
        textLabel.layoutAndResize(state);
    }

    @Override
    public TextLabel getLabel()
    {
        return textLabel;
    }

    @Override
    public LineStyle getStrokeType()
    {
        return strokeType;
    }

    @Override
    public void setStrokeType(LineStyle mode)
    {
        strokeType = mode;
    }

    @Override
    public float getStrokeWidth()
    {
        return strokeWidth;
    }

    @Override
    public void setStrokeWidth(float s)
    {
        strokeWidth = s;

        // Every shape receives the same width, overriding any per-shape width.
        for (Shape shape : shapes)
            shape.setStrokeWidth(s);
    }

    @Override
    public Color getFillColor()
    {
        return fillColor;
    }

    @Override
    public void setFillColor(Color style)
    {
        fillColor = style;

        for(Shape shape : shapes)
            shape.setFill(style);
    }

    public float getRotation()
    {
        return rotation;
    }

    public Point getPosition()
    {
        // Uses only the first shape's centre, whereas getCenter takes the centroid of all shape
        // centres.
        return shapes.get(0).getCenter();
    }

    public List<Shape> getShapes()
    {
        return shapes;
    }

    /**
     * @see NamedElement#addRelation(Relation)
     */
    @Override
    public void addRelation(Relation relation)
    {
        super.addRelation(relation);

        // Adding a containment relation relays the label and refreshes the note, unless notifying
        // is currently false.
        if (relation.getType() == RelationType.CONTAINED_WITHIN)
            refreshLabelAndNote();
    }

    public TextFlow createLabel()
    {
        label = new TextFlow(this);
        return label;
    }

    public TextFlow getEntityLabel()
    {
        return label;
    }

    public Page createNote()
    {
        note = new Page(this);
        return note;
    }

    public Page getNote()
    {
        return note;
    }

    /**
     * Sets the points around the outside of this entity.
     *
     * @param pts
     *            Points that lie along the edge of this entity.
     */
    public void setPoints(ArrayList<Point> pts)
    {
        // A non-null list is kept by reference, not copied; null empties the current list instead
        // of replacing it.
        if (pts != null)
            bounds = pts;
        else
            bounds.clear();

        // Renumbers the points 0..n-1 in list order.
        for (int i = 0; i < bounds.size(); i++)
            bounds.get(i).setId(i);

        cachedPoint = null;
    }

    /**
     * Returns all of the points along the outer/perimeter bounds of this entity.
     *
     * @return
     *            The points; can be empty.
     */
    public ArrayList<Point> getPoints()
    {
        ArrayList<Point> rt = bounds;

        // When no perimeter points exist, the first shape's outline is sampled with 20 passed as
        // the count, and the result is stored so later calls reuse it.
        if (rt == null || rt.size() == 0)
            rt = ShapeGeometry.sampleOutline(shapes.get(0), 20);

        this.bounds = rt;

        return rt;
    }

    /**
     * Finds and returns the Point within radius distance of the provided
     * Point, returns null if no such point exists.
     *
     * @param p
     *            The Point searched around.
     * @param radius
     *            The distance from the point to search within.
     * @return
     *            The Point within distance of the provided point, null if none found.
     */
    public Point findPointWithin(Point p, int radius)
    {
        Point nearest = null;
        // Only points strictly closer than radius qualify; e.g. with radius 10, points at
        // distances 10 and 12 both fail and null is returned. The loop reads the stored points
        // directly, so before getPoints has sampled any it finds nothing.
        float mind = radius;

        for (Point pt : bounds)
        {
            float d = Point.distance(p, pt);

            if (d < mind)
            {
                mind = d;
                nearest = pt;
            }
        }

        return nearest;
    }

    public Point findNearestPoint(Point p)
    {
        Point nearest = null;
        // Returns null only when the entity has no points at all, since any finite distance beats
        // Float.MAX_VALUE.
        float min = Float.MAX_VALUE;

        for (Point pt : getPoints())
        {
            float d = Point.distance(pt, p);

            if (d < min)
            {
                min = d;
                nearest = pt;
            }
        }

        return nearest;
    }

    public boolean containsPoint(Point p)
    {
        boolean c = false;

        for (Shape s : shapes)
        {
            // A point counts as inside if any one shape contains it.
            if ((c = s.contains(p)))
                break;
        }

        return c;
    }

    /**
     * Tests if this entity encloses the shapes of the provided GraphicalEntity,
     * with their outline points moved by the provided offset.
     *
     * @param ge
     *            The entity whose shapes are tested.
     * @param offsetAtPointMoved
     *            The offset at which the provided entity is being moved
     * @return
     *            Returns true if this entity encloses the provided one. False otherwise.
     */
    public boolean isEnclosedBy(GraphicalEntity ge, Point offsetAtPointMoved)
    {
        // Tests whether this entity encloses the shapes of ge, shifted by the offset.
        return enclosesWithOffset(ge.getShapes(), offsetAtPointMoved);
    }

    /**
     * Tests if this entity encloses (or both occupies the same space as) the provided List of Stroke.
     *
     * @param strokes
     *            The List of Stroke in question.
     * @return
     *            Returns true if this wholly encloses the provided strokes.
     */
    public boolean encloses(List<Shape> strokes)
    {
        // A null offset tests the shapes where they currently are.
        return enclosesWithOffset(strokes, null);
    }

    public boolean enclosesWithOffset(List<Shape> shapes, Point offset)
    {
        boolean encloses = true;
        ArrayList<Point> t = new ArrayList<Point>();

        // Each shape contributes the four corners of its centre/width/height box; every corner
        // must fall inside some shape of this entity for the test to pass.
        for (Shape s : shapes)
            t.addAll(Geometry.createRectangleCorners(s.getCenter(), s.getWidth(), s.getHeight()));

        for (Point p : t)
        {
            if (offset != null)
                p.movePoint(offset.getX(), offset.getY());

            if (!containsPoint(p))
            {
                encloses = false;
                break;
            }
        }

        return encloses;
    }

    public void translate(float stepX, float stepY)
    {
        // Unlike translateWithConnectors, this entity's own connectors are not moved, although
        // contained elements are moved with theirs.
        for (Shape s : shapes)
            s.translate(stepX, stepY);

        for (Point p : bounds)
            p.movePoint(stepX, stepY);

        if (label != null)
            label.translate(stepX, stepY);

        if (note != null)
            note.translate(stepX, stepY);

        // Turned off so that moving contained entities triggers no label or note refresh. It is
        // restored after textLabel.refresh().
        notifying = false;

        for (NamedElement e : getSources(RelationType.CONTAINED_WITHIN))
            if (e instanceof GraphicalEntity)
                ((GraphicalEntity) e).translateWithConnectors(stepX, stepY);

        // The cached box is shifted in place so it stays valid without re-scanning the shapes.
        if (boundsCache != null)
            boundsCache.translate(stepX, stepY);

        textLabel.refresh();

        notifying = true;
        cachedPoint = null;
    }

    public void translateWithConnectors(float stepX, float stepY)
    {
        for (Shape s : shapes)
            s.translate(stepX, stepY);

        for (Point p : bounds)
            p.movePoint(stepX, stepY);

        // Only GraphicalRelationship relations carry a path to move; plain Relation links have no
        // geometry here.
        for (Relation relation : getRelations())
            if (relation instanceof GraphicalRelationship)
                ((GraphicalRelationship) relation).moveFrom(this, stepX, stepY);

        if (label != null)
            label.translate(stepX, stepY);

        if (note != null)
            note.translate(stepX, stepY);

        notifying = false;

        for (NamedElement e : getSources(RelationType.CONTAINED_WITHIN))
            if (e instanceof GraphicalEntity)
                ((GraphicalEntity) e).translateWithConnectors(stepX, stepY);

        if (boundsCache != null)
            boundsCache.translate(stepX, stepY);

        textLabel.refresh();

        notifying = true;
        cachedPoint = null;
    }

    public void scale(Point c, float xs, float ys)
    {
        Bounds b = getBounds();

        // A negative product means the scale would flip the box; xs becomes 0 divided by the
        // width, i.e. 0, collapsing that axis, e.g. width 50 and xs -2 give -100, so xs = 0.
        if (b.getWidth() * xs < 0)
            xs = (0) / b.getWidth();

        if (b.getHeight() * ys < 0)
            ys = (0) / b.getHeight();

        for (Shape s : shapes)
            s.scaleAbout(c, xs, ys);

        for (Point p : bounds)
            p.scalePoint(c, xs, ys);
        if (note != null)
            note.scaleStrokesAbout(c, xs, ys);

        // Connector endpoints attached to this entity are rescaled about the same centre so they
        // stay on its outline.
        for (Relation relation: getRelations())
            if (relation instanceof GraphicalRelationship)
                ((GraphicalRelationship) relation).moveEndpointAround(this, c, xs, ys);

        if (boundsCache != null)
            boundsCache.scaleAbout(c, xs, ys);

        textLabel.refresh();
    }

    /**
     * Same steps as scale but without moving connector endpoints.
     */
    public void scaleWithoutConnectors(Point c, float xs, float ys)
    {
        Bounds b = getBounds();

        if (b.getWidth() * xs < 0)
            xs = (0) / b.getWidth();

        if (b.getHeight() * ys < 0)
            ys = (0) / b.getHeight();

        for (Shape s : shapes)
            s.scaleAbout(c, xs, ys);

        for (Point p : bounds)
            p.scalePoint(c, xs, ys);

        if (note != null)
            note.scaleStrokesAbout(c, xs, ys);

        if (boundsCache != null)
            boundsCache.scaleAbout(c, xs, ys);

        textLabel.refresh();
    }

    public LineStyle getLineStyle()
    {
        return strokeType;
    }

    @Override
    public void setStrokeColor(Color color)
    {
        strokeColor = color;

        for (Shape s : shapes)
            s.setStroke(color);
    }

    @Override
    public Color getStrokeColor()
    {
        return strokeColor;
    }

    /**
     * Padding applies only on the first build; later calls return the cached box whatever padding
     * they pass, and the constructor already builds it with 0.
     */
    public Bounds computeBoundsCache(int padding)
    {
        if (boundsCache == null)
        {
            // With no shapes a fresh zero box is returned and nothing is cached.
            if (shapes.isEmpty())
                return new Bounds(0,0,0,0);

            ArrayList<Point> points = new ArrayList<>();

            for (Shape s : shapes)
            {
                // Each shape adds its top-left and bottom-right corners, computed as centre minus
                // and plus half its width and height.
                float y = s.getCenter().y - s.getHeight()/2;
                float x = s.getCenter().x - s.getWidth()/2;
                Point lt = new Point(x, y);
                points.add(lt);

                y = s.getCenter().y + s.getHeight()/2;
                x = s.getCenter().x + s.getWidth()/2;
                Point rb = new Point(x, y);
                points.add(rb);
            }

            boundsCache = new Bounds(points, padding);
        }

        return boundsCache;
    }

    public Bounds getBounds()
    {
        return computeBoundsCache(0);
    }

    public Point getCenter()
    {
        ArrayList<Point> l = new ArrayList<Point>();

        for (Shape s : shapes)
            l.add(s.getCenter());

        // The centroid of shape centres, not of the outline points.
        return com.torrolio.core.graphics.Shape.pointsCentroid(l);
    }

    void refreshLabelAndNote() {
        if (notifying) {
            if (label != null)
                label.relayout();

            if (note != null)
                note.refresh();
        }
    }

    /**
     * Compares every pair of perimeter points, so the cost is the product of the two point counts;
     * getPoints may sample outlines on the way.
     */
    public static Map<GraphicalEntity, Point> closestPoints(GraphicalEntity e1, GraphicalEntity e2)
    {
        Point p1 = null, p2 = null;
        Map<GraphicalEntity, Point> result = new HashMap<GraphicalEntity, Point>();
        float mind = Float.MAX_VALUE;

        for (Point pt1 : e1.getPoints())
        {
            for (Point pt2 : e2.getPoints())
            {
                float d = Point.distance(pt1, pt2);

                // The strict comparison keeps the first pair found among equally close ones.
                if (mind > d)
                {
                    mind = d;
                    p1 = pt1;
                    p2 = pt2;
                }
            }
        }

        // If e1 and e2 are the same entity the second put overwrites the first, leaving one entry.
        result.put(e1, p1);
        result.put(e2, p2);

        return result;
    }
}
