/*
 * One method applies a received change to a given drawing board.
 */
package com.torrolio.core.network;

import com.torrolio.core.graphics.DrawingBoard;

public interface INetworkUserAction {

    void performAction(DrawingBoard drawingBoard);

}
