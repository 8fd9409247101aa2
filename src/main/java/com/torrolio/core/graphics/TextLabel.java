/*
 * Lays out a text label for a shape or a path. layoutText measures the text with a font from a
 * MeasurerFactory, wraps it into lines in a TextLayout, and centers the block on the owner's
 * center, or on the midpoint of a Polyline owner. Path labels also get a white bounds rectangle,
 * while other owners keep whatever bounds they had before. layoutAndResize also reports the size
 * to a SizeListener for auto-resizing owners, and refresh only forwards to the renderer. setOwner
 * must come before a layout of non-empty text, because the owner supplies the position and width.
 */
package com.torrolio.core.graphics;

import java.util.ArrayList;
import java.util.List;
import com.torrolio.core.graphics.events.StrokeListener;
import com.torrolio.core.graphics.geometry.Geometry;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.Ellipse;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Rectangle;

public class TextLabel {
    /**
     * Receives the padded text width and the total height from layoutAndResize.
     */
    public interface SizeListener {
        void onSizeChanged(float width, float height);
    }

    /**
     * The origin marks the top-left of the whole block and the anchor marks where the next line
     * goes; maxWidth and totalHeight grow as lines are added.
     */
    class TextLayout {
        List<TextLine> lines = new ArrayList<>();
        float originX = 0;
        float originY = 0;

        float anchorX = 0;
        float anchorY = 0;

        float totalHeight = 0;
        float maxWidth = 0;

        /**
         * Returns null until the block has both a positive width and a positive height, as with
         * empty text.
         */
        public Bounds getBounds() {
            if (maxWidth > 0 && totalHeight > 0) {
                Point point = new Point(originX, originY);
                return new Bounds(point, maxWidth, totalHeight);
            }
            return null;
        }

        public List<com.torrolio.core.layout.text.MeasuredText> getTextRuns() {
            List<com.torrolio.core.layout.text.MeasuredText> result = new ArrayList<>();
            for(TextLine line : lines) {
                result.addAll(line.items);
            }
            return result;
        }

        public void setOrigin(com.torrolio.core.layout.text.TextMeasurer font, float x, float y) {
            originX = x;
            originY = y;

            anchorX = x;
            anchorY = y;
        }

        /**
         * Each line is placed at the anchor, which then moves down by lineHeight. Two lines of
         * height 12 starting at y 0 land at 0 and 12, giving a totalHeight of 24.
         */
        public void addLine(String text, float lineWidth, float lineHeight) {
            com.torrolio.core.layout.text.MeasuredText item = new com.torrolio.core.layout.text.MeasuredText();
            item.text = text;
            item.x = anchorX;
            item.y = anchorY;
            item.font = style;

            TextLine line = new TextLine();
            line.items.add(item);
            line.width = lineWidth;
            line.height = lineHeight;
            lines.add(line);;

            anchorY += lineHeight;

            totalHeight += lineHeight;
            if(lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }

        /**
         * Shifts the placed runs and the origin but not the anchor, so this call belongs after the
         * last addLine; any later line would be placed at the unshifted position.
         */
        public void translate(float x, float y) {
            for(TextLine line : lines) {
                for(com.torrolio.core.layout.text.MeasuredText d : line.items) {
                    d.x += x;
                    d.y += y;
                }
            }

            originX += x;
            originY += y;
        }

        /**
         * Indents each run by half of the line's spare width; a 60-wide line in a 100-wide block
         * moves right by 20. It needs the final maxWidth, so it runs after wrapping.
         */
        public void centerLines() {
            for(TextLine line : lines) {
                float left = (maxWidth - line.width) / 2;
                for(com.torrolio.core.layout.text.MeasuredText item : line.items) {
                    item.x += left;
                }
            }
        }
    }

    class TextLine {
        float width = 0;
        float height = 0;
        List<com.torrolio.core.layout.text.MeasuredText> items = new ArrayList<>();
    }

    /**
     * Replaced as a whole on each layoutText call.
     */
    private TextLayout layout = new TextLayout();

    /**
     * Fetches the internal layout.
     */
    public TextLayout getLayout() {
        return layout;
    }

    /**
     * The shape that this label is attached to.
     */
    private com.torrolio.core.graphics.shape.Shape owner;

    public TextLabel setOwner(com.torrolio.core.graphics.shape.Shape value) {
        this.owner = value;
        return this;
    }

    /**
     * The text shown by this label.
     */
    private String text;

    public String getText() {
        return this.text;
    }

    /**
     * Setting the text only signals the renderer; the layout is not rebuilt until layoutText runs.
     */
    public void setText(String value) {
        this.text = value;
        this.refresh();
    }

    /**
     * Repaint the text label.
     */
    public void refresh() {
        // Without a renderer, refresh does nothing.
        if (this.renderer != null) {
            this.renderer.end();
        }
    }

    /**
     * The label's color.
     */
    private Color color = Palette.BLACK;

    public TextLabel setColor(Color value) {
        this.color = value;
        return this;
    }

    /**
     * Only stored and reported by this class; layout does not read it, unlike autoResize.
     */
    private boolean autoSize = true;

    public TextLabel setAutoSize(boolean y) {
        this.autoSize = y;
        return this;
    }

    public boolean isAutoSize() {
        return this.autoSize;
    }

    public Color getColor() {
        return this.color;
    }

    /**
     * Text styling.
     */
    private com.torrolio.core.layout.text.FontSpec style = new com.torrolio.core.layout.text.FontSpec();

    public com.torrolio.core.layout.text.FontSpec getFont() {
        return this.style;
    }

    /**
     * The renderer for this label.
     */
    private StrokeListener renderer;

    public StrokeListener getRenderer() {
        return this.renderer;
    }

    public TextLabel setRenderer(StrokeListener value) {
        this.renderer = value;
        return this;
    }

    /**
     * The lines displayed within this label.
     */
    private List<com.torrolio.core.layout.text.MeasuredText> lines = new ArrayList<>();

    /**
     * Built from the current layout on each call, so it returns the wrapped runs rather than the
     * single unwrapped run that layoutText keeps in the lines field.
     */
    public List<com.torrolio.core.layout.text.MeasuredText> getLines() {
        return this.layout.getTextRuns();
    }

    // The region that exactly bounds the label --- used for selection.
    private Rectangle bounds = null;

    /**
     * Null after a layout of empty text, and set only for Polyline owners.
     */
    public Rectangle getBounds() {
        return this.bounds;
    }

    // ====== Text placement routines =======
    public void layoutText(com.torrolio.core.layout.text.MeasurerFactory textMeasurer) {
        // The font is fetched before the empty-text check, so textMeasurer must be usable even
        // when the text is empty.
        com.torrolio.core.layout.text.TextMeasurer font = textMeasurer.getFont(this.style);
        // Null or empty text leaves an empty layout and no bounds.
        if (this.text == null || this.text.length() <= 0) {
            this.layout = new TextLayout();
            this.bounds = null;
            return;
        }

        float w = font.measureText(this.text);
        float h = font.getLineHeight();
        List<com.torrolio.core.layout.text.MeasuredText> buffer = new ArrayList<>();

        com.torrolio.core.layout.text.MeasuredText result = new com.torrolio.core.layout.text.MeasuredText();
        result.text = this.text;
        if (this.owner instanceof Polyline) {

            Polyline polyline = (Polyline) this.owner;
            Point midpoint = findMidpoint(polyline);
            // findMidpoint yields null for fewer than two points or for a straight path of zero
            // length; in that case the owner's center is used.
            if (midpoint == null) {
                midpoint = this.owner.getCenter();
            }

            TextLayout output = new TextLayout();
            output.setOrigin(font, midpoint.x, midpoint.y);
            // Path labels wrap at a fixed 200 units, whatever the owner's size.
            wrapParagraphs(output, this.text, font, 200);

            Rectangle re = new Rectangle(midpoint, output.maxWidth + 10, output.totalHeight);
            re.setFill(Palette.WHITE);
            re.setStroke(Palette.WHITE);
            this.bounds = re;

            // This single unwrapped run, centered on the midpoint, is what the lines field ends up
            // holding.
            result.x = midpoint.x - w / 2;
            result.y = midpoint.y;
            // Moving the block by half its size centers it on the midpoint: a block 80 wide and 24
            // tall at (100, 50) gets its origin at (60, 38).
            output.translate(-output.maxWidth / 2, -output.totalHeight / 2);
            output.centerLines();
            this.layout = output;
        } else {
            TextLayout output = new TextLayout();
            Point midpoint = this.owner.getCenter();
            output.setOrigin(font, midpoint.x, midpoint.y);

            // Padding is 5 per side, or a tenth of the width per side for ellipses. A 120-wide
            // ellipse therefore wraps at 96, and a 120-wide rectangle at 110.
            float leftPadding = 5;
            if(this.owner instanceof Ellipse) {
                leftPadding = this.owner.getWidth() * 0.1f;
            }
            float maxWidth = this.owner.getWidth() - leftPadding * 2;
            wrapParagraphs(output, this.text, font, maxWidth);
            output.translate(-output.maxWidth / 2, -output.totalHeight / 2);

            result.x = midpoint.x - w / 2;
            // Unlike in the path case, the unwrapped run sits half a line below the center.
            result.y = midpoint.y + font.getLineHeight() / 2;
            output.centerLines();
            this.layout = output;
        }
        result.font = style;
        buffer.add(result);
        this.lines = buffer;
    }

    private SizeListener resizeListener;

    public void setResizeListener(SizeListener value) {
        resizeListener = value;
    }

    private boolean autoResize = false;

    public boolean isAutoResize() {
        return autoResize;
    }

    public void setAutoResize(boolean value) {
        autoResize = value;
    }

    /**
     * layoutText runs first because the reported size comes from the fresh layout.
     */
    public void layoutAndResize(com.torrolio.core.layout.text.MeasurerFactory textMeasurer) {
        this.layoutText(textMeasurer);

        if(autoResize && resizeListener != null) {
            float leftPadding = 5;
            if(this.owner instanceof Ellipse) {
                leftPadding = this.owner.getWidth() * 0.1f;
            }
            // The width is the wrapped width plus padding on both sides, matching layoutText; an
            // 80-wide block in a non-ellipse owner reports 90.
            float w = leftPadding * 2 + this.layout.maxWidth;
            float h = this.layout.totalHeight;
            resizeListener.onSizeChanged(w, h);
        }
    }

    private static void wrapParagraphs(TextLayout output, String text, com.torrolio.core.layout.text.TextMeasurer font, float maxLineWidth) {
        // The -1 limit keeps trailing empty strings, so "a\n" gives two paragraphs, and each empty
        // paragraph still adds one empty line.
        String[] lines = text.split("\\n", -1);
        for(String l : lines) {
            wrapWords(output, l, font, maxLineWidth);
        }
    }

    public static void wrapWords(TextLayout output, String text, com.torrolio.core.layout.text.TextMeasurer font, float maxLineWidth) {
        // Consecutive spaces yield empty words, which are kept as extra spaces within the line.
        String[] words = text.split(" ", -1);
        float spaceWidth = font.measureText(" ");
        float lineHeight = font.getLineHeight();
        float lineWidth = 0;
        StringBuilder curLine = new StringBuilder();
        // Counts the lines emitted inside the loop; it only decides whether an empty line must be
        // added at the end.
        int gotLine = 0;
        boolean nextLine = true;

        for(String word : words) {
            float ww = font.measureText(word);
            // The test always includes one space, even for the first word. With a limit of 100, a
            // space of 5 and words 40 wide, the first two words form a line of 85, and the third,
            // needing 130, starts a new line.
            if (lineWidth + ww + spaceWidth > maxLineWidth) {
                // An overflowing word before anything has been appended is emitted at once as its
                // own line, and the next word starts a fresh line.
                if (nextLine) {
                    curLine = new StringBuilder(word);
                    output.addLine(curLine.toString(), ww, lineHeight);
                    gotLine += 1;
                    curLine = new StringBuilder();
                    lineWidth = 0;
                    continue;
                } else {
                    output.addLine(curLine.toString(), lineWidth, lineHeight);
                    curLine = new StringBuilder(word);
                    gotLine += 1;
                }
                // The word that broke the line starts the next one, even when that word alone is
                // wider than the limit.
                lineWidth = ww;
            } else {
                if (nextLine) {
                    curLine.append(word);
                    lineWidth += ww;
                    nextLine = false;
                } else {
                    curLine.append(" ").append(word);
                    lineWidth = ww + lineWidth + spaceWidth;
                }
            }
        }
        // Any pending line is flushed; if nothing was emitted at all, an empty line keeps the
        // paragraph one line tall.
        if (nextLine == false && curLine.length() > 0) {
            output.addLine(curLine.toString(), lineWidth, lineHeight);
        } else if(gotLine == 0) {
            output.addLine("", lineWidth, lineHeight);
        }
    }

    /*
     * Finds the midpoint position to place the text of a label on a path.
     */
    public static Point findMidpoint(Polyline stroke) {
        Point output = null;
        if (stroke.getPoints().size() >= 2) {
            // Curves use their point at parameter 0.5 from Curve.pointAt; other paths use half of
            // their total length.
            if (stroke instanceof Curve) {
                Curve bezier = (Curve) stroke;
                output = Curve.pointAt(bezier.getPoints(), 0.5f);
            } else {
                // Draw the label in the midpoint if the arrow isn't a Bezier curve.
                int k = stroke.getPoints().size();

                // Current "length" and length of segments.
                float len = 0f;
                List<Float> segments = new ArrayList<>();

                // First accumulate the length.
                for (int i = 0; i < k - 1; i++) {
                    segments.add(Geometry.distance(stroke.getPoints().get(i), stroke.getPoints().get(i + 1)));
                    len = len + segments.get(i);
                }
                // For (0,0), (30,0), (30,10) the segments are 30 and 10, so the half length is 20.
                // It falls in the first segment, 10 back from (30,0), which gives (20,0).
                float midLen = len / 2f;

                // See where midLen is located.
                len = 0;
                for (int i = 0; i < k - 1; i++) {
                    len = len + segments.get(i);
                    // The strict comparison passes over a segment that ends exactly at the half
                    // length. For (0,0), (10,0), (10,10) the point is found in the second segment,
                    // 10 back from (10,10), which is (10,0).
                    if (len > midLen) {
                        // Found the segment containing midLen.
                        // Now calculate the exact position by going back from the end of this segment.
                        output = Geometry.extendPoint(stroke.getPoints().get(i + 1), stroke.getPoints().get(i), len - midLen);
                        break;
                    }
                }
            }
        }
        // Null when the path has fewer than two points, or, on a straight path, when its length is
        // zero, since no cumulative length then exceeds the half.
        return output;
    }
}
