/*
 * Snapshots a label's font size and color so a label attribute change can be rolled back or
 * forward. restoreState writes both back into the label and then calls refresh.
 */
package com.pellevex.smartpaper.action;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Labeled;

public class LabelAttributeState {

    public Labeled m_labelUnit;
    public int m_fontSize;
    public Color m_fontColor;

    public LabelAttributeState(Labeled labelUnit) {
        m_labelUnit = labelUnit;
        m_fontSize = labelUnit.getLabel().getFont().size;
        m_fontColor = labelUnit.getLabel().getColor();

    }

    public void restoreState() {
        // The size is written straight into the font object the label returns, while the color
        // goes through setColor; refresh runs after both.
        m_labelUnit.getLabel().getFont().size = m_fontSize;
        m_labelUnit.getLabel().setColor(m_fontColor);
        // now refresh
        m_labelUnit.getLabel().refresh();
    }
}
