/*
 * Groups entities, relationships and strokes into one undoable creation with network messages.
 * Callers record units through the add methods, each of which bumps a counter so hasAction tells
 * whether anything was added. perform, preAction and postAction do nothing, so this class never
 * places the units itself; undo removes them and redo puts them back on the canvas and in its
 * stroke storage. The messages send the three lists as created or deleted.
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

public class GraphicalUnitCreationActionCallback implements UndoableAction, NetworkUserActionCallback {

    private List<GraphicalEntity> m_eunits = new ArrayList<GraphicalEntity>();
    private List<GraphicalRelationship> m_runits = new ArrayList<GraphicalRelationship>();
    private List<Stroke> m_textStrokeList = new ArrayList<Stroke>();
    /**
     * Counts add calls, not units: addEntities with five entities adds 1, and an empty list still
     * adds 1.
     */
    private int actionCounter = 0;
    private DrawingBoard m_canvas;

    public GraphicalUnitCreationActionCallback(DrawingBoard canvas) {
        m_canvas = canvas;
    }

    public void addEntity(GraphicalEntity entity) {
        m_eunits.add(entity);
        actionCounter++;
    }

    public void addRelationship(GraphicalRelationship relationship) {
        m_runits.add(relationship);
        actionCounter++;
    }

    public void addTextStroke(Stroke stroke) {
        m_textStrokeList.add(stroke);
        actionCounter++;
    }

    public void addEntities(List<GraphicalEntity> entities) {
        m_eunits.addAll(entities);
        actionCounter++;
    }

    public void addRelationships(List<GraphicalRelationship> relationships) {
        m_runits.addAll(relationships);
        actionCounter++;
    }

    public void addTextStrokes(List<Stroke> strokes) {
        m_textStrokeList.addAll(strokes);
        actionCounter++;
    }

    /**
     * True after any add call, even one that passed an empty list.
     */
    public boolean hasAction() {
        return actionCounter > 0;
    }

    public void preAction() {

    }

    public void postAction() {

    }

    @Override
    public void perform() {

    }

    @Override
    public void redo() {
        for (GraphicalEntity entity : m_eunits) {
            m_canvas.addEntity(entity);
        }
        for (GraphicalRelationship relationship : m_runits) {
            m_canvas.addConnector(relationship);
        }
        for (Stroke stroke : m_textStrokeList) {
            m_canvas.getStorage().attachStroke(stroke);
        }
    }

    @Override
    public void undo() {
        // Undo removes relationships before entities, the reverse of redo, which adds entities
        // first.
        for (GraphicalRelationship relationship : m_runits) {
            m_canvas.removeConnector(relationship);
        }
        for (GraphicalEntity entity : m_eunits) {
            m_canvas.removeEntity(entity);
        }
        for (Stroke stroke : m_textStrokeList) {
            m_canvas.getStorage().detachStroke(stroke);
        }
    }

    /**
     * Perform and redo send the same create message, and undo sends the delete message, each over
     * the same three lists.
     */
    @Override
    public INetworkUserAction getPerformNetworkUserAction() {
        return new UnitListCreateMessage(m_eunits, m_runits, m_textStrokeList);
    }

    @Override
    public INetworkUserAction getUndoNetworkUserAction() {
        return new UnitListDeleteMessage(m_eunits, m_runits, m_textStrokeList);
    }

    @Override
    public INetworkUserAction getRedoNetworkUserAction() {
        return new UnitListCreateMessage(m_eunits, m_runits, m_textStrokeList);
    }
}
