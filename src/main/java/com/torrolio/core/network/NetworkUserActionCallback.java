/*
 * Actions implementing this supply the network messages sent after perform, undo and redo.
 */
package com.torrolio.core.network;

public interface NetworkUserActionCallback {

    INetworkUserAction getPerformNetworkUserAction();
    INetworkUserAction getUndoNetworkUserAction();
    INetworkUserAction getRedoNetworkUserAction();
}
