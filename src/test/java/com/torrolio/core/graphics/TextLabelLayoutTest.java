/*
 * Checks how a TextLabel breaks its text into lines and places them. It uses a measurer in which
 * every character is 10 wide and every line is 20 high, so each width can be worked out by hand.
 * The first test lays the text out with auto-resize on, then reads both the line positions and the
 * size passed to the resize listener. The second lays the text out without resizing and checks
 * that an over-long word is kept whole.
 */
package com.torrolio.core.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.layout.text.MeasuredText;
import com.torrolio.core.layout.text.MeasurerFactory;
import com.torrolio.core.layout.text.TextMeasurer;
import java.util.List;
import org.junit.Test;

public class TextLabelLayoutTest {

    // Every character is 10 wide and a line is 20 high.
    private static final MeasurerFactory FIXED = spec -> new TextMeasurer() {
        @Override
        public float getLineHeight() {
            return 20;
        }

        @Override
        public float measureText(String text) {
            return 10 * text.length();
        }
    };

    @Test
    public void wrapsTextToTheOwnerWidthAndReportsItsSizeWhenAutoResizing() {
        TextLabel label = new TextLabel();
        // A 100 wide rectangle leaves 90 for the text after 5 padding per side.
        label.setOwner(new Rectangle(new Point(100, 100), 100, 60));
        label.setText("aaa bbb ccc ddd");
        // The lambda cannot assign to a local float, so it writes the width and height it is given
        // into this array instead.
        final float[] reported = new float[2];
        label.setResizeListener((w, h) -> {
            reported[0] = w;
            reported[1] = h;
        });
        label.setAutoResize(true);

        label.layoutAndResize(FIXED);

        List<MeasuredText> lines = label.getLines();
        // "aaa bbb" is 70 wide. Adding " ccc" would make it 110, which is over the 90 available,
        // so the text breaks after the second word, and the rest fits on a second line.
        assertEquals(2, lines.size());
        assertEquals("aaa bbb", lines.get(0).text);
        assertEquals("ccc ddd", lines.get(1).text);
        for (MeasuredText line : lines) {
            assertTrue(line.text.length() * 10 <= 90);
        }
        // The block is centred on the owner: 70 wide and 40 high around (100, 100).
        assertEquals(65f, lines.get(0).x, 0.001f);
        // Each line is placed by its top-left corner. The first line's x is 100 - 70/2 = 65 and
        // its top is 100 - 40/2 = 80. The second line sits one line height (20) lower, at 100.
        assertEquals(80f, lines.get(0).y, 0.001f);
        assertEquals(100f, lines.get(1).y, 0.001f);
        // Size reported: text width plus padding, and the two lines' height.
        assertEquals(80f, reported[0], 0.001f);
        assertEquals(40f, reported[1], 0.001f);
    }

    @Test
    public void aWordWiderThanTheLabelTakesItsOwnLineAndTheRestWrapsAfterIt() {
        TextLabel label = new TextLabel();
        label.setOwner(new Rectangle(new Point(100, 100), 100, 60));
        label.setText("abcdefghijkl b c");

        // Calling layoutText alone, with no auto-resize and no listener, is enough to fill
        // getLines.
        label.layoutText(FIXED);

        List<MeasuredText> lines = label.getLines();
        assertEquals(2, lines.size());
        // The 12-letter word is 120 wide, which is over the 90 available, yet it stays whole on
        // the first line. "b c" is 30 wide and fits on the next line.
        assertEquals("abcdefghijkl", lines.get(0).text);
        assertEquals("b c", lines.get(1).text);
    }
}
