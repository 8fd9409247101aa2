/*
 * Collects the strokes of one text line, splits them into words and keeps the words laid out on
 * the zone's center line. Strokes arrive through the constructor or addStroke(s), which also build
 * running totals of stroke length, width and count. splitWords marks each stroke's x-span in an
 * integer column histogram, cuts it into words at wide empty runs and then merges close
 * neighbours. createWord moves the matched strokes out of the stroke list and subtracts them from
 * the histogram. layoutWords, insertWords and removeWordsBetween reposition words, and
 * wordsBetween and wordAt hit-test them. setZone must be called before any method that reads
 * zone.center.
 */
package com.torrolio.core.layout.flow;

import com.torrolio.core.layout.Box;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.Point;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A line of strokes (or words). Line objects contain a list of word objects.
 */
public class Line extends Box {

    /**
     * Words built by splitWords or placed by layoutWords and insertWords; these are what getBounds
     * and the hit tests scan.
     */
    private List<Word> words = new CopyOnWriteArrayList<>();
    /**
     * Strokes not yet assigned to a word; createWord removes strokes from here as it assigns them.
     */
    private List<Stroke> strokes = new CopyOnWriteArrayList<>();
    private List<Word> remaining = new CopyOnWriteArrayList<>();
    private Zone zone = null;
    private boolean dirty = true;
    private boolean flag = false;
    /**
     * Running sum of stroke path lengths from the constructor and addStroke(s).
     */
    private float totalExtent = 0.0f;
    /**
     * Running sum of stroke widths; averageWordWidth divides it by count.
     */
    private float totalWeight = 0.0f;
    private int count = 0;
    /**
     * Column counts, null until splitWords first runs; index i covers x = origin + i and holds how
     * many strokes span that column.
     */
    private int[] histogram = null;
    /**
     * Integer x of histogram index 0. move adds dx through a narrowing compound assignment, so the
     * fraction is dropped: 10 plus 2.7 gives 12.
     */
    private int origin = 0;
    private float minX = Float.MAX_VALUE;
    private float maxX = Float.MIN_VALUE;

    /**
     * Copies the given strokes and seeds the totals so that averageWordWidth is ready before
     * splitWords.
     */
    Line(List<Stroke> strokes) {
        this.strokes.addAll(strokes);
        for (Stroke stroke : strokes) {
            totalExtent += stroke.getLength();
            totalWeight += stroke.getWidth();
        }
        count += strokes.size();
    }

    /**
     * A line made from a box starts with no strokes and a count of 0.
     */
    Line(Box box) {
        super(box);
    }

    public void addStroke(Stroke stroke) {
        strokes.add(stroke);
        dirty = true;
        totalExtent += stroke.getLength();
        totalWeight += stroke.getWidth();
        count++;
    }

    public void addStrokes(List<Stroke> strokes) {
        this.strokes.addAll(strokes);
        dirty = true;
        for (Stroke stroke : strokes) {
            totalExtent += stroke.getLength();
            totalWeight += stroke.getWidth();
        }
        count += strokes.size();
    }

    /**
     * Places words left to right on zone.center, keeping each original gap to the previous word.
     * An overlap (negative gap) becomes twice the word's average stroke width. Requires zone to be
     * set, and a non-empty argument when this line has no words yet. The start x is the current
     * first word's left edge; otherwise it is the indented left edge, or the first word's own minX
     * if that is within LineConstants.snapDistance of it.
     */
    List<Word> layoutWords(List<Word> words) {
        float top = zone.center;
        // Despite its name this is the right limit: the first word whose moved right edge would
        // pass it ends the loop, and it and every later word are returned as overflow.
        float bottom = getRight();
        float origin = getLeft() + LineConstants.indent;
        float del;
        float pos;
        float dx;
        float dy;

        // Laying out a line that already has words keeps its current first word's left edge, then
        // clears the list so the argument becomes the new word set.
        if (!this.words.isEmpty()) {
            pos = this.words.get(0).getBounds().getMinX();
            this.words.clear();
        } else {
            // For example, with an indented edge at 50 and a snap distance of 5, a first word at
            // 52 stays at 52 and one at 60 starts at 50.
            if (Math.abs(origin - words.get(0).getMinX()) < LineConstants.snapDistance) {
                pos = words.get(0).getMinX();
            } else {
                pos = origin;
            }
        }

        del = 0;
        // tt holds the previous word's original right edge; -1 marks the first word, so its del
        // stays 0.
        float tt = -1;

        for (Word word : words) {
            if (tt != -1) {
                // Gaps are measured in original coordinates: a previous word ending at 30 and this
                // one starting at 36 give del 6, so this word lands 6 after the placed previous
                // word.
                del = word.getMinX() - tt;
                if (del < 0) {
                    del = word.averageWeight() * 2;
                }
            }
            pos = pos + del;
            tt = word.getMaxX();
            dx = pos - word.getMinX();
            // dy lifts or lowers the word so that its baseline sits on zone.center.
            dy = top - word.getBaseline();
            if (!(word.getMaxX() + dx <= bottom)) {
                break;
            }
            word.translate(dx, dy);
            this.words.add(word);
            // Moves pos to the placed word's right edge so the next gap is added from there.
            pos = pos + word.getWidth();
        }
        // Removes the placed words from the caller's list, so that list now holds only the words
        // that did not fit, and it is also what the method returns.
        words.removeAll(this.words);
        return words;
    }

    public List<Word> getWords() {
        return words;
    }

    @Override
    public void move(float dx, float dy) {
        super.move(dx, dy);
        for (Stroke stroke : strokes) {
            stroke.translate(dx, dy);
        }
        for (Word word : words) {
            word.translate(dx, dy);
        }
        if (zone != null) {
            zone.shift(dx, dy);
        }
        origin += dx;
        dirty = true;
    }

    public Zone getZone() {
        return zone;
    }

    /**
     * Scans the column histogram left to right. Occupied runs separated by an empty run longer
     * than averageWordWidth() * LineConstants.wordGapFactor become separate words; shorter gaps stay
     * inside a word. For example, with an average of 4 and a factor of 2, 9 empty columns split
     * and 8 do not.
     */
    void splitWords() {

        // The first call builds the histogram from all strokes; later calls reuse it as createWord
        // left it.
        if (histogram == null) {
            initHistogram();
            rebuildHistogram();
        }

        // MIN_VALUE means unset: leftEdge and rightEdge track the current word's span, middle and
        // end the current empty run.
        int middle = Integer.MIN_VALUE;
        int end   = Integer.MIN_VALUE;
        int leftEdge = Integer.MIN_VALUE;
        int rightEdge = Integer.MIN_VALUE;

        for (int i=0; i<histogram.length; i++) {
            if (leftEdge == Integer.MIN_VALUE && histogram[i] > 0) {
                leftEdge = origin + i;
                rightEdge = origin + i;
            } else if (leftEdge != Integer.MIN_VALUE && histogram[i] == 0) {
                if (middle == Integer.MIN_VALUE) {
                    middle = origin + i;
                }
                end = origin +i;
            } else if (middle != Integer.MIN_VALUE  && histogram[i] == 0) {
                end = origin + i;
            } else if (end != Integer.MIN_VALUE && histogram[i] > 0) {
                // len counts empty columns inclusively, e.g. a run from 10 to 18 gives 9.
                int len = end - middle + 1;
                boolean newWord = len > averageWordWidth() * LineConstants.wordGapFactor;
                if (newWord) {
                    // The span is widened by one column on each side so that strokes whose rounded
                    // edges touch the boundary are still taken.
                    Word word = createWord(leftEdge - 1, rightEdge + 1);
                    words.add(word);
                    leftEdge = origin + i;
                    rightEdge = origin + i;
                } else {
                    // A gap that is too short joins the run to the current word, which now reaches
                    // this column.
                    rightEdge = i + origin;
                }
                middle = Integer.MIN_VALUE;
                end = Integer.MIN_VALUE;
            } else if (leftEdge != Integer.MIN_VALUE && histogram[i] > 0) {
                rightEdge = origin + i;
            }
        }

        if (leftEdge != Integer.MIN_VALUE) {
            // The last word reaches one column past the histogram's end, so it takes every
            // remaining stroke starting at or after leftEdge - 1.
            Word word = createWord( leftEdge - 1, origin + histogram.length + 1);
            words.add(word);
        }

        // maxGap is the widest space between consecutive words; it is not updated while merging
        // below.
        float maxGap = 0;
        for (int i=1; i<words.size(); i++) {
            maxGap = Math.max(maxGap, (words.get(i).getMinX() - words.get(i-1).getMaxX()));
        }

        // merge words whose gap is small compared to the widest gap
        for (int i=1; i<words.size(); i++) {
            float wordGap = words.get(i).getMinX() - words.get(i-1).getMaxX();
            // A gap under 40% of the widest merges: with a widest gap of 20, a gap of 7 merges and
            // 9 does not. The merged word takes the right word's baseline, and i-- checks it
            // against its new right neighbour.
            if (wordGap < maxGap * 0.4) {
                List<Stroke> strokes = new CopyOnWriteArrayList<>();
                strokes.addAll(words.get(i-1).getStrokes());
                strokes.addAll(words.get(i).getStrokes());
                Word nu = new Word(strokes, words.get(i).getBaseline());
                words.remove(i);
                words.set(i-1, nu);
                i--;
            }
        }
    }

    /**
     * Takes every stroke lying wholly inside [fromX, toX], removes it from the unassigned list and
     * subtracts its columns so the histogram counts only strokes still unassigned. The word's
     * baseline is zone.center.
     */
    Word createWord(int fromX, int toX) {
        List<Stroke> wordStrokes = new CopyOnWriteArrayList<>();
        for (Stroke stroke : strokes) {
            if (stroke.getMinX() >= fromX && stroke.getMaxX() <= toX) {
                wordStrokes.add(stroke);
                int start = Math.round(stroke.getMinX()) - origin;
                int end   = Math.round(stroke.getMaxX()) - origin;
                for (int i=start; i<=end; i++) {
                    histogram[i] = histogram[i] - 1;
                }
            }
        }
        for (Stroke stroke : wordStrokes) {
            strokes.remove(stroke);
        }
        Word word = new Word(wordStrokes, zone.center);
        return word;
    }

    @Override
    public boolean isGap() {
        return strokes.isEmpty();
    }

    void setZone(Zone zone) {
        this.zone = zone;
    }

    Zone getLayoutZone() {
        return zone;
    }

    /**
     * Mean stroke width over all added strokes. With no strokes, 0/0 gives NaN, and splitWords
     * then treats no gap as a split, since any comparison with NaN is false.
     */
    float averageWordWidth() {
        return totalWeight / count;
    }

    /**
     * Union of the word boxes; with no words it stays inverted, with left at Float.MAX_VALUE and
     * right at -Float.MAX_VALUE.
     */
    public Bounds getBounds() {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (Word word : words) {
            left = Math.min(left, word.getMinX());
            top = Math.min(top, word.getMinY());
            right = Math.max(right, word.getMaxX());
            bottom = Math.max(bottom, word.getMaxY());
        }
        Bounds bounds = new Bounds(left, top, right, bottom);
        return bounds;
    }

    /**
     * The line's own box area, which getBounds (the union of its words) leaves out.
     */
    Bounds getHitBounds() {
        return super.getBounds();
    }

    /**
     * Walks the words in order: a word holding start is taken, a word holding end is taken and
     * ends the scan, and otherwise a word is taken if it lies right of start when only start is in
     * the line bounds, left of end when only end is, or strictly between them when both are.
     */
    public List<Word> wordsBetween(Point start, Point end) {
        List<Word> hits = new CopyOnWriteArrayList<>();
        Bounds bounds = getBounds();
        for (int i=0; i<words.size(); i++) {
            Word word = words.get(i);
            Bounds wb = word.getBounds();
            if(wb.contains(start)) {
                hits.add(word);
            } else if(wb.contains(end)) {
                hits.add(word);
                return hits;
            } else if(bounds.contains(start) && !bounds.contains(end) && start.getX() < wb.getMinX()) {
                hits.add(word);
            } else if(!bounds.contains(start) && bounds.contains(end) && wb.getMaxX() < end.getX()) {
                hits.add(word);
            } else if(bounds.contains(start) && bounds.contains(end) && start.getX() < wb.getMinX() && wb.getMaxX() < end.getX()) {
                hits.add(word);
            }
        }
        return hits;
    }

    /**
     * Scans every word, so when boxes overlap the last word containing p wins.
     */
    public Word wordAt(Point p) {
        Word hit = null;
        getBounds();
        for (int i=0; i<words.size(); i++) {
            Word word = words.get(i);
            if(word.getBounds().contains(p)) {
                hit = word;
            }
        }
        return hit;
    }

    /**
     * Acts only on the first word whose overlap with [start.x, end.x] exceeds 75% of its width.
     * When it is removed, following words shift left by the distance from its left edge to the next
     * word's, e.g. 10 and 40 gives 30. The word itself is removed only if it is older than LineConstants.timeoutMillis ms.
     */
    public boolean removeWordsBetween(Point start, Point end) {
        boolean removed = false;
        for (int i=0; i<words.size(); i++) {
            Word word = words.get(i);
            Bounds wb = word.getBounds();
            float top = Math.max(start.getX(), wb.getMinX());
            float bottom = Math.min(end.getX(), wb.getMaxX());
            // top and bottom are x positions of the overlap; a word from 100 to 140 and a range
            // from 105 to 200 overlap by 35, which is more than 30, so it is acted on.
            if (top < bottom && ((bottom - top) > 0.75 * wb.getWidth())) {
                long now = System.currentTimeMillis();
                long age = now - word.getTimestamp();
                // Later words close the hole only when the word will be removed and is not the
                // last word.
                if (age > LineConstants.timeoutMillis && i < words.size() - 1) {
                    float del = words.get(i + 1).getMinX() - word.getMinX();
                    for (int j=i+1; j<words.size(); j++) {
                        words.get(j).translate(-del, 0);
                    }
                }
                // A word that is too young stays, and the break still ends the scan, so the method
                // returns false.
                if (age > LineConstants.timeoutMillis) {
                   removed = words.remove(word);
                }
                break;
            }
        }
        return removed;
    }

    public boolean insertWords(Point p, List<Stroke> strokes) {
        boolean inserted = false;
        // Acts only when p lies below the zone's center line in y; otherwise nothing changes and
        // it returns false.
        if (p.getY() > zone.center) {
            inserted = true;
            float x = p.getX();
            int n = 0;
            float delMin = Float.MAX_VALUE;
            for (int i=0; i<words.size(); i++) {
                float dx = Math.abs(words.get(i).getMinX() - x);
                if (dx < delMin) {
                    delMin = dx;
                    n = i;
                }
            }
            // Right edges replace the best left-edge match only when strictly nearer, so a tie
            // inserts before the word.
            boolean before = true;
            for (int i=0; i<words.size(); i++) {
                float dx = Math.abs(words.get(i).getMaxX() - x);
                if (dx < delMin) {
                    delMin = dx;
                    n = i;
                    before = false;
                }
            }
            float gap = 0;
            // Mean gap between neighbours: words at 0–10, 20–30 and 50–60 give gaps 10 and 20, so
            // 15; with fewer than two words it stays 0.
            for (int i=1; i<words.size(); i++) {
                gap += (words.get(i).getMinX() - words.get(i-1).getMaxX()) ;
            }
            if (words.size() > 1) {
                gap = gap/(words.size() - 1);
            }
            Word word = new Word(strokes, zone.center);
            float dx;
            // The strokes are moved by -dy, which puts the new word's vertical middle on
            // zone.center.
            float dy = word.getMidY() - zone.center;
            if (words.isEmpty()) {
                // The first word on the line starts at the point.
                dx = word.getMinX() - x;
            } else if (before) {
                // Before: the new word's left edge lands on word n's left edge, and word n and all
                // later words move right by the new width plus the mean gap.
                dx = word.getMinX() - words.get(n).getMinX();
                float del = word.getWidth() + gap;
                for (int i=n; i<words.size(); i++) {
                    words.get(i).translate(del, 0);
                }
            } else {
                // After: the new word starts one mean gap past word n's right edge, later words
                // move right, and n++ inserts it after word n.
                dx = word.getMinX() - words.get(n).getMaxX() - gap;
                float del = word.getWidth() + gap;
                for (int i=n+1; i<words.size(); i++) {
                    words.get(i).translate(del, 0);
                }
                n++;
            }
            for (Stroke stroke : strokes) {
                stroke.translate(-dx, -dy);
            }
            // Rebuilt from the moved strokes so that its cached bounds match; the first Word
            // served only to measure them.
            Word nu = new Word(strokes, zone.center);
            words.add(n, nu);
        }
        return inserted;
    }

    /**
     * Histogram methods
     */
    private void initHistogram() {
        // The int cast truncates the smallest minX to get origin, and the length runs to the
        // ceiling of the largest maxX: spans 10.4–15.2 and 12–20.7 give origin 10 and 12 columns.
        // With no strokes the length comes out negative and is clamped to 0.
        float start = Float.MAX_VALUE;
        float end = Float.MIN_VALUE;
        for (Stroke stroke : strokes) {
            start = Math.min(start, stroke.getMinX());
            end = Math.max(end, stroke.getMaxX());
        }
        origin = (int) start;
        int len = (int) Math.ceil(end) - origin + 1;
        len = len < 0 ? 0 : len;
        histogram = new int[len];
    }

    private boolean markSpan(Stroke stroke) {
        boolean marked = true;
        // Ends are rounded; a span outside the array returns false and changes no count.
        int from = Math.round(stroke.getMinX()) - origin;
        int to = Math.round(stroke.getMaxX()) - origin;
        if (from >= 0 && to < histogram.length) {
            for (int i = from; i <= to; i++) {
                histogram[i]++;
            }
        } else {
            marked = false;
        }
        return marked;
    }

    private void addToHistogram(List<Stroke> strokes) {
        float start = Float.MAX_VALUE;
        float end = Float.MIN_VALUE;
        for (Stroke stroke : strokes) {
            start = Math.min(start, stroke.getMinX());
            end = Math.max(end, stroke.getMaxX());
        }
        // Strokes outside the current range make a new zeroed array sized for every stroke in this
        // line, and all of them are marked again; otherwise only the given strokes are added.
        if (start < origin || end >= origin + histogram.length) {
            initHistogram();
            for (Stroke stroke : this.strokes) {
                markSpan(stroke);
            }
        } else {
            for (Stroke stroke : strokes) {
                markSpan(stroke);
            }
        }
    }

    private void rebuildHistogram() {
        // Zeroes every count and then marks all current strokes.
        Arrays.fill(histogram, 0);
        addToHistogram(strokes);
    }

}
