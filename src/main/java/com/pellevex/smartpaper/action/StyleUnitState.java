/*
 * Captures the fill color, stroke color, stroke type and stroke width of one stylable unit when it
 * is built, and restoreState writes those four values back to the same unit.
 */
package com.pellevex.smartpaper.action;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Stylable;

public class StyleUnitState {
	public Stylable m_styleUnit;
	public Color m_preFillColor;
	public Color m_preStrokeColor;
	public LineStyle m_preStrokeType;
	/**
	 * The width is stored as a primitive value, while the color and line style fields hold
	 * whatever references the getters returned.
	 */
	public float m_preStrokeWidth;
	
	public StyleUnitState(Stylable styleUnit){
		m_styleUnit = styleUnit;
		m_preFillColor = styleUnit.getFillColor();
		m_preStrokeColor = styleUnit.getStrokeColor();
		m_preStrokeType = styleUnit.getStrokeType();
		m_preStrokeWidth = styleUnit.getStrokeWidth();
	}
	
	public Stylable getStyleUnit(){
		return m_styleUnit;
	}
	
	public void restoreState(){
		m_styleUnit.setFillColor( m_preFillColor );
		m_styleUnit.setStrokeColor( m_preStrokeColor );
		m_styleUnit.setStrokeWidth( m_preStrokeWidth);
		m_styleUnit.setStrokeType( m_preStrokeType);	
	}
}
