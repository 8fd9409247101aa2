/*
 * Adapts the FontMetrics of a Graphics, captured once at construction, to TextMetrics, reporting
 * line height and string width in pixels as floats.
 */
package com.torrolio.testing;

import com.torrolio.core.layout.text.TextMetrics;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Swing implementation of TextMetrics
 */
public class DisplayTextFont_Swing extends TextMetrics {
	FontMetrics m_fontMetrics = null;

	DisplayTextFont_Swing(Graphics _g) {
		m_fontMetrics = _g.getFontMetrics();
	}

	@Override
	public float getHeight() {
		return m_fontMetrics.getHeight();
	}

	@Override
	public float getWidth(String s) {
		return m_fontMetrics.stringWidth(s);

	}

}
