/*
 * Checks that a handwritten stroke attached to an entity through Layer.addStrokeTo follows the
 * entity's translate and scale and carries the entity's id as its tag. It also checks that
 * Line.insertWords moves a word to the given point when the line holds no words yet. The helpers
 * build a 400 x 300 box and a zigzag letter stroke.
 */
package com.torrolio.core.layout.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NoteLayoutTest {

    /** A box entity 400 x 300 with its top-left corner at the origin. */
    private static GraphicalEntity box() {
        List<Shape> shapes = new ArrayList<>();
        // Rectangle takes its centre: (200, 150) with a size of 400 x 300 puts the corners at (0,
        // 0) and (400, 300).
        shapes.add(new Rectangle(new Point(200, 150), 400, 300));
        return new GraphicalEntity("box", shapes);
    }

    /** A handwritten letter: a zigzag 10 wide and 20 high with its top-left corner at (x, y). */
    private static Stroke letter(float x, float y) {
        Stroke s = new Stroke(Arrays.asList(new Point(x, y), new Point(x + 10, y + 5),
                new Point(x, y + 10), new Point(x + 10, y + 15), new Point(x, y + 20)));
        s.timestamp -= 10000;
        return s;
    }

    @Test
    public void noteStrokeMovesAndScalesWithItsEntity() {
        GraphicalEntity entity = box();
        Layer layer = new Layer("layer", null);
        // The checks below use the stroke returned by addStrokeTo, not the one passed in.
        Stroke stroke = layer.addStrokeTo(letter(100, 100), entity);

        entity.translate(50, 20);
        // Translating by (50, 20) moves the first point from (100, 100) to (150, 120).
        assertEquals(150f, stroke.getPoints().get(0).getX(), 0.01f);
        assertEquals(120f, stroke.getPoints().get(0).getY(), 0.01f);

        entity.scale(new Point(50, 20), 2, 3);
        // Scaling about (50, 20) by 2 and 3 gives x = 50 + (150 - 50) * 2 = 250 and y = 20 + (120
        // - 20) * 3 = 320.
        assertEquals(250f, stroke.getPoints().get(0).getX(), 0.01f);
        assertEquals(320f, stroke.getPoints().get(0).getY(), 0.01f);
        assertEquals(entity.getId(), stroke.getTag());
    }

    @Test
    public void aWordInsertedOnALineWithNoWordsLandsAtThePoint() {
        Line line = new Line(new ArrayList<Stroke>());
        line.setZone(new Zone(100, 120, 1));
        Stroke word = letter(300, 200);

        assertTrue(line.insertWords(new Point(140, 115), Arrays.asList(word)));
        // The word was built at x 300 and is shifted so that its left edge lands on the point's x
        // of 140.
        assertEquals(140f, word.getMinX(), 0.01f);
        assertEquals(1, line.getWords().size());
    }
}
