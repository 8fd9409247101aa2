/*
 * Records the style properties of several stylable units before and after a style edit done
 * elsewhere, so the edit can be undone and redone. Callers first call saveCurrentStyle for each
 * unit to be changed, apply the change, then call postAction, which snapshots the same units again
 * in the same order. undo restores the first snapshots and redo the second; perform and preAction
 * do nothing.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.StyleUnitMessage;
import com.torrolio.core.action.UndoableAction;
import com.torrolio.core.graphics.Stylable;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

import java.util.ArrayList;
import java.util.List;

public class StyleUnitActionCallback implements UndoableAction, NetworkUserActionCallback{
		
	List<StyleUnitState> m_preUnitStates = new ArrayList<StyleUnitState>();
	List<StyleUnitState> m_postUnitStates = new ArrayList<StyleUnitState>();
	
	/**
	 * Returns the live list, so anything a caller adds to it changes what undo and postAction work
	 * on.
	 */
	public List<StyleUnitState> getPreUnitStates(){
		return m_preUnitStates;
	}
	
	public void preAction(){
		
	}
	
	public void postAction(){
		for(StyleUnitState unit:m_preUnitStates)
			m_postUnitStates.add(new StyleUnitState(unit.getStyleUnit()));
	}
	
	public void saveCurrentStyle(Stylable unitindex){
		m_preUnitStates.add(new StyleUnitState(unitindex));
	}
	
	@Override
	public void perform() {
		//no action
	}
	
	@Override
	public void undo(){
		for(StyleUnitState state:m_preUnitStates)
			state.restoreState();
	}
	
	@Override
	public void redo(){
		for(StyleUnitState state:m_postUnitStates)
			state.restoreState();
	}

	@Override
	public INetworkUserAction getPerformNetworkUserAction() {
		return new StyleUnitMessage(m_preUnitStates);
	}

	@Override
	public INetworkUserAction getUndoNetworkUserAction() {
		return new StyleUnitMessage(m_postUnitStates);
	}

	@Override
	public INetworkUserAction getRedoNetworkUserAction() {
		return new StyleUnitMessage(m_preUnitStates);
	}
}
