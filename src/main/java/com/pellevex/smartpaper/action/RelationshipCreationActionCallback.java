/*
 * Creates a connector between two graphical entities on a drawing board as an undoable action and
 * mirrors it as network messages. Both setters must run before perform, which builds the
 * relationship through the board and then applies the board's style and label style to it. undo
 * and redo remove and re-add that same relationship object rather than building a new one, so its
 * id stays the same across the remove and create messages.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.CreateRelationshipMessage;
import com.pellevex.smartpaper.action.network.RemoveRelationshipMessage;
import com.google.gson.JsonObject;
import com.torrolio.core.action.Action;
import com.torrolio.core.json.DiagramJson;
import com.torrolio.core.graphics.Labeled;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.RelationType;
import com.torrolio.core.graphics.Stylable;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

public class RelationshipCreationActionCallback implements Action, NetworkUserActionCallback{
  
	private DrawingBoard m_drawingData;
	GraphicalEntity m_e1, m_e2;
	RelationType m_type;
	Polyline m_line;
	GraphicalRelationship m_relationship;

	public RelationshipCreationActionCallback setDrawingData(DrawingBoard drawingData){
		m_drawingData = drawingData;	
		return this;
	}
	
	public RelationshipCreationActionCallback setRelationship( GraphicalEntity e1, GraphicalEntity e2,  RelationType type, Polyline line ){
		m_e1 = e1;
		m_e2 = e2;
		m_type = type;
		m_line = line;
		return this;
	}
		
	@Override
	public void perform() {
		m_relationship = m_drawingData.createConnector(m_e1, m_e2, m_type, m_line);
		// The result is cast to Stylable and Labeled, so createConnector must return an object
		// that implements both, or a ClassCastException is thrown.
		m_drawingData.applyStyle( (Stylable) m_relationship );
		m_drawingData.applyLabelStyle( (Labeled) m_relationship );
	}
	
	@Override
	public void undo(){
		m_drawingData.removeConnector( m_relationship );
	}
	
	@Override
	public void redo(){
		m_drawingData.addConnector(m_relationship);
	}

	@Override
	public INetworkUserAction getPerformNetworkUserAction() {
		// The relationship is serialized at call time, so a redo message carries any changes made
		// to it after creation.
		JsonObject relJson = DiagramJson.relationshipToJson( m_relationship);
		return new CreateRelationshipMessage(relJson);
	}

	@Override
	public INetworkUserAction getUndoNetworkUserAction() {
		return new RemoveRelationshipMessage( m_relationship.getId());
	}

	@Override
	public INetworkUserAction getRedoNetworkUserAction() {
		JsonObject relJson = DiagramJson.relationshipToJson( m_relationship);
		return new CreateRelationshipMessage(relJson);
	}

	public GraphicalRelationship getRelationship(){
		return m_relationship;
	}
}
