/*
 * Forwards each drag step on a curve handle to Curve's point-adjusting helpers and replaces the
 * curve's points with the result. The chained setters supply relationship, shape, actionManager
 * and items. curveT is set directly and must be ready before a four-point curve is moved. dragging
 * is raised in dragStarted, gates dragMoved and dragEnded, and is cleared at the end of every
 * dragEnded; after each move the handles in items are realigned.
 */
package com.pellevex.smartpaper.transform;

import com.pellevex.smartpaper.action.RelationshipLineChangeActionCallback;
import com.pellevex.smartpaper.touch.AnchorController;
import com.pellevex.smartpaper.touch.TouchController;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Curve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Reshapes a curve by dragging one handle. Each step is recorded on the relationship's change
 * action only when relationship is set.
 */
public class ShapeResizeHandler implements TouchController.DragListener {
    public GraphicalRelationship relationship;
    public List<AnchorController> items;
    ActionHistory actionManager;
    public Curve shape;
    /**
     * Passed unchanged to Curve.adjustControlPoints for four-point curves; three-point curves
     * ignore it.
     */
    public float curveT;

    public ShapeResizeHandler setRelationship(GraphicalRelationship relationship) {
        this.relationship = relationship;
        return this;
    }
    public ShapeResizeHandler setShape(Curve shape) {
        this.shape = shape;
        return this;
    }


    public ShapeResizeHandler setActionManager(ActionHistory actionManager) {
        this.actionManager = actionManager;
        return this;
    }

    public ShapeResizeHandler setItems(List<AnchorController> items) {
        this.items = items;
        return this;
    }


    private float startX = 0.0f;
    private float startY = 0.0f;
    private RelationshipLineChangeActionCallback shapeChangeAction;
    private boolean dragging = false;


    public ShapeResizeHandler() {
    }


    /**
     * The change action is created only when relationship is set. Without a relationship, moves
     * still reshape the curve but nothing is recorded.
     */
    @Override
    public void dragStarted(EventObject event, float evtX, float evtY) {

        dragging = true;

        if (relationship != null) {
            shapeChangeAction = new RelationshipLineChangeActionCallback(relationship);
            shapeChangeAction.preAction();
        }
    }

    @Override
    public void dragMoved(EventObject event, float evtX, float evtY) {
        if (dragging) {
            AnchorController c = (AnchorController) event.getSource();
            // offset of the touch from the handle's center
            float dx = evtX - c.getShape().getCenter().getX();
            float dy = evtY - c.getShape().getCenter().getY();

            // The point count chooses the routine: four points go to adjustControlPoints with
            // curveT, and three go to adjustMiddlePoint. Any other count leaves the curve
            // unchanged, though the action is still performed when set and the handles still
            // realign.
            if (shape.getPoints().size() == 4) {

                ArrayList<Point> adjustedPoints = Curve.adjustControlPoints(shape.getPoints(), curveT, dx, dy);
                shape.setPoints(adjustedPoints);

            } else if (shape.getPoints().size() == 3) {

                ArrayList<Point> adjustedPoints = Curve.adjustMiddlePoint(shape.getPoints(), dx, dy);
                shape.setPoints(adjustedPoints);
            }


            if (relationship != null) {
                // The recorded points come from relationship.getPath(), and refresh follows the
                // performed action.
                shapeChangeAction.setUpdatePoints(relationship.getPath().getPoints());
                actionManager.performAction(shapeChangeAction);
                relationship.refresh();
            }

            for (AnchorController node: items) {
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


            if (relationship != null) {
                // Saved before postAction, and only with a relationship, since shapeChangeAction
                // exists only then.
                actionManager.performActionAndSave(shapeChangeAction);
                shapeChangeAction.postAction();
            }
        }
        // Reset outside the check, so any dragEnded leaves the handler idle.
        dragging = false;
    }


}
