/*
 * Checks StrokeRecognizer.recognize on strokes built from straight or curved pieces sampled every
 * few units. A drawn box and ellipse must become a Rectangle and an Ellipse. Closed strokes with
 * three or four corners must become polygons with the listed corners. Open strokes must become a
 * line, an arrow, a double elbow or a stair, or, for a zigzag, the Color kind. One test also
 * drives a StrokeHandler with pointer events and expects a drag from one recognised shape to
 * another to become a single connector joining them.
 */
package com.torrolio.core.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pellevex.smartpaper.StrokeHandler;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Ellipse;
import com.torrolio.core.graphics.shape.Polygon;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Rectangle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StrokeRecognizerTest {

    /** Walks the outline of a 200 x 100 box from its top-left corner, one point every 5 units. */
    private static Polyline drawnBox() {
        Polyline stroke = new Polyline();
        // The last corner stops 2 short of the start, so the stroke is almost, but not quite,
        // closed.
        float[][] corners = {{100, 100}, {300, 100}, {300, 200}, {100, 200}, {100, 102}};
        for (int c = 0; c < corners.length - 1; c++) {
            float[] a = corners[c], b = corners[c + 1];
            // This sets the number of points per edge: 40 for the 200-long edges and 20 for the
            // 100-long ones. Each edge adds its start point but not its end, which the next edge
            // starts with.
            int steps = (int) (Math.hypot(b[0] - a[0], b[1] - a[1]) / 5);
            for (int i = 0; i < steps; i++)
                stroke.addPoint(new Point(a[0] + (b[0] - a[0]) * i / steps, a[1] + (b[1] - a[1]) * i / steps));
        }
        // Adds the end corner, which the loop above leaves out.
        stroke.addPoint(new Point(100, 102));
        return stroke;
    }

    /** One pass round an ellipse 200 x 100 centred on (200, 150), starting at the top. */
    private static Polyline drawnEllipse() {
        Polyline stroke = new Polyline();
        for (int i = 0; i <= 120; i++) {
            // Starting at -pi/2 puts the first point at (200, 100), the top. Because i runs to 120
            // inclusive, the last point lands back on the first.
            double a = 2 * Math.PI * i / 120 - Math.PI / 2;
            stroke.addPoint(new Point((float) (200 + 100 * Math.cos(a)), (float) (150 + 50 * Math.sin(a))));
        }
        return stroke;
    }

    @Test
    public void drawnBoxBecomesARectangle() {
        Template t = new StrokeRecognizer(drawnBox(), 1).recognize();
        assertEquals(Template.Kind.Shape, t.kind);
        assertTrue(t.shape instanceof Rectangle);
        // The width and height may each be off by up to 10 from the drawn 200 x 100.
        assertEquals(200f, t.shape.getWidth(), 10f);
        assertEquals(100f, t.shape.getHeight(), 10f);
    }

    @Test
    public void drawnEllipseBecomesAnEllipse() {
        Template t = new StrokeRecognizer(drawnEllipse(), 1).recognize();
        assertEquals(Template.Kind.Shape, t.kind);
        assertTrue(t.shape instanceof Ellipse);
        assertEquals(200f, t.shape.getCenter().getX(), 5f);
    }

    @Test
    public void strokeFromOneShapeToAnotherBecomesAConnector() {
        StrokeHandler handler = new StrokeHandler("test", new File("no-templates"));
        DrawingBoard board = handler.getDrawing();
        GraphicalEntity box = board.createEntity(Arrays.asList(new StrokeRecognizer(drawnBox(), 1).recognize().shape));
        Polyline ellipse = drawnEllipse();
        // Moves the ellipse's centre to (600, 150), so it spans x 500 to 700 and stays clear of
        // the box at x 100 to 300.
        ellipse.translate(400, 0);
        GraphicalEntity round = board.createEntity(Arrays.asList(new StrokeRecognizer(ellipse, 1).recognize().shape));

        // The drag runs along y = 150 from the box's centre to the ellipse's centre, with a point
        // every 10.
        handler.onPointerDown(new Point(200, 150));
        for (int x = 210; x < 600; x += 10)
            handler.onPointerDrag(new Point(x, 150));
        handler.onPointerUp(new Point(600, 150));

        assertEquals(1, board.getConnectors().size());
        GraphicalRelationship connector = board.getConnectors().get(0);
        assertSame(box, connector.getStart());
        // assertSame checks that the connector holds the very entities created above, with start
        // and end in drawing order.
        assertSame(round, connector.getEnd());
    }

    /** A stroke through the given corners, a point every 5 units. */
    private static Polyline drawn(float... xy) {
        Polyline stroke = new Polyline();
        for (int c = 0; c + 3 < xy.length; c += 2) {
            // Taking at least one step means a corner closer than 5 to the next still adds its own
            // point.
            int steps = Math.max(1, (int) (Math.hypot(xy[c + 2] - xy[c], xy[c + 3] - xy[c + 1]) / 5));
            for (int i = 0; i < steps; i++)
                stroke.addPoint(new Point(xy[c] + (xy[c + 2] - xy[c]) * i / steps, xy[c + 1] + (xy[c + 3] - xy[c + 1]) * i / steps));
        }
        // Adds the final corner, which the loop leaves out.
        stroke.addPoint(new Point(xy[xy.length - 2], xy[xy.length - 1]));
        return stroke;
    }

    /** The corners of the polygon a closed stroke is recognised as, rounded. */
    private static List<String> polygon(Polyline stroke) {
        Template t = new StrokeRecognizer(stroke, 1).recognize();
        assertEquals(Template.Kind.Shape, t.kind);
        List<String> corners = new ArrayList<>();
        for (Point p : ((Polygon) t.shape).getPoints()) corners.add(Math.round(p.x) + "," + Math.round(p.y));
        return corners;
    }

    @Test
    public void closedStrokesWithThreeOrFourCornersBecomeTrianglesDiamondsAndParallelograms() {
        // The expected corners follow the recogniser's order, not the drawing order. This triangle
        // was drawn from its apex at (200, 100) but comes back as bottom-left, bottom-right, apex.
        assertEquals(Arrays.asList("100,250", "300,250", "200,100"), polygon(drawn(200, 100, 300, 250, 100, 250, 198, 102)));
        assertEquals(Arrays.asList("100,100", "300,100", "200,250"), polygon(drawn(100, 100, 300, 100, 200, 250, 102, 102)));
        // The diamond comes back as left, top, right, bottom.
        assertEquals(Arrays.asList("100,200", "200,100", "300,200", "200,300"),
                polygon(drawn(200, 100, 300, 200, 200, 300, 100, 200, 198, 102)));
        // The drawn sides slant by 50 across a box of x 100 to 350 and y 100 to 200. The expected
        // corners keep that box but slant by only 25.
        assertEquals(Arrays.asList("125,100", "350,100", "325,200", "100,200"),
                polygon(drawn(150, 100, 350, 100, 300, 200, 100, 200, 148, 102)));
    }

    @Test
    public void openStrokesBecomeLinesArrowsElbowsAndStairsAndAScribbleNoConnector() {
        // A rise of 20 over a run of 200 is still taken as a horizontal line.
        Template line = new StrokeRecognizer(drawn(100, 100, 300, 120), 1).recognize();
        assertEquals(Template.Kind.Line, line.kind);
        assertEquals(Template.Role.Horizonal, line.role);
        // One right-angle bend gives an Arrow whose polyline keeps just the three corners.
        Template bend = new StrokeRecognizer(drawn(100, 100, 100, 300, 300, 300), 1).recognize();
        assertEquals(Template.Kind.Arrow, bend.kind);
        assertEquals(3, ((Polyline) bend.shape).getPoints().size());
        Template elbow = new StrokeRecognizer(drawn(100, 100, 200, 100, 200, 200, 300, 200), 1).recognize();
        assertEquals(Template.Kind.DoubleElbow, elbow.kind);
        assertEquals(4, ((Polyline) elbow.shape).getPoints().size());
        // Five right-angle bends in steps of 50 give a Stair with one point per corner.
        Template stair = new StrokeRecognizer(drawn(100, 100, 150, 100, 150, 150, 200, 150, 200, 200, 250, 200), 1).recognize();
        assertEquals(Template.Kind.Stair, stair.kind);
        assertEquals(6, ((Polyline) stair.shape).getPoints().size());
        // This zigzag has as many corners as the stair, but its sides are slanted, and it gives
        // the Color kind instead.
        Template scribble = new StrokeRecognizer(drawn(100, 100, 130, 200, 160, 100, 190, 200, 220, 100, 250, 200), 1).recognize();
        assertEquals(Template.Kind.Color, scribble.kind);
    }
}
