/*
 * Adds a free stroke to the drawing board's storage as an undoable action with matching network
 * messages. perform stores the stroke on its own or, when an entity was set, attached to that
 * entity, and keeps the stroke that storage returns in place of the one passed in. Undo detaches
 * and redo reattaches that stored stroke, and the messages send its JSON or its id.
 */
package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.CreateFreeStrokeMessage;
import com.pellevex.smartpaper.action.network.RemoveFreeStrokeMessage;
import com.torrolio.core.action.Action;
import com.torrolio.core.json.DiagramJson;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

public class FreeStrokeCreateActionCallback implements Action, NetworkUserActionCallback {
    Stroke m_textStroke;
    GraphicalEntity m_entity;
    private DrawingBoard m_drawingData;

    public FreeStrokeCreateActionCallback(DrawingBoard drawingData) {
        m_drawingData = drawingData;
    }

    public FreeStrokeCreateActionCallback setDrawingData(DrawingBoard drawingData) {
        m_drawingData = drawingData;
        return this;
    }

    public void setTextStroke(Stroke textStroke) {
        m_textStroke = textStroke;
    }

    public void setEntity(GraphicalEntity entity) {
        m_entity = entity;
    }

    @Override
    public void perform() {
        // With no entity set the stroke goes into storage on its own through addCopy; otherwise
        // addStrokeTo ties it to m_entity.
        if (m_entity == null) {
            // The field is replaced by what storage returns, so undo, redo and the messages all
            // work on the stored stroke rather than the caller's object.
            m_textStroke = m_drawingData.getStorage().addCopy(m_textStroke);
        } else {
            m_textStroke = m_drawingData.getStorage().addStrokeTo(m_textStroke, m_entity);
        }
    }

    @Override
    public void undo() {
        // Detaching keeps the stroke object, so redo can attach that same stroke again.
        m_drawingData.getStorage().detachStroke(m_textStroke);
    }

    @Override
    public void redo() {
        m_drawingData.getStorage().attachStroke(m_textStroke);
    }

    @Override
    public INetworkUserAction getPerformNetworkUserAction() {
        return new CreateFreeStrokeMessage(DiagramJson.strokeToJson(m_textStroke));
    }

    @Override
    public INetworkUserAction getUndoNetworkUserAction() {
        return new RemoveFreeStrokeMessage(m_textStroke.getId());
    }

    @Override
    public INetworkUserAction getRedoNetworkUserAction() {
        return new CreateFreeStrokeMessage(DiagramJson.strokeToJson(m_textStroke));
    }

    public GraphicalEntity getEntity() {
        return m_entity;
    }

}
