/*
 * Moves a group of selected entities, together with selectionBox, while a handle is dragged.
 * dragStarted opens an EntityListTransformActionCallback on entities. Each dragMoved translates
 * everything by the step since the previous event, performs the action and realigns the handles.
 * dragEnded saves the action when its actionCounter is positive, and the public fields must be set
 * before the drag starts.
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

public class EntityTranslateHandler implements TouchController.DragListener {
    public List<GraphicalEntity> entities;
    public Bounds selectionBox;
    public List<AnchorController> items;
    public ActionHistory actionManager;

    EntityListTransformActionCallback transformAction;

    float lastX = 0.0f;
    float lastY = 0.0f;


    public EntityTranslateHandler() {
    }

    @Override
    public void dragStarted(EventObject event, float evtX, float evtY) {

        transformAction = new EntityListTransformActionCallback(entities);
        transformAction.preAction();

        lastX = evtX;
        lastY = evtY;
    }


    @Override
    public void dragMoved(EventObject event, float evtX, float evtY) {

        AnchorController c = (AnchorController) event.getSource();

        Point p = new Point(evtX, evtY);

        Point origin = c.getShape().getCenter();

        // Per-event step: a move from (100, 100) to (130, 90) shifts everything by 30 and -10.
        float dx = p.x - lastX;
        float dy = p.y - lastY;

        // move entities too
        Set<GraphicalRelationship> attachedRelationships = new LinkedHashSet<>();
        // A relationship joining two selected entities shows up once per entity; collecting it in
        // the set translates it exactly once, after all entities.
        for (GraphicalEntity entity: entities) {
            entity.translate(dx, dy);
            for (Relation relationship: entity.getRelations()) {
                if (relationship instanceof GraphicalRelationship) {
                    // A relationship that leads outside the selection is not translated whole; it
                    // is passed to moveFrom with this entity and the same step.
                    if (entities.containsAll(relationship.getElements())) {
                        attachedRelationships.add((GraphicalRelationship) relationship);
                    } else {
                        ((GraphicalRelationship) relationship).moveFrom(entity, dx, dy);
                    }

                }
            }
        }
        for (GraphicalRelationship rel: attachedRelationships) {
            rel.translate(dx, dy);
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
        // Saved only when actionCounter is above zero.
        if (transformAction != null && transformAction.actionCounter > 0) {

            actionManager.performActionAndSave(transformAction);
            transformAction.postAction();
        }
    }
}
