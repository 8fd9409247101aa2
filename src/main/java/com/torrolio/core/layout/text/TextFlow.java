/*
 * Flows a string into the free boxes a Frame finds, trying one line, then two, and so on, until
 * the whole text is placed or the lines no longer fit the viewport. Each attempt wraps the boxes,
 * in order, into TextItems that take successive remainders of the text. The final items keep only
 * boxes that received text.
 */
package com.torrolio.core.layout.text;

import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.layout.Box;
import com.torrolio.core.layout.Frame;
import com.torrolio.core.layout.LayoutConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TextFlow extends Frame {

    private String text = null;
    private TextMetrics measurer = null;

    public TextFlow(GraphicalEntity viewport) {
        super(viewport);
    }

    public void layoutText(String s, TextMetrics f) {

        // Null input clears the items but keeps the earlier text and measurer for relayout.
        if (s == null || f == null) {
            super.reset();
            return;
        }

        this.text = s;
        this.measurer = f;

        super.loadObstacles();

        // Example: a font height of 20 gives 30 between lines.
        float lineSpacing = (float) ((float) f.getHeight() * LayoutConstants.lineSpacing);

        // We start with one line. If it fails to fit into the region using this line count,
        // continually add lines until the whole string is laid out with words in their positions.

        int maxLineCount = 1;
        boolean success = false;

        while (true) {

            List<Box> lineItems = super.layoutLines(maxLineCount, lineSpacing);

            // Null once the lines no longer fit; items then still hold the previous attempt.
            if (lineItems == null) {
                break;
            }

            String currentText = this.text;

            for (int i = 0; i < lineItems.size(); i++) {

                Box item = lineItems.get(i);
                TextItem ti = new TextItem (item);
                // lineItems is the frame's own list, so this replaces the box in place.
                lineItems.set(i, ti);
                currentText = ti.wrapText(currentText, this.measurer);

                if (currentText == null) {
                    success = true;
                    break;
                }
            }

            if (success == false) {
                maxLineCount++;
            }
            else break;
        }

        // Drops gap boxes and TextItems that received no text.
        super.pruneItems();
    }

    public List<TextItem> getTextItems() {

        List<TextItem> toReturn = new CopyOnWriteArrayList<TextItem>();

        for (Box b : items) {
            toReturn.add((TextItem) b);
        }
        return toReturn;
    }

    public void relayout() {
        this.layoutText (text, measurer);
    }
}
