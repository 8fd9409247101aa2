package com.torrolio.core.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrolio.core.graphics.shape.Polygon;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.extra.ArrowLine;
import com.torrolio.core.graphics.shape.extra.ArrowType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * Checks geometry on graphical entities and the links between them: hit testing of a connector,
 * scaling a polygon and an entity about a point, moving an entity along with attached connector
 * ends and contained entities, a contained shape refusing to leave its container, and copying an
 * arrow line. The helpers build rectangle entities from a centre and a size, and connectors whose
 * path is a polyline through the given points, attached to their entities. The detach check shows
 * that a connector end follows its entity only while the connector is attached.
 */
public class ShapeModelTest {

    private static GraphicalEntity box(String id, float cx, float cy, float w, float h) {
        return new GraphicalEntity(id, new ArrayList<Shape>(Arrays.asList(new Rectangle(new Point(cx, cy), w, h))));
    }

    /**
     * attach() registers the relationship on its entities; the move test checks that it then
     * appears in the container's relations.
     */
    private static GraphicalRelationship connect(GraphicalEntity a, GraphicalEntity b, Point... pts) {
        GraphicalRelationship r = new GraphicalRelationship("r", a, b, RelationType.NEIGHBOR,
                new ArrowLine(new Polyline(new ArrayList<>(Arrays.asList(pts)))));
        r.attach();
        return r;
    }

    private static void assertPoint(float x, float y, Point p) {
        assertEquals(x, p.getX(), 1e-3);
        assertEquals(y, p.getY(), 1e-3);
    }

    @Test
    public void aConnectorIsHitNearItsPathNotFarFromIt() {
        // The path runs along y = 40 from x 60 to 190, so a point 5 off it counts as a hit and one
        // 50 off does not.
        GraphicalRelationship r = connect(box("e", 50, 40, 20, 10), box("f", 200, 40, 20, 10), new Point(60, 40), new Point(190, 40));
        assertTrue(r.containsPoint(new Point(120, 45)));
        assertFalse(r.containsPoint(new Point(120, 90)));
    }

    @Test
    public void scalingAboutAPointKeepsThatPointAndMovesConnectorEnds() {
        Polygon square = new Polygon(Arrays.asList(new Point(10, 10), new Point(20, 10), new Point(20, 20), new Point(10, 20)));
        // Scaling by 2 in x and 3 in y about corner (10, 10) sends the far corner (20, 20) to (10
        // + 2·10, 10 + 3·10) = (30, 40), so the size becomes 20×30 and the centre (20, 25).
        square.scaleAbout(new Point(10, 10), 2, 3);
        assertPoint(10, 10, square.getPoints().get(0));
        assertPoint(30, 40, square.getPoints().get(2));
        assertEquals(20, square.getWidth(), 1e-3);
        assertEquals(30, square.getHeight(), 1e-3);
        assertPoint(20, 25, square.getCenter());

        GraphicalEntity e = box("e", 50, 50, 20, 20);
        GraphicalRelationship r = connect(e, box("f", 200, 50, 20, 20), new Point(60, 50), new Point(190, 50));
        // The entity's centre (50, 50), scaled by 2 about (40, 40), moves to (60, 60); the
        // connector end on it at (60, 50) goes to (40 + 2·20, 40 + 2·10) = (80, 60), and the end
        // on the other entity stays at (190, 50).
        e.scale(new Point(40, 40), 2, 2);
        assertPoint(60, 60, e.getPosition());
        assertPoint(80, 60, r.getPath().getPoints().get(0));
        assertPoint(190, 50, r.getPath().getPoints().get(1));
    }

    @Test
    public void movingAnEntityCarriesItsConnectorEndAndContainedEntities() {
        GraphicalEntity container = box("c", 100, 100, 100, 100);
        GraphicalEntity child = box("k", 100, 100, 20, 20);
        GraphicalEntity other = box("o", 300, 100, 20, 20);
        Relation within = new Relation("w", container, child, RelationType.CONTAINED_WITHIN);
        within.attach();
        GraphicalRelationship r = connect(container, other, new Point(150, 100), new Point(290, 100));
        assertTrue(container.getRelations().containsAll(Arrays.asList(within, r)));

        // Moving the container by (10, 5) must carry the child it contains and the connector's
        // attached end by the same amount, leaving the other entity and the far end in place.
        container.translateWithConnectors(10, 5);

        assertPoint(110, 105, container.getPosition());
        assertPoint(110, 105, child.getPosition());
        assertPoint(160, 105, r.getPath().getPoints().get(0));
        assertPoint(290, 100, r.getPath().getPoints().get(1));
        assertPoint(300, 100, other.getPosition());

        // Once detached, the connector no longer follows.
        r.detach();
        container.translateWithConnectors(10, 0);
        assertPoint(160, 105, r.getPath().getPoints().get(0));
    }

    @Test
    public void containedShapeMovesOnlyWhileItsContainerStillEnclosesIt() {
        GraphicalEntity container = box("c", 100, 100, 100, 100);
        List<Shape> shapes = new ArrayList<Shape>(Arrays.asList(new Rectangle(new Point(100, 100), 20, 20)));
        ContainedShape inner = new ContainedShape("i", shapes);
        new Relation("w", container, inner, RelationType.CONTAINED_WITHIN).attach();

        // After this move the inner box's right edge is at 110 + 10 = 120, well inside the
        // container's right edge at 100 + 50 = 150.
        inner.translateWithConnectors(10, 0);
        assertPoint(110, 100, inner.getPosition());

        // Moving 28 further leaves its right edge at 148, inside the container's 150, but not
        // with the margin added.
        inner.translateWithConnectors(28, 0);
        // The refused move leaves the shape where it was; it is not clamped to the edge.
        assertPoint(110, 100, inner.getPosition());
    }

    @Test
    public void aCopiedArrowLineBuildsItsHeadsInItsOwnStyle() {
        ArrowLine line = new ArrowLine(new Polyline(new ArrayList<>(Arrays.asList(new Point(0, 0), new Point(100, 0)))));
        line.setStroke(Color.parse("#FF0000FF"));
        line.setStrokeWidth(6);
        line.setEndType(ArrowType.STRIANGLE);

        // The child at index 2 of the original and of the copy must match in stroke width, width
        // and fill, so the copy has to build it from the copied line's own style.
        Shape head = line.getChildren().get(2);
        Shape copied = ((ArrowLine) line.copy()).getChildren().get(2);
        assertEquals(head.getStrokeWidth(), copied.getStrokeWidth(), 1e-3);
        assertEquals(head.getWidth(), copied.getWidth(), 1e-3);
        assertEquals(head.getFill(), copied.getFill());
    }
}
