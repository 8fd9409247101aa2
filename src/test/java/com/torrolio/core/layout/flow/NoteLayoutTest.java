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

    /** Two words of eight letters each on the row at y, too wide for both rows to share a line. */
    private static List<Stroke> row(float y) {
        List<Stroke> strokes = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            strokes.add(letter(40 + 12 * i, y));
            strokes.add(letter(200 + 12 * i, y));
        }
        return strokes;
    }

    private static Block writtenBlock(Page page) {
        List<Stroke> strokes = row(60);
        strokes.addAll(row(160));
        Block block = new Block(page, strokes);
        block.detectLines();
        block.updateBounds();
        return block;
    }

    @Test
    public void handwritingGroupsIntoLinesOfWords() {
        Block block = writtenBlock(new Page(box()));

        List<Line> lines = block.getLineGroups();
        assertEquals(2, lines.size());
        for (Line line : lines) {
            assertEquals(2, line.getWords().size());
            for (Word word : line.getWords())
                assertEquals(8, word.getStrokes().size());
        }
        assertTrue(lines.get(0).getWords().get(0).getMaxY() < lines.get(1).getWords().get(0).getMinY());
    }

    @Test
    public void rangeEraseRemovesTheWordItCrosses() {
        Block block = writtenBlock(new Page(box()));
        Line first = block.getLineGroups().get(0);
        Word kept = first.getWords().get(1);
        Word crossed = first.getWords().get(0);
        float y = crossed.getMidY();

        assertTrue(block.crossesLine(new Point(crossed.getMinX() - 2, y), new Point(crossed.getMaxX() + 2, y)));

        assertEquals(Arrays.asList(kept), first.getWords());
        assertEquals(2, block.getLineGroups().get(1).getWords().size());
    }

    @Test
    public void noteStrokeMovesAndScalesWithItsEntity() {
        GraphicalEntity entity = box();
        Layer layer = new Layer("layer", null);
        Stroke stroke = layer.addStrokeTo(letter(100, 100), entity);

        entity.translate(50, 20);
        assertEquals(150f, stroke.getPoints().get(0).getX(), 0.01f);
        assertEquals(120f, stroke.getPoints().get(0).getY(), 0.01f);

        entity.scale(new Point(50, 20), 2, 3);
        assertEquals(250f, stroke.getPoints().get(0).getX(), 0.01f);
        assertEquals(320f, stroke.getPoints().get(0).getY(), 0.01f);
        assertEquals(entity.getId(), stroke.getTag());
    }
}
