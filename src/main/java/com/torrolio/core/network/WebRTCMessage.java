/*
 * Carries id, type, data, label, sender and recipient fields; performAction leaves the drawing
 * board unchanged, so it only transports values.
 */
package com.torrolio.core.network;

import com.torrolio.core.graphics.DrawingBoard;

public class WebRTCMessage implements INetworkUserAction {

    public enum Type{
        init,
        offer,
        answer,
        candidate
    }

    public String id;
    public String type;
    public String data;
    public int label;

    public String from;
    public String to;

    @Override
    public void performAction(DrawingBoard drawingBoard) {

    }
}
