/*
 * Snapshots a stroke's width, height, center and tag so it can later be put back. restoreState
 * moves the stroke so its center matches the saved one, scales it about that center by saved size
 * over current size, leaving any axis of zero current size unscaled, and then writes back the
 * saved tag.
 */
package com.pellevex.smartpaper.action;

import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.graphics.Point;

public class FreeStrokeState {

    public Stroke m_stroke;
    private float m_width = 1.0f;
    private float m_height = 1.0f;
    private Point m_center;

    /**
     * The stroke's tag at capture time; restoreState sets it back even when it is null.
     */
    private String m_groupId = null;

    public FreeStrokeState(Stroke stroke) {
        m_stroke = stroke;
        m_width = m_stroke.getWidth();
        m_height = m_stroke.getHeight();
        m_center = m_stroke.getCenter().copy();
        m_groupId = m_stroke.getTag();
    }

    public void restoreState() {
        //first translate stroke back to its center positin
        Point entityCurrentCenter = m_stroke.getCenter();
        float dx = m_center.x - entityCurrentCenter.x;
        float dy = m_center.y - entityCurrentCenter.y;
        // Translating before scaling puts the stroke's center on the scale anchor; e.g. saved
        // height 30 and current height 10 give heightScale 3.
        m_stroke.translate(dx, dy);
        // now scale the stroke.
        float widthScale = m_stroke.getWidth() == 0 ? 1f : m_width / m_stroke.getWidth();
        float heightScale = m_stroke.getHeight() == 0 ? 1f : m_height / m_stroke.getHeight();
        m_stroke.scaleAbout(m_center, widthScale, heightScale);
        m_stroke.setTag(m_groupId);

    }
}
