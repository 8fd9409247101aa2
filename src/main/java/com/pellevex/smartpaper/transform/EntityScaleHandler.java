/*
 * Resizes a single entity while a handle is dragged, through an EntityScaleActionCallback created
 * in dragStarted. Each move rotates the step since the previous event into the entity's frame,
 * turns it into per-axis factors relative to the entity's current bounds, and performs the action.
 * dragEnded posts the action and pushes it onto the history. entity, actionManager and items must
 * be set through the chained setters first.
 */
package com.pellevex.smartpaper.transform;

import com.pellevex.smartpaper.action.EntityScaleActionCallback;
import com.pellevex.smartpaper.touch.AnchorController;
import com.pellevex.smartpaper.touch.TouchController;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.Point;

import java.util.EventObject;
import java.util.List;

public class EntityScaleHandler implements TouchController.DragListener {
    GraphicalEntity entity;
    ActionHistory actionManager;
    List<AnchorController> items;

    EntityScaleActionCallback scaleAction;

    float lastX = 0.0f;
    float lastY = 0.0f;


    public EntityScaleHandler() {
    }

    public EntityScaleHandler setActionManager(ActionHistory actionManager) {
        this.actionManager = actionManager;
        return this;
    }

    public EntityScaleHandler setEntity(GraphicalEntity entity) {
        this.entity = entity;
        return this;
    }

    public EntityScaleHandler setItems(List<AnchorController> items) {
        this.items = items;
        return this;
    }

    @Override
    public void dragStarted(EventObject event, float evtX, float evtY) {

        scaleAction = new EntityScaleActionCallback(entity);
        scaleAction.preAction();
        lastX = evtX;
        lastY = evtY;
    }


    @Override
    public void dragMoved(EventObject event, float evtX, float evtY) {

        AnchorController c = (AnchorController) event.getSource();

        float rotation = entity.getRotation();
        Point origin = entity.getPosition();
        Point p = new Point(evtX, evtY);
        Point center = c.getShape().getCenter();
        Point last = new Point(lastX, lastY);

        // The integer cast means a rotation below 1 in magnitude skips this branch. Rotating both
        // points about one origin rotates the step itself into the entity's axes.
        if (((int)rotation) != 0) {
            p = Point.rotatePoint(origin, rotation, p);
            center = Point.rotatePoint(origin, rotation, center);
            last = Point.rotatePoint(origin, rotation, last);


        }


        float dx = p.x - last.x;
        float dy = p.y - last.y;

        // For example, width 100 with dx 20 gives 1.2. A zero width or height leaves that axis unscaled.
        float scaleX = entity.getBounds().getWidth() == 0 ? 1 : (dx + entity.getBounds().getWidth()) / entity.getBounds().getWidth();
        float scaleY = entity.getBounds().getHeight() == 0 ? 1 : (dy + entity.getBounds().getHeight()) / entity.getBounds().getHeight();

        // Bounds are read fresh on each event, so after a step the next factor is relative to the
        // already scaled size. A non-positive factor skips the action for this event, and lastX
        // and lastY still advance past it.
        if (scaleX > 0 && scaleY > 0) {

            this.scaleAction.setScaleAction(
                    1,
                    scaleX,
                    scaleY
            );

            // update the action
            actionManager.performAction(this.scaleAction);

        }

        for (AnchorController node: items) {
            node.alignToAnchor();
        }

        lastX = evtX;
        lastY = evtY;
    }


    @Override
    public void dragEnded(EventObject event, float evtX, float evtY) {

        // Runs unconditionally, so even a drag with no applied step is pushed onto the history.
        this.scaleAction.postAction();
        actionManager.addActionToStack(this.scaleAction);
    }


}
