/*
 * Makes moving one entity undoable and shareable over the network. preAction and postAction record
 * the entity's position and the state of its graphical relationships before and after the move,
 * and perform can also apply an offset stored through setMoveAction. Undo and redo compute the
 * offset from the current position to the recorded one, move the entity and its connectors by it,
 * then restore the relationship snapshots. Network messages carry the entity id and a target
 * position, so preAction and postAction must run before undo, redo or their getters.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.MoveEntityMessage;
import com.torrolio.core.action.UndoableAction;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * This listener grabs the positions of the entites/relations before
 * and after the move action and then creates the undo operation
 *
 */
public class EntityMoveActionCallback implements UndoableAction, NetworkUserActionCallback {

    private GraphicalEntity m_entity;
    private List<RelationshipState> m_preStateList = new ArrayList<RelationshipState>();
    private List<RelationshipState> m_postStateList = new ArrayList<RelationshipState>();
    /**
     * Stored as copies, so later changes to the entity's live position object do not alter the
     * saved points.
     */
    private Point m_preCenter;
    private Point m_postCenter;
    /**
     * Offset used by perform; it stays 0,0 if setMoveAction is never called, which makes perform a
     * zero move.
     */
    private float m_dx = 0.0f;
    private float m_dy = 0.0f;

    public EntityMoveActionCallback(GraphicalEntity entity) {
        m_entity = entity;
    }

    public void setMoveAction(float dx, float dy) {
        m_dx = dx;
        m_dy = dy;
    }

    public void preAction() {
        m_preCenter = m_entity.getPosition().copy();
        for (com.torrolio.core.graphics.Relation relation : m_entity.getRelations()) {
            if (relation instanceof GraphicalRelationship) {
                m_preStateList.add(new RelationshipState((GraphicalRelationship) relation));
            }
        }
    }

    public void postAction() {
        m_postCenter = m_entity.getPosition().copy();
        for (com.torrolio.core.graphics.Relation relation : m_entity.getRelations()) {
            if (relation instanceof GraphicalRelationship) {
                m_postStateList.add(new RelationshipState((GraphicalRelationship) relation));
            }
        }
    }

    @Override
    public void perform() {
        // Uses the offset from setMoveAction, not the recorded positions.
        m_entity.translateWithConnectors(m_dx, m_dy);

    }

    @Override
    public void undo() {
        // determine the movement vector and apply its inverse to the underlying entity.
        Point currentPt = m_entity.getPosition();
        // The offset is measured from where the entity is now rather than by reversing m_dx, so
        // undo lands on the saved point whatever moves happened in between; e.g. saved x 10 and
        // current x 40 give dx -30.
        float dx = m_preCenter.x - currentPt.x;
        float dy = m_preCenter.y - currentPt.y;
        m_entity.translateWithConnectors(dx, dy);
        // Relationship snapshots go after the translate, so they are the last change applied to
        // those connectors.
        for (RelationshipState state : m_preStateList) {
            state.restoreState();
        }

    }

    @Override
    public void redo() {
        // determine the movement vector and apply it to the underlying entity.
        Point currentPt = m_entity.getPosition();
        float dx = m_postCenter.x - currentPt.x;
        float dy = m_postCenter.y - currentPt.y;
        m_entity.translateWithConnectors(dx, dy);
        for (RelationshipState state : m_postStateList) {
            state.restoreState();
        }
    }

    @Override
    public INetworkUserAction getPerformNetworkUserAction() {
        // Sends the live position at call time, while the undo and redo messages send the saved
        // copies.
        Point newPos = m_entity.getPosition();
        return new MoveEntityMessage(m_entity.getId(), newPos);
    }

    @Override
    public INetworkUserAction getUndoNetworkUserAction() {
        return new MoveEntityMessage(m_entity.getId(), m_preCenter);
    }

    @Override
    public INetworkUserAction getRedoNetworkUserAction() {
        return new MoveEntityMessage(m_entity.getId(), m_postCenter);
    }
}
