/*
 * Scales a group of selected entities about a fixed pivot while a resize handle is dragged.
 * dragStarted opens an EntityListTransformActionCallback on entities. Each dragMoved converts the
 * step since the previous event into per-axis factors relative to boundsBox, then scales the
 * entities, their relationships and boundsBox, performs the action and realigns the handles.
 * dragEnded saves the action, and the public fields must be set before the first drag starts.
 */
package com.pellevex.smartpaper.transform;

import com.pellevex.smartpaper.action.EntityListTransformActionCallback;
import com.pellevex.smartpaper.touch.AnchorController;
import com.pellevex.smartpaper.touch.TouchController;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.Relation;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EntityGroupScaleHandler implements TouchController.DragListener {
    public List<GraphicalEntity> entities;
    public Bounds boundsBox;
    public List<AnchorController> items;
    public ActionHistory actionManager;
    /**
     * Fixed point of the scaling, supplied by the caller and never changed here.
     */
    public Point pivot;

    EntityListTransformActionCallback scaleAction;

    /**
     * Previous event position; each move scales by the step since the last event, not since the
     * drag began.
     */
    float lastX = 0.0f;
    float lastY = 0.0f;


    public EntityGroupScaleHandler() {
    }


    @Override
    public void dragStarted(EventObject event, float evtX, float evtY) {

        scaleAction = new EntityListTransformActionCallback(entities);
        scaleAction.preAction();
        lastX = evtX;
        lastY = evtY;
    }


    @Override
    public void dragMoved(EventObject event, float evtX, float evtY) {

        AnchorController c = (AnchorController) event.getSource();

        Point p = new Point(evtX, evtY);

        Point origin = c.getShape().getCenter();

        float dx = p.x - lastX;
        float dy = p.y - lastY;


        // Grows the box by the step, e.g. width 200 with dx 10 gives 1.05. The box is scaled as
        // well, so the next step is measured against the new size. A zero width or height leaves
        // that axis unscaled.
        float scaleX = boundsBox.getWidth() == 0 ? 1 : (dx + boundsBox.getWidth()) / boundsBox.getWidth();
        float scaleY = boundsBox.getHeight() == 0 ? 1 : (dy + boundsBox.getHeight()) / boundsBox.getHeight();

        // A factor of zero or less, such as dx -100 on a width of 100, skips the scaling. lastX
        // and lastY still advance, so that step is dropped rather than carried over.
        if (scaleX > 0 && scaleY > 0) {

            // A relationship between two selected entities appears in both entities' relation
            // lists; the set makes it scale once, after all entities.
            Set<GraphicalRelationship> attachedRelationships = new LinkedHashSet<>();

            for (GraphicalEntity entity: entities) {
                entity.scaleWithoutConnectors(pivot, scaleX, scaleY);
                for (Relation relationship: entity.getRelations()) {
                    if (relationship instanceof GraphicalRelationship) {
                        // Relationships wholly inside the selection scale as a unit; one that
                        // leads outside only moves the endpoint on this entity's side.
                        if (entities.containsAll(relationship.getElements())) {
                            attachedRelationships.add((GraphicalRelationship) relationship);
                        } else {
                            ((GraphicalRelationship) relationship).moveEndpointAround(entity, pivot, scaleX, scaleY);
                        }
                    }
                }
            }
            for (GraphicalRelationship rel: attachedRelationships) {
                rel.scale(pivot, scaleX, scaleY);
            }

            // also scale the bounds box
            boundsBox.scaleAbout(pivot, scaleX, scaleY);
        }


        // update the action
        if (scaleAction != null) {
            // Performed on every move, whether or not this step scaled anything.
            actionManager.performAction(scaleAction);
        }


        for (AnchorController node: items) {
            node.alignToAnchor();
        }

        lastX = evtX;
        lastY = evtY;
    }


    @Override
    public void dragEnded(EventObject event, float evtX, float evtY) {
        // Saved only when the action's actionCounter is above zero, so such a drag adds no history
        // entry otherwise.
        if (scaleAction != null && scaleAction.actionCounter > 0) {

            actionManager.performActionAndSave(scaleAction);
            scaleAction.postAction();
        }
    }


}
