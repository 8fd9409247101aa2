/*
 * Drags one segment of a Polyline, chosen by handleIndex, and records the change on the owning
 * relationship when one is set. The chained setters supply line, path and actionManager, while
 * items is a public field set directly. dragging is raised in dragStarted and gates dragMoved and
 * dragEnded, so moves before a start are ignored.
 */
package com.pellevex.smartpaper.transform;

import com.pellevex.smartpaper.action.RelationshipLineChangeActionCallback;
import com.pellevex.smartpaper.touch.AnchorController;
import com.pellevex.smartpaper.touch.TouchController;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.shape.Polyline;

import java.util.EventObject;
import java.util.List;

public class LineHandleDragHandler implements TouchController.DragListener {
    public List<AnchorController> items;
    private GraphicalRelationship line;
    private ActionHistory actionManager;
    public Polyline path;
    /**
     * Index passed to path.moveSegment; it defaults to 1.
     */
    public int handleIndex = 1;

    public LineHandleDragHandler setLine(GraphicalRelationship line) {
        this.line = line;
        return this;
    }

    public LineHandleDragHandler setPath(Polyline path) {
        this.path = path;
        return this;
    }

    public LineHandleDragHandler setActionManager(ActionHistory actionManager) {
        this.actionManager = actionManager;
        return this;
    }


    private float startX = 0.0f;
    private float startY = 0.0f;
    private RelationshipLineChangeActionCallback lineChangeAction;
    /**
     * Set in dragStarted and cleared in dragEnded.
     */
    private boolean dragging = false;


    public LineHandleDragHandler() {
    }


    @Override
    public void dragStarted(EventObject event, float evtX, float evtY) {

        dragging = true;

        if (line != null) {
            // lineChangeAction exists only when line is set, and every later use checks line
            // first.
            lineChangeAction = new RelationshipLineChangeActionCallback(line);
            lineChangeAction.preAction();
        }
    }

    @Override
    public void dragMoved(EventObject event, float evtX, float evtY) {
        if (dragging) {
            AnchorController c = (AnchorController) event.getSource();
                // offset of the touch from the handle's center
                float dx = evtX - c.getShape().getCenter().getX();
                float dy = evtY - c.getShape().getCenter().getY();


                // The offset is measured from the handle's center, not from the previous event.
                // path changes even when line is null, so path must always be set.
                path.moveSegment(handleIndex, dx, dy);

                if (line != null) {
                    // Points are read from line's path after the move, and refresh follows the
                    // performed action.
                    lineChangeAction.setUpdatePoints(line.getPath().getPoints());
                    actionManager.performAction(lineChangeAction);
                    line.refresh();

                }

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
            if (line != null) {
                // postAction runs before performActionAndSave here, the reverse of the order in
                // the group transform handlers.
                lineChangeAction.postAction();
                actionManager.performActionAndSave(lineChangeAction);

            }
        }
        // Cleared on every call, so an unmatched dragEnded also resets the handler.
        dragging = false;
    }


}
