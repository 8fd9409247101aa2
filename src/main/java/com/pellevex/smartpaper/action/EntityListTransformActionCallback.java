/*
 * Records the size and position of a list of entities, and of the graphical relationships attached
 * to them, around a transform done elsewhere so it can be undone and redone. The caller runs
 * preAction before the transform and postAction after it. Each one snapshots each listed entity as
 * an EntityState and each GraphicalRelationship on it as a RelationshipState. Undo replays the pre
 * snapshots and redo the post snapshots, entities first and relationships second. perform changes
 * nothing on the board and only bumps a counter.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.EntityTransformMessage;
import com.torrolio.core.action.UndoableAction;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This listener grabs the positions of the entites/relations before
 * and after the transform action and then creates the undo operation
 *
 */
public class EntityListTransformActionCallback implements UndoableAction, NetworkUserActionCallback {

    private List<GraphicalEntity> m_entityList;
    /**
     * Hash sets, so restore order within each set is not fixed, and whether a relationship reached
     * from two listed entities is kept once depends on RelationshipState's equals and hashCode.
     */
    private Set<RelationshipState> m_preStateList = new HashSet<RelationshipState>();
    private Set<RelationshipState> m_postStateList = new HashSet<RelationshipState>();
    private Set<EntityState> m_preEntityStateList = new HashSet<EntityState>();
    private Set<EntityState> m_postEntityStateList = new HashSet<EntityState>();
    /**
     * Public count of perform calls; nothing in this class reads it.
     */
    public int actionCounter = 0;

    public EntityListTransformActionCallback(List<GraphicalEntity> entityList) {
        m_entityList = entityList;
    }

    public void preAction() {
        for (GraphicalEntity entity : m_entityList) {
            m_preEntityStateList.add(new EntityState(entity));
            // Only GraphicalRelationship relations are snapshotted; any other Relation type is
            // left as it is by undo and redo.
            for (com.torrolio.core.graphics.Relation relation : entity.getRelations()) {

                if (relation instanceof GraphicalRelationship) {
                    m_preStateList.add(new RelationshipState((GraphicalRelationship) relation));
                }
            }
        }
    }

    public void postAction() {

        for (GraphicalEntity entity : m_entityList) {
            m_postEntityStateList.add(new EntityState(entity));
            for (com.torrolio.core.graphics.Relation relation : entity.getRelations()) {

                if (relation instanceof GraphicalRelationship) {
                    m_postStateList.add(new RelationshipState((GraphicalRelationship) relation));
                }
            }

        }
    }

    @Override
    public void perform() {
        // nothing to do here, this action has already been performed.
        actionCounter++;

    }

    @Override
    public void undo() {
        // Entities are restored before relationships, so the relationship snapshots are applied
        // last, over whatever the entity restores did.
        for (EntityState state : m_preEntityStateList) {
            state.restoreState();
        }
        for (RelationshipState state : m_preStateList) {
            state.restoreState();
        }
    }

    @Override
    public void redo() {
        for (EntityState state : m_postEntityStateList) {
            state.restoreState();
        }
        for (RelationshipState state : m_postStateList) {
            state.restoreState();
        }

    }

    @Override
    public INetworkUserAction getPerformNetworkUserAction() {
        return new EntityTransformMessage(m_preEntityStateList, m_preStateList);
    }

    @Override
    public INetworkUserAction getUndoNetworkUserAction() {
        return new EntityTransformMessage(m_preEntityStateList, m_preStateList);
    }

    @Override
    public INetworkUserAction getRedoNetworkUserAction() {
        return new EntityTransformMessage(m_preEntityStateList, m_preStateList);
    }
}
