/*
 * Deletes entities, relationships and strokes from the board while recording them, so the deletion
 * can be undone, redone and sent over the network. Each remove method records the unit, takes it
 * off the canvas or detaches it from stroke storage at once, and bumps a counter read by
 * hasAction. perform does nothing because the removal has already happened. Undo adds everything
 * back and redo removes it again.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.UnitListCreateMessage;
import com.pellevex.smartpaper.action.network.UnitListDeleteMessage;
import com.torrolio.core.action.UndoableAction;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

import java.util.ArrayList;
import java.util.List;

public class GraphicalUnitDeleteActionCallback implements UndoableAction, NetworkUserActionCallback{
	private List<GraphicalEntity> m_eunits = new ArrayList<GraphicalEntity>();
	private List<GraphicalRelationship> m_runits = new ArrayList<GraphicalRelationship>();
	private List<Stroke> m_textStrokeList = new ArrayList<Stroke>();
	private int actionCounter = 0;
	private DrawingBoard m_canvas;
	public GraphicalUnitDeleteActionCallback(DrawingBoard canvas)
	{
		m_canvas = canvas;
	}
	
	public void removeEntity(GraphicalEntity entity)
	{
		m_eunits.add(entity);
		// An entity's graphical relationships are recorded with it, read before the entity leaves
		// the canvas, so undo brings its connectors back too; other Relation types are not
		// recorded. A relationship shared by two removed entities, or also passed to
		// removeRelationship, lands in m_runits more than once.
		for (com.torrolio.core.graphics.Relation relation: entity.getRelations())
		{
			if (relation instanceof GraphicalRelationship)
			{
				m_runits.add((GraphicalRelationship)relation);
			}
		}
		m_canvas.removeEntity(entity);
		actionCounter++;
	}
	public void removeRelationship(GraphicalRelationship relationship)
	{
		m_runits.add(relationship);
		m_canvas.removeConnector(relationship);
		actionCounter++;
	}
	public void removeTextStroke(Stroke stroke)
	{
		m_textStrokeList.add(stroke);
		m_canvas.getStorage().detachStroke(stroke);
		actionCounter++;
	}
	
	public boolean hasAction()
	{
		return actionCounter > 0;
	}
	public void preAction()
	{
		
	}
	
	public void postAction()
	{
		
	}

	@Override
	public void perform()
	{
		// nothing to do here, this action has already been performed.
	}


	@Override
	public void undo()
	{
		// Undo adds entities before relationships, so connectors are added once their entities are
		// back on the canvas.
		for (GraphicalEntity entity:m_eunits)
		{
			m_canvas.addEntity(entity);
		}
		for(GraphicalRelationship relationship:m_runits)
		{
			m_canvas.addConnector(relationship);
		}
		for (Stroke stroke: m_textStrokeList)
		{
			m_canvas.getStorage().attachStroke(stroke);
		}
	}
	@Override
	public void redo()
	{
		// Redo repeats the deletions in the order entities, relationships, strokes.
		for (GraphicalEntity entity:m_eunits)
		{
			m_canvas.removeEntity(entity);
		}
		for(GraphicalRelationship relationship:m_runits)
		{
			m_canvas.removeConnector(relationship);
		}
		for (Stroke stroke: m_textStrokeList)
		{
			m_canvas.getStorage().detachStroke(stroke);
		}
	}

	@Override
	public INetworkUserAction getPerformNetworkUserAction() {
		// Perform and redo send the delete message and undo sends the create message, each over
		// the same three lists.
		return new UnitListDeleteMessage(m_eunits, m_runits, m_textStrokeList);
	}

	@Override
	public INetworkUserAction getUndoNetworkUserAction() {
		return new UnitListCreateMessage(m_eunits, m_runits, m_textStrokeList);
	}

	@Override
	public INetworkUserAction getRedoNetworkUserAction() {
		return new UnitListDeleteMessage(m_eunits, m_runits, m_textStrokeList);
	}
}
