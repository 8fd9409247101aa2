/*
 * Sets the canvas's current style fields, draws a stroke through the writing mode and creates a
 * rectangle entity through the action manager, then checks that both took those fields. It then
 * saves the canvas with DocumentSerializer into the temporary folder and loads the file into a
 * fresh canvas. Last, it checks that the style fields, the stroke and the entity outline came back
 * with the same values. The canvas, action manager and writing mode are rebuilt before each test,
 * so no state carries over between tests.
 */
package com.pellevex.smartpaper.tool;

import static org.junit.Assert.assertEquals;

import com.pellevex.smartpaper.action.EntityCreationActionCallback;
import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.pellevex.smartpaper.storage.DocumentSerializer;
import com.torrolio.a.texture.FileImageLibrary;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.NetworkActionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/** The style picked on the canvas reaches what is drawn next and survives save and load. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CanvasStyleTest
{
    /**
     * Serves as the canvas's storage root and as the folder for the saved file; JUnit deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DrawingCanvas canvas;
    private NetworkActionManager actions;
    private WritingMode writing;

    @Before
    public void setUp() throws Exception
    {
        canvas = new DrawingCanvas("user", tmp.getRoot());
        actions = new NetworkActionManager();
        // The writing mode and its HandleController share this canvas and action manager, so a
        // stroke drawn through the mode is expected in this canvas's storage.
        writing = new WritingMode(canvas, actions, new HandleController(canvas, actions, null));
    }

    /** Down, moves and up through a mode, the way TouchInputController feeds it. */
    private void draw(HandleListener mode, float... xy)
    {
        // xy holds flat x, y pairs: the first pair is the press and each later pair is a move, so
        // five pairs give one press and four moves.
        PointerTracker pointer = new PointerTracker(new Point(xy[0], xy[1]));
        mode.onPress(pointer);
        for (int i = 2; i < xy.length; i += 2)
        {
            pointer.update(new Point(xy[i], xy[i + 1]));
            mode.onMove(pointer);
        }
        // The pointer is set to the last pair again before release, so the release happens at the
        // final position; with a single pair this is the press point.
        pointer.update(new Point(xy[xy.length - 2], xy[xy.length - 1]));
        mode.onRelease(pointer);
    }

    @Test
    public void pickedStyleReachesNextStrokeAndEntityAndSurvivesSaveAndLoad() throws Exception
    {
        // Every colour check below compares hex strings, so it tests the colour's value and not
        // which Color object is held.
        Color red = Color.parse("#FF0000FF");
        Color green = Color.parse("#00FF0080");
        Color blue = Color.parse("#0000FFFF");
        canvas.strokeColor = red;
        canvas.fillColor = green;
        canvas.textColor = blue;
        canvas.strokeWidth = 6;
        canvas.textSize = 30;
        canvas.penType = LineStyle.CP;

        // Five points drawn through the writing mode must produce exactly one stroke, carrying the
        // stroke colour, width and pen type set on the canvas just before.
        draw(writing, 100, 100, 110, 104, 120, 108, 130, 112, 140, 116);
        assertEquals(1, canvas.getStorage().getStrokes().size());
        Stroke stroke = canvas.getStorage().getStrokes().get(0);
        assertEquals(red.toHex(), stroke.getStroke().toHex());
        assertEquals(6f, stroke.getStrokeWidth(), 0f);
        assertEquals(LineStyle.CP, stroke.getLineStyle());

        // The entity is pushed onto the action stack and then performed, and getEntity is read
        // only after performAction has run.
        EntityCreationActionCallback create = new EntityCreationActionCallback();
        create.setDrawingData(canvas);
        create.setShapeList(Arrays.asList(new Shape[]{new Rectangle(new Point(300, 300), 100, 60)}));
        actions.addActionToStack(create);
        actions.performAction(create);
        GraphicalEntity entity = create.getEntity();
        Shape outline = entity.getShapes().get(0);
        // The outline must take its stroke, fill and width from the canvas and the label its text
        // colour and size, so this one creation checks five style fields.
        assertEquals(red.toHex(), outline.getStroke().toHex());
        assertEquals(green.toHex(), outline.getFill().toHex());
        assertEquals(6f, outline.getStrokeWidth(), 0f);
        assertEquals(blue.toHex(), entity.getLabel().getColor().toHex());
        assertEquals(30, entity.getLabel().getFont().size);

        // Save and load share one image library rooted at the temporary folder.
        File file = new File(tmp.getRoot(), "drawing.dew");
        FileImageLibrary images = new FileImageLibrary(tmp.getRoot());
        DocumentSerializer.saveDocument(file, canvas, images);
        // A fresh canvas, so every value checked below must have come through the file.
        DrawingCanvas loaded = new DrawingCanvas("user", tmp.getRoot());
        DocumentSerializer.loadDocument(file, loaded, images);

        // Both the canvas-wide style fields and the styles already stored on the stroke and on the
        // outline are checked after loading.
        assertEquals(red.toHex(), loaded.strokeColor.toHex());
        assertEquals(green.toHex(), loaded.fillColor.toHex());
        assertEquals(blue.toHex(), loaded.textColor.toHex());
        assertEquals(6f, loaded.strokeWidth, 0f);
        assertEquals(30, loaded.textSize);
        assertEquals(LineStyle.CP, loaded.penType);
        Stroke loadedStroke = loaded.getStorage().getStrokes().get(0);
        assertEquals(red.toHex(), loadedStroke.getStroke().toHex());
        assertEquals(LineStyle.CP, loadedStroke.getLineStyle());
        Shape loadedOutline = loaded.getEntities().get(0).getShapes().get(0);
        assertEquals(red.toHex(), loadedOutline.getStroke().toHex());
        assertEquals(green.toHex(), loadedOutline.getFill().toHex());
    }
}
