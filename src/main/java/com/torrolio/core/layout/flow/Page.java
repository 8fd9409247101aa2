/*
 * A frame whose strokes live either in a loose list or inside blocks, chosen by the grouped flag,
 * which both constructors set to false. Selection, erase and insert all walk the blocks in order,
 * make each one detect its lines and, when autoFlush is on, refresh its bounds before hit-testing.
 * They then act on the first block whose bounds contain the point or points. The last hit from
 * selectAt or selectRange is kept in selection.
 */
package com.torrolio.core.layout.flow;

import com.torrolio.core.layout.Frame;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.Point;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A page with multiple strokes.
 */
public class Page extends Frame {

    private List<Block> blocks = new CopyOnWriteArrayList<>();
    private float scale = 1.0f;
    private Hit selection = null;
    private boolean grouped = false;
    private boolean autoFlush = true;
    private List<Stroke> strokes = new CopyOnWriteArrayList<>();

    public Page(GraphicalEntity drawing) {
        super(drawing);
        grouped = false;
    }

    public Page() {
        super(null);
        grouped = false;
    }

    public void addStroke(Stroke stroke) {
        List<Stroke> list = new CopyOnWriteArrayList<>();
        list.add(stroke);
        addStrokes(list);
    }

    /**
     * Copies are made first, but only the new-Block branch uses them; the other two branches store
     * the caller's own Stroke objects.
     */
    public synchronized void addStrokes(List<Stroke> strokes) {
        List<Stroke> strokeList = copyStrokes(strokes);
        if (!grouped) {
            this.strokes.addAll(strokes);
        } else {
            if (blocks.isEmpty()) {
                Block block = new Block(this, strokeList);
                blocks.add(block);
            } else {
                // Once a block exists, every later batch goes into the first block.
                blocks.get(0).addElements(strokes);
            }
        }
    }

    /**
     * Joins the line groups of all blocks in block order.
     */
    public List<Line> getLines() {
        List<Line> lines = new CopyOnWriteArrayList<>();
        for (Block block : blocks) {
            lines.addAll(block.getLineGroups());
        }
        return lines;
    }

    /**
     * If no block contains p, the previous selection is returned unchanged.
     */
    public Hit selectAt(Point p) {
        for (Block block : blocks) {
            block.detectLines();
            if (autoFlush) {
                block.updateBounds();
            }
            if (block.getBounds().contains(p)) {
                selection = block.findLineAt(p);
                break;
            }
        }
        return selection;
    }

    /**
     * Both points must fall in the same block; otherwise the previous selection is returned.
     */
    public Hit selectRange(Point start, Point end) {
        for (Block block : blocks) {
            block.detectLines();
            if (autoFlush) {
                block.updateBounds();
            }
            if (block.getBounds().contains(start) && block.getBounds().contains(end)) {
                selection = block.findLinesBetween(start, end);
                break;
            }
        }
        return selection;
    }

    public Hit getSelection() {
        return selection;
    }

    /**
     * Either point inside a block is enough; after a successful erase the bounds are refreshed
     * again, since the block's contents have changed.
     */
    public boolean eraseRange(Point start, Point end) {
        boolean erased = false;
        for (Block block : blocks) {
            block.detectLines();
            if (autoFlush) {
                block.updateBounds();
            }
            Bounds bounds = block.getBounds();
            if (bounds.contains(start) || bounds.contains(end)) {
                erased = block.eraseRange(start, end);
                if (erased && autoFlush) {
                    block.updateBounds();
                }
                break;
            }
        }
        return erased;
    }

    /**
     * Grouped pages search the blocks and stop at the first that removes the stroke; ungrouped
     * pages only search the loose list.
     */
    public boolean removeStroke(Stroke stroke) {
        if (grouped) {
            for (Block block : blocks) {
                if (block.removeElement(stroke)) {
                    return true;
                }
            }
        } else {
            return strokes.remove(stroke);
        }
        return false;
    }

    public boolean insertStrokes(Point point, List<Stroke> strokes) {
        boolean inserted;
        // The block is handed copies, so the caller's strokes are not placed into it.
        List<Stroke> strokeList = copyStrokes(strokes);
        for (Block block : blocks) {
            block.detectLines();
            if (autoFlush) {
                block.updateBounds();
            }
            if (block.getBounds().contains(point)) {
                inserted = block.collectAt(point, strokeList);
                if (inserted && autoFlush) {
                    block.updateBounds();
                }
                return inserted;
            }
        }
        return false;
    }

    public void refresh() {
        // Reloads the frame's obstacles before the blocks detect lines again.
        super.loadObstacles();
        for (Block block : blocks) {
            block.detectLines();
            if (autoFlush) {
                block.updateBounds();
            }
        }
    }

    @Override
    public void translate(float dx, float dy) {
        for (Block block : blocks) {
            block.shift(dx, dy);
        }
        for (Stroke stroke : strokes) {
            stroke.translate(dx, dy);
        }
    }

    /**
     * Scales only the loose list; strokes held by blocks keep their size.
     */
    public void scaleStrokesAbout(Point pivot, float scaleX, float scaleY) {
        for (Stroke stroke : strokes) {
            stroke.scaleAbout(pivot, scaleX, scaleY);
        }
    }

    /**
     * Each copy comes from Stroke's copy constructor, so it gets a new timestamp and the default
     * id and tag.
     */
    List<Stroke> copyStrokes(List<Stroke> strokes) {
        List<Stroke> copy = new CopyOnWriteArrayList<>();
        for (Stroke stroke : strokes) {
            copy.add(new Stroke(stroke));
        }
        return copy;
    }


}
