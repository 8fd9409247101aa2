/*
 * Extends the action history so that each local perform, undo and redo is also sent to a client as
 * a data message, when the action implements NetworkUserActionCallback and a client is set. The
 * local history step runs first in each override, so the board changes even without a client.
 * Pointer and stroke tracking bypass the history and go out through a separate trace send.
 */
package com.torrolio.core.network;

import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.action.Action;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.PointBatch;

public class NetworkActionManager extends ActionHistory {

    public interface NetworkClient {

        void send(NetworkMessage.MessageType type, INetworkUserAction... actions);
        void sendTrace(INetworkUserAction... actions);
    }

    private NetworkClient m_client;

    /**
     * Returns this so setup can be chained; passing null turns off all sending.
     */
    public NetworkActionManager setClient(NetworkClient client){
        this.m_client = client;
        return this;
    }

    public NetworkClient getClient(){
        return m_client;
    }

    @Override
    public void performAction(Action action) {
        super.performAction(action);

        if(action instanceof NetworkUserActionCallback && m_client!=null){
            INetworkUserAction  networkUserAction = ((NetworkUserActionCallback) action).getPerformNetworkUserAction();
            m_client.send(NetworkMessage.MessageType.data, networkUserAction);
        }
    }

    @Override
    public void performActionAndSave(Action action) {
        super.performActionAndSave(action);

        if(action instanceof NetworkUserActionCallback && m_client!=null){
            INetworkUserAction  networkUserAction = ((NetworkUserActionCallback) action).getPerformNetworkUserAction();
            m_client.send(NetworkMessage.MessageType.data, networkUserAction);
        }
    }

    @Override
    public Action undo() {
        // If super.undo returns null, instanceof is false and nothing is sent.
        Action action = super.undo();
        if(m_client!=null){
            if(action instanceof NetworkUserActionCallback){
                INetworkUserAction  networkUserAction = ((NetworkUserActionCallback) action).getUndoNetworkUserAction();
                m_client.send(NetworkMessage.MessageType.data, networkUserAction);
            }
        }
        return action;
    }

    @Override
    public Action redo() {
        Action action = super.redo();
        if(m_client!=null){
            if(action instanceof NetworkUserActionCallback){
                INetworkUserAction  networkUserAction = ((NetworkUserActionCallback) action).getRedoNetworkUserAction();
                m_client.send(NetworkMessage.MessageType.data, networkUserAction);
            }
        }
        return action;
    }

    /**
     * Runs only the history's perform step, skipping the send done by this class's performAction
     * override.
     */
    public void performActionWithoutNetwork(Action action) {
        super.performAction(action);
    }

    /**
     * Sends the gesture and pointer messages together in one trace call; a null multiStroke yields
     * a gesture message without points, which ends the remote stroke, and a null pointer removes
     * the remote pointer marker. Nothing is sent without a client.
     */
    public void performTracking(String userId, Point pointer, PointBatch multiStroke) {
        if(m_client!=null) {
            GestureTrackingMessage gestureMsg = new GestureTrackingMessage(userId, multiStroke);
            PointerTrackingMessage pointerMsg = new PointerTrackingMessage(userId, pointer);
            m_client.sendTrace(gestureMsg, pointerMsg);
        }
    }
}
