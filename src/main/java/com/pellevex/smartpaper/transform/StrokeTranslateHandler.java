/*
 * Moves a set of strokes and their selectionBox while a handle is dragged. dragStarted opens a
 * StrokeListTransformActionCallback on strokes. Each dragMoved shifts every stroke and the box by
 * the step since the previous event, performs the action and realigns the handles. dragEnded saves
 * the action when its actionCounter is above zero; unlike the entity handlers, there are no
 * relationships to carry along.
 */
package com.pellevex.smartpaper.transform;

import com.pellevex.smartpaper.action.StrokeListTransformActionCallback;
import com.pellevex.smartpaper.touch.AnchorController;
import com.pellevex.smartpaper.touch.TouchController;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.layout.flow.Stroke;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;

public class StrokeTranslateHandler implements TouchController.DragListener {
    public List<Stroke> strokes;
    public Bounds selectionBox;
    public List<AnchorController> items;
    public ActionHistory actionManager;

    StrokeListTransformActionCallback transformAction;

    float lastX = 0.0f;
    float lastY = 0.0f;


    public StrokeTranslateHandler() {
    }

    @Override
    public void dragStarted(EventObject event, float evtX, float evtY) {

        transformAction = new StrokeListTransformActionCallback(strokes);
        transformAction.preAction();

        lastX = evtX;
        lastY = evtY;
    }


    @Override
    public void dragMoved(EventObject event, float evtX, float evtY) {

        AnchorController c = (AnchorController) event.getSource();

        Point p = new Point(evtX, evtY);

        Point origin = c.getShape().getCenter();


        // Step since the previous event: dragging from (50, 50) to (55, 40) moves everything by 5
        // and -10.
        float dx = p.x - lastX;
        float dy = p.y - lastY;

        // move the strokes
        new LinkedHashSet<>();
        for (Stroke entity: strokes) {
            entity.translate(dx, dy);
        }

        // also move the selection box
        selectionBox.translate(dx, dy);

        // update the move action
        if (transformAction != null) {
            actionManager.performAction(transformAction);
        }


        for (AnchorController node: items) {
            node.alignToAnchor();
        }

        lastX = evtX;
        lastY = evtY;
    }


    @Override
    public void dragEnded(EventObject event, float evtX, float evtY) {
        // A drag whose action has an actionCounter of zero leaves the history untouched.
        if (transformAction != null && transformAction.actionCounter > 0) {

            actionManager.performActionAndSave(transformAction);
            transformAction.postAction();
        }
    }
}
