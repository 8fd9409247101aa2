/*
 * Carries type, from, to and data strings; applying it leaves the drawing board unchanged.
 */
package com.torrolio.core.network;

import com.torrolio.core.graphics.DrawingBoard;

public class UserActionMessage implements INetworkUserAction {

    public enum Type{
        join,
        chat,
        exit,
        hello
    }


    public String type;
    public String from;
    public String to;
    public String data;

    @Override
    public void performAction(DrawingBoard drawingBoard) {

    }
}
