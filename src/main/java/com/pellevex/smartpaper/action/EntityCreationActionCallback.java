/*
 * Creates one graphical entity on a drawing board as an undoable action and builds the matching
 * network messages. Callers set the board and the shape list, and optionally a parent, before
 * perform runs. perform creates and styles the entity, and undo and redo remove and re-add that
 * same instance. The network getters serialize the entity or send its id, so they need perform to
 * have run first, since the entity field is null until then.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.CreateEntityMessage;
import com.pellevex.smartpaper.action.network.RemoveEntityMessage;
import com.google.gson.JsonObject;
import com.torrolio.core.action.Action;
import com.torrolio.core.json.DiagramJson;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.Labeled;
import com.torrolio.core.graphics.Stylable;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

import java.util.List;

public class EntityCreationActionCallback implements Action, NetworkUserActionCallback {
    /**
     * Set by perform and then reused by undo, redo, getEntity and every network message.
     */
    GraphicalEntity m_entity;
    List<Shape> m_shapes;
    private DrawingBoard m_drawingData;
    /**
     * Null means perform builds a top-level entity; a non-null parent makes perform build a
     * container under it instead.
     */
    GraphicalEntity m_parent = null;

    /**
     * Returns this so the setter can be chained with setShapeList; setParent returns nothing.
     */
    public EntityCreationActionCallback setDrawingData(DrawingBoard drawingData) {
        m_drawingData = drawingData;
        return this;
    }

    public EntityCreationActionCallback setShapeList(List<Shape
            > shapes) {
        m_shapes = shapes;
        return this;
    }

    public void setParent(GraphicalEntity parent) {
        m_parent = parent;
    }

    @Override
    public void perform() {
        // Both branches cast the new object to Stylable and Labeled, so whatever createEntity or
        // createContainer returns must implement both or a ClassCastException is thrown.
        if (m_parent == null) {
            m_entity = m_drawingData.createEntity(m_shapes);
            m_drawingData.applyStyle((Stylable) m_entity);
            m_drawingData.applyLabelStyle((Labeled) m_entity);
        } else {
            m_entity = m_drawingData.createContainer(m_shapes, m_parent);
            m_drawingData.applyStyle((Stylable) m_entity);
            m_drawingData.applyLabelStyle((Labeled) m_entity);

        }
    }

    @Override
    public void undo() {
        // Removes the instance made by perform rather than rebuilding it, so redo re-adds the very
        // same object with the same id.
        m_drawingData.removeEntity(m_entity);
    }

    @Override
    public void redo() {
        m_drawingData.addEntity(m_entity);
    }

    @Override
    public INetworkUserAction getPerformNetworkUserAction() {

        // Perform and redo send a full JSON snapshot of the entity as it is when called, while
        // undo needs only its id.
        JsonObject entityJson = DiagramJson.entityToJson(m_entity);
        return new CreateEntityMessage(entityJson);
    }

    @Override
    public INetworkUserAction getUndoNetworkUserAction() {
        return new RemoveEntityMessage(m_entity.getId());
    }

    @Override
    public INetworkUserAction getRedoNetworkUserAction() {

        JsonObject entityJson = DiagramJson.entityToJson(m_entity);
        return new CreateEntityMessage(entityJson);
    }

    public GraphicalEntity getEntity() {
        return m_entity;
    }
}
