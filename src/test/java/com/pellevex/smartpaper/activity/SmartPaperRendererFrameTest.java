package com.pellevex.smartpaper.activity;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Ellipse;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.layout.flow.Stroke;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartPaperRendererFrameTest {

    private static Stroke stroke(LineStyle style) {
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < 10; i++) points.add(new Point(100 + i * 5, 100 + (i % 3) * 4));
        Stroke stroke = new Stroke(points);
        stroke.setLineStyle(style);
        return stroke;
    }

    @Test
    public void frameDrawsStrokesShapeAndLabel() {
        Context context = RuntimeEnvironment.getApplication();
        DrawingCanvas board = new DrawingCanvas("doc", context.getCacheDir());
        // BS draws through the stencil mesh, WS through the water brush loaded by its fixed id.
        Stroke ink = stroke(LineStyle.BS), water = stroke(LineStyle.WS);
        board.getStorage().attachStroke(ink);
        board.getStorage().attachStroke(water);
        List<Shape> shapes = new ArrayList<>();
        shapes.add(new Ellipse(new Point(200, 200), 80, 40));
        GraphicalEntity entity = new GraphicalEntity("1", shapes);
        entity.getLabel().setText("label");
        board.addEntity(entity);

        // GLSurfaceView gets no surface here, so the test makes its three calls.
        SmartPaperRenderer renderer = new SmartPaperRenderer(context, board);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        renderer.onDrawFrame(null);

        assertNotNull(ink.getRepainter());
        assertNotNull(water.getRepainter());
        assertNotNull(shapes.get(0).getRepainter());
        assertNotNull(entity.getLabel().getRenderer());
    }
}
