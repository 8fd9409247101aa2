/*
 * Records a relationship's line points before and after an edit made elsewhere, so the edit can be
 * undone and redone, and describes each step as a network message. Callers call preAction before
 * the edit and postAction after it; perform does nothing because the edit has already happened.
 * undo and redo restore a snapshot only if it was taken, and each message getter returns null when
 * its snapshot or point list is missing.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.RelationshipLineChangeMessage;
import com.torrolio.core.action.UndoableAction;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

import java.util.List;

public class RelationshipLineChangeActionCallback implements UndoableAction, NetworkUserActionCallback {
		
	private GraphicalRelationship m_relationship;
	private RelationshipState m_preState, m_postState;

	public List<Point> m_updatePoints;
	
	public RelationshipLineChangeActionCallback(GraphicalRelationship rel){
		m_relationship = rel;
	}
	
	/**
	 * The points are copied, so later changes to the caller's list do not change what the perform
	 * message sends.
	 */
	public void setUpdatePoints(List<Point> points) {
		m_updatePoints = Point.clonePoints(points);
	}
	
	public void preAction(){
		m_preState = new RelationshipState(m_relationship);
	}
	
	public void postAction(){
		m_postState= new RelationshipState(m_relationship);
	}
	
	@Override
	public void perform() {
		//noAction
	}
	
	@Override
	public void undo(){
		if (m_preState != null)
			m_preState.restoreState();
	}
	
	@Override
	public void redo(){
		if (m_postState != null)
			m_postState.restoreState();
	}

	@Override
	public INetworkUserAction getPerformNetworkUserAction() {
		return m_updatePoints == null? null :new RelationshipLineChangeMessage( m_relationship.getId(), m_updatePoints);
	}

	@Override
	public INetworkUserAction getUndoNetworkUserAction() {
		return m_preState == null? null : new RelationshipLineChangeMessage(m_relationship.getId(), m_preState.points);
	}

	@Override
	public INetworkUserAction getRedoNetworkUserAction() {
		return m_postState == null? null : new RelationshipLineChangeMessage(m_relationship.getId(), m_postState.points);
	}

}
