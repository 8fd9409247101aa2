/*
 * Base for font metrics: subclasses report line height and string width, and the font size is kept
 * for getFontSize.
 */
package com.torrolio.core.layout.text;

public abstract class TextMetrics {
	
	private int m_fontSize = 0;

	public TextMetrics (){
	} 

	public TextMetrics (int fontSize) {
		this.m_fontSize = fontSize;
	}
	
	public int getFontSize() {
		return this.m_fontSize;
	}
	
	abstract public float getHeight ();
	
	abstract public float getWidth (String text);

}
