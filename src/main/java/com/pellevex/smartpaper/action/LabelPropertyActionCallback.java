/*
 * Changes a labeled unit's text as an undoable action and describes each step as a network
 * message. perform saves the current text before writing the new one, so undo can put it back, and
 * redo writes the new text again. When the label auto-resizes, each text change is followed by a
 * layout pass that uses the font manager.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.LabelPropertyChangeMessage;
import com.torrolio.core.action.Action;
import com.torrolio.scene.text.FontManager;
import com.torrolio.core.graphics.Labeled;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

public class LabelPropertyActionCallback implements Action, NetworkUserActionCallback {

	/**
	 * The label is read and written through this holder; the font manager is used only for the
	 * relayout.
	 */
	Labeled m_labelUnit;
	FontManager m_iFontManager;
	
	String m_prevText;
	String m_text;
	
	public LabelPropertyActionCallback(Labeled unit, FontManager fontMan) {
		m_labelUnit = unit;
		m_iFontManager = fontMan;
	}
	
	public LabelPropertyActionCallback setDrawingData(){
		return this;
	}
	
	/**
	 * Must be called before perform, because perform and the perform and redo messages all use
	 * this value; a null text is passed to setText as it is.
	 */
	public void setText(String text) {
		m_text = text;
	}
	
	@Override
	public void perform() {

		// The previous text is captured at perform time, not in setText, so undo restores whatever
		// was showing when the action ran; a null text stays null.
		if( m_labelUnit.getLabel().getText() != null)
			m_prevText = new String( m_labelUnit.getLabel().getText() );
		else
			m_prevText = null;
		
		m_labelUnit.getLabel().setText( m_text );
		
		if(m_labelUnit.getLabel().isAutoResize())
			m_labelUnit.getLabel().layoutAndResize( m_iFontManager );	
	}

	@Override
	public void undo() {
			
		m_labelUnit.getLabel().setText( m_prevText );
		
		if(m_labelUnit.getLabel().isAutoResize())
			m_labelUnit.getLabel().layoutAndResize( m_iFontManager );	
		
	}

	@Override
	public void redo() {
		
		m_labelUnit.getLabel().setText( m_text );
		
		if(m_labelUnit.getLabel().isAutoResize())
			m_labelUnit.getLabel().layoutAndResize( m_iFontManager );		
	}

	@Override
	public INetworkUserAction getPerformNetworkUserAction() {
		return new LabelPropertyChangeMessage(m_labelUnit, m_text);
	}

	@Override
	public INetworkUserAction getUndoNetworkUserAction() {
		// Only meaningful after perform has run; before that the previous text is still null.
		return new LabelPropertyChangeMessage(m_labelUnit, m_prevText);
	}

	@Override
	public INetworkUserAction getRedoNetworkUserAction() {
		return new LabelPropertyChangeMessage(m_labelUnit, m_text);
	}

}
