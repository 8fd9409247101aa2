/*
 * Sets the arrowhead type at one end of a relationship's path as an undoable action with matching
 * network messages. setArrow picks the end (A for start, B for end) and the new type. perform
 * records that end's current type, writes the new one and refreshes the relationship. undo and
 * redo write the recorded type and the new type back to the same end, and each message carries the
 * relationship id, the end and the type.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.RelationshipLineArrowMessage;
import com.torrolio.core.action.Action;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.shape.extra.Arrow;
import com.torrolio.core.graphics.shape.extra.ArrowType;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

public class RelationshipLineArrowActionCallback implements Action, NetworkUserActionCallback{
  
	private DrawingBoard m_drawingData = null;
	
	private GraphicalRelationship m_relationship;
	private Arrow m_arrowDirection;
	
	private ArrowType m_preArrowType, m_postArrowType;	
	
	public RelationshipLineArrowActionCallback(DrawingBoard drawingData){
		m_drawingData = drawingData;
	}
	
	/**
	 * Must run before perform; the arrow value is compared by identity with A and B only.
	 */
	public void setArrow(GraphicalRelationship r, Arrow ia, ArrowType postAt){
			m_relationship = r;
			m_arrowDirection = ia;
			m_postArrowType = postAt;
	}
	
	@Override
	public void perform() {
		// Example: with Arrow.B and a path whose end type is X, X is saved here and written back
		// by undo. Any value other than A reads the end type.
		m_preArrowType = m_arrowDirection == Arrow.A ? m_relationship.getPath().getStartType() : m_relationship.getPath().getEndType();
		
		if( m_arrowDirection == Arrow.A ){
			m_relationship.getPath().setStartType( m_postArrowType );}
		if( m_arrowDirection == Arrow.B ){
			m_relationship.getPath().setEndType( m_postArrowType );}

		// A refresh follows every arrow change here, in undo and in redo.
		m_relationship.refresh();
	}
		
	@Override
	public void undo(){
		if( m_arrowDirection == Arrow.A )
			m_relationship.getPath().setStartType( m_preArrowType );
		if( m_arrowDirection == Arrow.B )
			m_relationship.getPath().setEndType( m_preArrowType );
		
		m_relationship.refresh();
	}
	
	@Override
	public void redo(){
		if( m_arrowDirection == Arrow.A )
			m_relationship.getPath().setStartType( m_postArrowType );
		if( m_arrowDirection == Arrow.B )
			m_relationship.getPath().setEndType( m_postArrowType );

		m_relationship.refresh();
	}

	@Override
	public INetworkUserAction getPerformNetworkUserAction() {
		return new RelationshipLineArrowMessage( m_relationship.getId(), m_arrowDirection, m_postArrowType);
	}

	@Override
	public INetworkUserAction getUndoNetworkUserAction() {
		return new RelationshipLineArrowMessage( m_relationship.getId(), m_arrowDirection, m_preArrowType);
	}

	@Override
	public INetworkUserAction getRedoNetworkUserAction() {
		return new RelationshipLineArrowMessage( m_relationship.getId(), m_arrowDirection, m_postArrowType);
	}
}
