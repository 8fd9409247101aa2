/*
 * Keeps a layer's strokes in a copy-on-write list and links each stroke to a drawing entity on the
 * board through its tag, which holds that entity's id. attachStroke and detachStroke keep this
 * list and the tagged entity's note in step, creating the note on attach when it is missing.
 * addCopy and addStrokeTo add fresh copies that carry ids from createId. Each id joins the layer
 * name, its hash code, a strictly increasing millisecond value and the current stroke count.
 */
package com.torrolio.core.layout.flow;

import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layer of strokes.
 */
public class Layer {

    private List<Stroke> strokes = new CopyOnWriteArrayList<>();
    private List<Page> pages = new CopyOnWriteArrayList<>();
    private int count = 0;
    private float offset = 0.0f;
    private long lastMillis = 0L;
    private String name;
    private DrawingBoard canvas;

    public Layer(String name, DrawingBoard board) {
        this.name = name;
        canvas = board;
    }

    public List<Stroke> getStrokes() {
        return strokes;
    }

    public void setStrokes(List<Stroke> strokes) {
        this.strokes = strokes;
    }

    public int size() {
        return strokes.size();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Takes the stroke out of the note of the entity its tag names when that entity and its note
     * exist, then out of this layer. An untagged stroke, or a tag with no matching entity, only
     * leaves this layer.
     */
    public void detachStroke(Stroke stroke) {
        if (stroke.getTag() != null) {
            String tag = stroke.getTag();
            GraphicalEntity drawing = canvas.findEntityById(tag);
            if (drawing != null) {
                if (drawing.getNote() != null) {
                    drawing.getNote().removeStroke(stroke);
                }
            }
        }
        strokes.remove(stroke);
    }

    @Deprecated
    public void removeStrokeFrom(Stroke stroke, GraphicalEntity drawing) {
        strokes.remove(stroke);
        drawing.getNote().removeStroke(stroke);
    }

    /**
     * Adds a copy of the stroke with a newly created id.
     */
    public Stroke addCopy(Stroke stroke) {
        Stroke copy = new Stroke(stroke);
        copy.setId(createId());
        strokes.add(copy);
        return copy;
    }

    /**
     * Appends the stroke first, then mirrors it into the tagged entity's note, creating the note
     * if needed. A tag that matches no entity leaves the stroke only in this layer.
     */
    public void attachStroke(Stroke stroke) {
        strokes.add(stroke);
        if (stroke.getTag() != null) {
            String tag = stroke.getTag();
            GraphicalEntity drawing = canvas.findEntityById(tag);
            if (drawing != null) {
                if (drawing.getNote() == null) {
                    drawing.createNote();
                }
                drawing.getNote().addStroke(stroke);
            }
        }
    }

    public Stroke addStrokeTo(Stroke stroke, GraphicalEntity drawing) {
        // addCopy already puts the copy in this layer with a new id, so here it only needs the
        // drawing's id as its tag and a place in the drawing's note.
        Stroke copy = addCopy(stroke);
        copy.setTag(drawing.getId());
        if (drawing.getNote() == null) {
            drawing.createNote();
        }
        drawing.getNote().addStroke(copy);
        return copy;
    }

    /**
     * Linear scan that returns the first stroke with an equal id. A null id or no match gives
     * null.
     */
    public Stroke findStroke(String id) {
        if (id != null) {
            for (Stroke stroke : strokes) {
                if (id.equals(stroke.getId())) {
                    return stroke;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so that reading and updating lastMillis happens as one step for concurrent
     * callers.
     */
    private synchronized String createId() {
        String h1 = Integer.toString(hashCode());
        String h2 = Integer.toString(size());
        // Taking lastMillis + 1 as a floor keeps the time part rising even within one millisecond
        // or when the clock goes back: two calls at 1000 ms yield 1000 and 1001.
        long millis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        lastMillis = millis;
        String h3 = name + "." + h1 + "." + millis + "." + h2;
        return h3;
    }

    /**
     * Only empties this layer's list; strokes stay in the notes of tagged entities.
     */
    public void clear() {
        strokes.clear();
    }

}
