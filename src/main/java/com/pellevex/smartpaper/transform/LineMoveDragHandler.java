/*
 * Drags an endpoint of a relationship line and records each step on a
 * RelationshipLineChangeActionCallback. line and actionManager come from the chained setters, and
 * items is set directly. line has no null check here, so it must be set before a drag starts.
 * constrained is passed to moveEndpoint on every move.
 */
package com.pellevex.smartpaper.transform;

import com.pellevex.smartpaper.action.RelationshipLineChangeActionCallback;
import com.pellevex.smartpaper.touch.AnchorController;
import com.pellevex.smartpaper.touch.TouchController;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Point;

import java.util.EventObject;
import java.util.List;

public class LineMoveDragHandler implements TouchController.DragListener {
    public List<AnchorController> items;
    private GraphicalRelationship line;
    private ActionHistory actionManager;

    public boolean constrained = false;
    public int mode = 1;
    public Point pivot;


    public LineMoveDragHandler setLine(GraphicalRelationship line) {
        this.line = line;
        return this;
    }

    public LineMoveDragHandler setActionManager(ActionHistory actionManager) {
        this.actionManager = actionManager;
        return this;
    }


    private float startX = 0.0f;
    private float startY = 0.0f;
    private RelationshipLineChangeActionCallback lineChangeAction;
    private boolean dragging = false;


    public LineMoveDragHandler() {
    }


    @Override
    public void dragStarted(EventObject event, float evtX, float evtY) {

        dragging = true;

        lineChangeAction = new RelationshipLineChangeActionCallback(line);
        lineChangeAction.preAction();

    }

    @Override
    public void dragMoved(EventObject event, float evtX, float evtY) {
        if (dragging) {
            AnchorController c = (AnchorController) event.getSource();
            // offset of the touch from the handle's center
            float dx = evtX - c.getShape().getCenter().getX();
            float dy = evtY - c.getShape().getCenter().getY();


            // The offset from the handle's center, not the step since the last event, goes to
            // moveEndpoint together with constrained.
            line.moveEndpoint(constrained, dx, dy);


            // After each move, the line's current path points are handed to the action and
            // performed, so the action holds the latest shape.
            lineChangeAction.setUpdatePoints(line.getPath().getPoints());
            actionManager.performAction(lineChangeAction);




            for (AnchorController node : items) {
                node.alignToAnchor();
            }
        }
    }


    @Override
    public void dragEnded(EventObject event, float evtX, float evtY) {
        if (dragging) {
            AnchorController c = (AnchorController) event.getSource();
            float dx = c.getShape().getCenter().getX() - startX;
            float dy = c.getShape().getCenter().getY() - startY;

            // Here the action is saved before postAction, the opposite order from
            // LineHandleDragHandler.
            actionManager.performActionAndSave(lineChangeAction);
            lineChangeAction.postAction();
        }
        // Cleared unconditionally, so the handler returns to idle after any dragEnded.
        dragging = false;
    }


}
