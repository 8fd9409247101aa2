/*
 * Makes resizing one entity undoable and shareable over the network. preAction and postAction
 * record the entity's position, bounds width and height, and its graphical relationships before
 * and after the resize. Undo and redo scale the entity about its current position to the recorded
 * size, translate it with its connectors to the recorded position, and then restore the
 * relationship snapshots. perform applies the factors from setScaleAction only when the position
 * is 1. Network messages carry the id, a position, a width and a height, taken live for perform
 * and from the snapshots for undo and redo.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.ScaleEntityMessage;
import com.torrolio.core.action.UndoableAction;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * This listener grabs the positions and dimensions of the entity/relations before
 * and after the scale action and then creates the undo operation
 *
 */
public class EntityScaleActionCallback implements UndoableAction, NetworkUserActionCallback {

    private GraphicalEntity m_entity;
    private List<RelationshipState> m_preStateList = new ArrayList<RelationshipState>();
    private List<RelationshipState> m_postStateList = new ArrayList<RelationshipState>();
    /**
     * Copies taken by preAction and postAction; undo, redo and their network getters read them, so
     * those hooks must run first.
     */
    private Point m_preCenter;
    private Point m_postCenter;
    /**
     * Target sizes for undo and redo; each stays 0 until preAction or postAction fills it.
     */
    private float m_preWidth = 0.0f;
    private float m_preHeight = 0.0f;
    private float m_postWidth = 0.0f;
    private float m_postHeight = 0.0f;
    /**
     * Only the value 1 makes perform scale; any other value leaves perform with no effect.
     */
    private int m_scalePosition = 0;
    private float m_scaleX = 0.0f;
    private float m_scaleY = 0.0f;

    public EntityScaleActionCallback(GraphicalEntity entity) {
        m_entity = entity;
    }

    /**
     * scaleX and scaleY go to scale in the same argument slots that undo and redo fill with size
     * ratios.
     */
    public void setScaleAction(int position, float scaleX, float scaleY) {
        m_scaleX = scaleX;
        m_scaleY = scaleY;
        m_scalePosition = position;
    }

    public void preAction() {
        m_preCenter = m_entity.getPosition().copy();
        m_preWidth = m_entity.getBounds().getWidth();
        m_preHeight = m_entity.getBounds().getHeight();
        for (com.torrolio.core.graphics.Relation relation : m_entity.getRelations()) {
            if (relation instanceof GraphicalRelationship) {
                m_preStateList.add(new RelationshipState((GraphicalRelationship) relation));
            }
        }
    }

    public void postAction() {
        m_postCenter = m_entity.getPosition().copy();
        m_postWidth = m_entity.getBounds().getWidth();
        m_postHeight = m_entity.getBounds().getHeight();
        for (com.torrolio.core.graphics.Relation relation : m_entity.getRelations()) {
            if (relation instanceof GraphicalRelationship) {
                m_postStateList.add(new RelationshipState((GraphicalRelationship) relation));
            }
        }

    }

    @Override
    public void perform() {
        if (m_scalePosition == 1) {
            // The anchor is a copy of the top-left corner of the bounds, taken before scale
            // changes the entity.
            Point anchorPt = m_entity.getBounds().getTopLeft().copy();
            m_entity.scale(anchorPt, m_scaleX, m_scaleY);
        }

    }

    @Override
    public void undo() {
        // determine the movement vector and apply its inverse to the underlying entity.
        Point currentPt = m_entity.getPosition();
        // Ratio of saved to current size, e.g. saved width 50 and current width 100 gives 0.5. A
        // current width or height of 0 leaves that axis unscaled.
        float widthScale = m_entity.getBounds().getWidth() == 0 ? 1f : m_preWidth / m_entity.getBounds().getWidth();
        float heightScale = m_entity.getBounds().getHeight() == 0 ? 1f : m_preHeight / m_entity.getBounds().getHeight();
        m_entity.scale(currentPt, widthScale, heightScale);
        // Size is restored first and position second; the offset is taken from currentPt, e.g.
        // saved x 10 and current x 25 give dx -15.
        float dx = m_preCenter.x - currentPt.x;
        float dy = m_preCenter.y - currentPt.y;
        m_entity.translateWithConnectors(dx, dy);

        // Relationship snapshots go last, so they are the final change applied to the connectors
        // after the scale and the translate.
        for (RelationshipState state : m_preStateList) {
            state.restoreState();
        }

    }

    @Override
    public void redo() {
        // determine the movement vector and apply it to the underlying entity.
        Point currentPt = m_entity.getPosition();
        // Same ratio as in undo but toward the post size, e.g. post width 120 and current width 60
        // give 2; a current size of 0 leaves that axis unscaled.
        float widthScale = m_entity.getBounds().getWidth() == 0 ? 1f : m_postWidth / m_entity.getBounds().getWidth();
        float heightScale = m_entity.getBounds().getHeight() == 0 ? 1f : m_postHeight / m_entity.getBounds().getHeight();
        m_entity.scale(currentPt, widthScale, heightScale);
        float dx = m_postCenter.x - currentPt.x;
        float dy = m_postCenter.y - currentPt.y;
        m_entity.translateWithConnectors(dx, dy);
        for (RelationshipState state : m_postStateList) {
            state.restoreState();
        }
    }

    @Override
    public INetworkUserAction getPerformNetworkUserAction() {
        // Reports the entity's position and size as they are when called, not the saved post
        // values.
        return new ScaleEntityMessage(m_entity.getId(), m_entity.getPosition(), m_entity.getBounds().getWidth(), m_entity.getBounds().getHeight());
    }

    @Override
    public INetworkUserAction getUndoNetworkUserAction() {
        return new ScaleEntityMessage(m_entity.getId(), m_preCenter, m_preWidth, m_preHeight);
    }

    @Override
    public INetworkUserAction getRedoNetworkUserAction() {
        return new ScaleEntityMessage(m_entity.getId(), m_postCenter, m_postWidth, m_postHeight);
    }
}
