/*
 * Moves a single entity while a handle is dragged. The setters return this for chaining and must
 * supply entity, actionManager and items first. dragStarted creates the EntityMoveActionCallback
 * that dragMoved and dragEnded use. Each move turns the step since the previous event into the
 * entity's rotated frame, passes it to the action and performs it.
 */
package com.pellevex.smartpaper.transform;

import com.pellevex.smartpaper.action.EntityMoveActionCallback;
import com.pellevex.smartpaper.touch.AnchorController;
import com.pellevex.smartpaper.touch.TouchController;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.Point;

import java.util.EventObject;
import java.util.List;

public class EntityMoveHandler implements TouchController.DragListener {
    GraphicalEntity entity;
    ActionHistory actionManager;
    List<AnchorController> items;

    EntityMoveActionCallback moveAction;

    float lastX = 0.0f;
    float lastY = 0.0f;


    public EntityMoveHandler() {

    }

    public EntityMoveHandler setActionManager(ActionHistory actionManager) {
        this.actionManager = actionManager;
        return this;
    }

    public EntityMoveHandler setEntity(GraphicalEntity entity) {
        this.entity = entity;
        return this;
    }

    public EntityMoveHandler setItems(List<AnchorController> items) {
        this.items = items;
        return this;
    }

    @Override
    public void dragStarted(EventObject event, float evtX, float evtY) {

        moveAction = new EntityMoveActionCallback(entity);
        moveAction.preAction();

        lastX = evtX;
        lastY = evtY;
    }


    @Override
    public void dragMoved(EventObject event, float evtX, float evtY) {

        AnchorController c = (AnchorController) event.getSource();

        float rotation = entity.getRotation();
        Point origin = entity.getPosition();
        Point p = new Point(evtX, evtY);
        Point last = new Point(lastX, lastY);
        Point center = c.getShape().getCenter();

        // Only the integer part is tested, so a rotation of 0.7 counts as none. Rotating both
        // points about the same origin rotates their difference, so dx and dy come out along the
        // entity's own axes.
        if (((int)rotation) != 0) {
            p = Point.rotatePoint(origin, rotation, p);
            last = Point.rotatePoint(origin, rotation, last);
            center = Point.rotatePoint(origin, rotation, center);


        }


        float dx = p.x - last.x;
        float dy = p.y - last.y;


        // The action receives only this event's step; performAction applies it.
        moveAction.setMoveAction(dx, dy);
        actionManager.performAction(moveAction);


        for (AnchorController node: items) {
            node.alignToAnchor();
        }

        lastX = evtX;
        lastY = evtY;
    }


    @Override
    public void dragEnded(EventObject event, float evtX, float evtY) {

        // There is no movement check here: every ended drag is pushed onto the history, even one
        // with no moves.
        moveAction.postAction();
        actionManager.addActionToStack(moveAction);
    }
}
