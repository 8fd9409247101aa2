/*
 * Carries one chunk of a user's in-progress stroke and, when applied, grows, restarts or clears
 * that user's ink polyline, which is kept on the board as a PointBatch attachment keyed by user
 * id. A message built without a batch has no points and acts as the end-of-stroke signal. The
 * trackingId tells the receiver whether the points extend the current stroke or start a new one.
 */
package com.torrolio.core.network;

import com.google.gson.JsonArray;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.PointBatch;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.json.DiagramJson;

import java.util.ArrayList;

public class GestureTrackingMessage implements INetworkUserAction {

    /**
     * Stays 0 when no batch is given; the receiver compares it with the stored batch index to
     * choose between appending and replacing.
     */
    int trackingId = 0;
    String userId;
    JsonArray points;

    public GestureTrackingMessage(String userId, PointBatch chunk) {
        if(chunk!=null) {
            points = DiagramJson.pointsToJsonArray(chunk.nextChunk());
            trackingId = chunk.index;
        }
        this.userId = userId;
    }

    @Override
    public void performAction(DrawingBoard drawingBoard) {
        ArrayList<Point> polylinePoints = null;
        if(points!=null) polylinePoints = (ArrayList)DiagramJson.parsePointArray(points);

        PointBatch batch = (PointBatch) drawingBoard.getAttachments().get(userId);
        if(batch==null){
            // there is no current multi stroke; draw a new one
            if(polylinePoints!=null) {
                batch = new PointBatch();
                batch.index = trackingId;
                batch.source = new Polyline(polylinePoints);
                batch.source.setLineStyle(LineStyle.INK);
                drawingBoard.setAttachment(userId, batch);
            }
        }
        else{
            // multi stroke is active
            if(polylinePoints!=null) {
                // For example, a stored batch with index 3 and a message with trackingId 3
                // appends; trackingId 4 replaces the stroke.
                if(batch.index == trackingId) {
                    // the same multi stroke id, add up points
                    batch.source.addPoints(polylinePoints);
                }
                else {
                    // new multi stroke id, replace the old one
                    batch = new PointBatch();
                    batch.index = trackingId;
                    batch.source = new Polyline(polylinePoints);
                    batch.source.setLineStyle(LineStyle.INK);
                    drawingBoard.setAttachment(userId, batch);
                }
            }
            else{
                // multi stroke finishes, clear it
                drawingBoard.setAttachment(userId, (PointBatch) null);
            }
        }
    }
}
