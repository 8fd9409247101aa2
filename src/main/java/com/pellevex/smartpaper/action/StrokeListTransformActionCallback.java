/*
 * Records the state of a list of strokes before and after a transform done elsewhere, so the
 * transform can be undone and redone. preAction and postAction each add one FreeStrokeState per
 * stroke to their own set, and undo or redo restores every state in the matching set. perform only
 * counts how many times it has run. All three network messages are built from the pre-action set.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.StrokeTransformMessage;
import com.torrolio.core.action.UndoableAction;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StrokeListTransformActionCallback implements UndoableAction, NetworkUserActionCallback{
	
	/**
	 * HashSet iteration has no fixed order, so strokes are restored in no particular order.
	 */
	private Set<FreeStrokeState> m_preStateList = new HashSet<FreeStrokeState>();
	private Set<FreeStrokeState> m_postStateList = new HashSet<FreeStrokeState>();
	private List<Stroke> m_strokeList;
	
	public int actionCounter = 0;
		
	public StrokeListTransformActionCallback(List<Stroke> strokeList){
		m_strokeList = strokeList;
	}
	
	public void preAction(){
		for( Stroke stroke: m_strokeList)
			m_preStateList.add( new FreeStrokeState(stroke) );
	}
	
	public void postAction(){
		for( Stroke stroke: m_strokeList)
			m_postStateList.add( new FreeStrokeState(stroke) );
	}

	@Override
	public void perform() {
		actionCounter++;
	}
	
	@Override
	public void undo(){
		for(FreeStrokeState state:m_preStateList)
			state.restoreState();
	}
	
	@Override
	public void redo(){
		for(FreeStrokeState state:m_postStateList)
			state.restoreState();
	}
	

	@Override
	public INetworkUserAction getPerformNetworkUserAction() {
		return new StrokeTransformMessage(m_preStateList);
	}

	@Override
	public INetworkUserAction getUndoNetworkUserAction() {
		return new StrokeTransformMessage(m_preStateList);
	}

	@Override
	public INetworkUserAction getRedoNetworkUserAction() {
		return new StrokeTransformMessage(m_preStateList);
	}
}
