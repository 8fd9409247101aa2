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
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Rectangle;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class StrokeRecognizerTest {

    /** Walks the outline of a 200 x 100 box from its top-left corner, one point every 5 units. */
    private static Polyline drawnBox() {
        Polyline stroke = new Polyline();
        float[][] corners = {{100, 100}, {300, 100}, {300, 200}, {100, 200}, {100, 102}};
        for (int c = 0; c < corners.length - 1; c++) {
            float[] a = corners[c], b = corners[c + 1];
            int steps = (int) (Math.hypot(b[0] - a[0], b[1] - a[1]) / 5);
            for (int i = 0; i < steps; i++)
                stroke.addPoint(new Point(a[0] + (b[0] - a[0]) * i / steps, a[1] + (b[1] - a[1]) * i / steps));
        }
        stroke.addPoint(new Point(100, 102));
        return stroke;
    }

    /** One pass round an ellipse 200 x 100 centred on (200, 150), starting at the top. */
    private static Polyline drawnEllipse() {
        Polyline stroke = new Polyline();
        for (int i = 0; i <= 120; i++) {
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
        ellipse.translate(400, 0);
        GraphicalEntity round = board.createEntity(Arrays.asList(new StrokeRecognizer(ellipse, 1).recognize().shape));

        handler.onPointerDown(new Point(200, 150));
        for (int x = 210; x < 600; x += 10)
            handler.onPointerDrag(new Point(x, 150));
        handler.onPointerUp(new Point(600, 150));

        assertEquals(1, board.getConnectors().size());
        GraphicalRelationship connector = board.getConnectors().get(0);
        assertSame(box, connector.getStart());
        assertSame(round, connector.getEnd());
    }
}
