/*
 * Snapshots one entity's bounds width, height and center so it can later be put back to that size
 * and place. restoreState first translates the entity so its bounds center matches the saved one,
 * then calls scaleWithoutConnectors about that center with saved size over current size.
 * EntityListTransformActionCallback keeps sets of these and calls restoreState on undo and redo.
 */
package com.pellevex.smartpaper.action;

import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.GraphicalEntity;

/**
 * Keeps track of an entity's properties.
 */
public class EntityState {

    public GraphicalEntity m_entity;
    private float m_width = 1.0f;
    private float m_height = 1.0f;
    private Point m_center;

    public EntityState(GraphicalEntity entity) {
        m_entity = entity;
        m_width = m_entity.getBounds().getWidth();
        m_height = m_entity.getBounds().getHeight();
        m_center = m_entity.getBounds().getCenter().copy();
    }

    public void restoreState() {
        //first translate entity back to its center positin
        Point entityCurrentCenter = m_entity.getBounds().getCenter();
        float dx = m_center.x - entityCurrentCenter.x;
        float dy = m_center.y - entityCurrentCenter.y;
        // Moving first puts the bounds center on m_center, so the scale about m_center then
        // changes only the size; e.g. saved width 40 and current width 80 give 0.5, and a current
        // size of 0 leaves that axis unscaled.
        m_entity.translate(dx, dy);
        // now scale the entity.
        float widthScale = m_entity.getBounds().getWidth() == 0 ? 1f : m_width / m_entity.getBounds().getWidth();
        float heightScale = m_entity.getBounds().getHeight() == 0 ? 1f : m_height / m_entity.getBounds().getHeight();
        m_entity.scaleWithoutConnectors(m_center, widthScale, heightScale);

    }
}
