/*
 * Shows or removes a user's pointer marker, stored on the board under the user id.
 */
package com.torrolio.core.network;

import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Ellipse;
import com.torrolio.core.graphics.shape.Shape;

import java.util.Arrays;

public class PointerTrackingMessage implements INetworkUserAction {

    Point point = null;
    String userId;

    public PointerTrackingMessage(String userId, Point pointer) {
        this.point = pointer;
        this.userId = userId;
    }

    @Override
    public void performAction(DrawingBoard drawingBoard) {
        // A null point is how the sender signals that the pointer is gone, so the user's entry is
        // set to null.
        if(point==null){
            drawingBoard.setEntityIndex(userId, null);
        }
        else {
            // Builds a blue ellipse at the point, labeled with the first character of userId;
            // substring needs a non-empty userId.
            Ellipse ellipse = new Ellipse(point, 20, 20);
            ellipse.setStroke(Palette.BLUE);
            GraphicalEntity pointerEntity = new GraphicalEntity("pointer", Arrays.<Shape>asList(ellipse));
            pointerEntity.getLabel().setText(userId.substring(0, 1));
            drawingBoard.setEntityIndex(userId, pointerEntity);
        }
    }
}
