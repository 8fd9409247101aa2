/*
 * Carries a move-and-resize of free strokes from one drawing board to another. The set-based
 * constructor records each stroke's id, center, width and height. serialize writes these records
 * to JSON, and on the receiving side deserialize rebuilds them. performAction then finds each
 * stroke by id and moves and rescales it to match the recorded geometry. Only a holder list filled
 * by the set constructor or by deserialize lets serialize or performAction run, so the no-argument
 * constructor must be followed by deserialize.
 */
package com.pellevex.smartpaper.action.network;

import com.pellevex.smartpaper.action.FreeStrokeState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.json.GeometryJson;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StrokeTransformMessage implements INetworkUserAction, NetworkJsonSerializer {

    /**
     * Null after the no-argument constructor until deserialize fills it.
     */
    List<StrokeUnitHolder> strokeHolders;

    public StrokeTransformMessage() {

    }

    /**
     * Geometry is captured now, so later edits to the strokes are not reflected in this message;
     * list order follows the set's iteration order, but each holder is applied on its own by id.
     */
    public StrokeTransformMessage(Set<FreeStrokeState> entities) {

        strokeHolders = new ArrayList<>();

        for (FreeStrokeState entityState: entities) {
            StrokeUnitHolder holder = new StrokeUnitHolder(entityState.m_stroke);
            strokeHolders.add(holder);
        }
    }

    @Override
    public void performAction(DrawingBoard drawingBoard) {
        // Ids with no matching stroke on this board are skipped.
        for (StrokeUnitHolder holder: strokeHolders) {
            Stroke stroke = drawingBoard.getStorage().findStroke(holder.id);
            if (stroke != null) {
                // move onto the transmitted center, then rescale to the transmitted size
                Point p = stroke.getCenter();
                // Translation puts the current center on the sent one, e.g. current center (10,10)
                // and sent (15,12) gives translate(5,2).
                stroke.translate(holder.center.x - p.x, holder.center.y - p.y);
                float width = stroke.getWidth();
                float height = stroke.getHeight();
                // Scale is sent size over current size, e.g. sent width 60 over current 40 gives
                // 1.5; a zero current dimension uses factor 1 instead of dividing by zero, and
                // scaling about the sent center, where the stroke now sits, keeps it in place.
                stroke.scaleAbout(holder.center, width == 0 ? 1f : holder.width / width,
                        height == 0 ? 1f : holder.height / height);
            }
        }
    }

    @Override
    public JsonElement serialize() {

        JsonObject json = new JsonObject();

        JsonArray holders = new JsonArray();

        for (StrokeUnitHolder holder: strokeHolders) {
            holders.add(holder.serialize());
        }

        // The key "sh" must match the one deserialize reads.
        json.add("sh", holders);

        return json;
    }

    @Override
    public void deserialize(JsonObject json) {
        JsonArray holders = json.get("sh").getAsJsonArray();

        strokeHolders = new ArrayList<>();

        for (JsonElement elem: holders) {
            StrokeUnitHolder holder = new StrokeUnitHolder();
            holder.deserialize(elem.getAsJsonObject());
            strokeHolders.add(holder);
        }
    }

    public static class StrokeUnitHolder {

        String id;
        Point center;
        float width;
        float height;

        public StrokeUnitHolder() {

        }

        /**
         * Snapshot of one stroke: id for lookup, plus the target center and size that
         * performAction restores.
         */
        public StrokeUnitHolder(Stroke stroke) {
            this.id = stroke.getId();
            this.center = stroke.getCenter();
            this.width = stroke.getWidth();
            this.height = stroke.getHeight();
        }

        public JsonObject serialize() {
            JsonObject json = new JsonObject();

            json.addProperty("id", id);
            json.add("c", GeometryJson.pointToJson(center));
            json.addProperty("w", width);
            json.addProperty("h", height);

            return json;
        }

        public void deserialize(JsonObject json) {

            this.id = json.get("id").getAsString();
            this.center = GeometryJson.jsonToPoint(json.get("c").getAsJsonObject());
            this.width = json.get("w").getAsFloat();
            this.height = json.get("h").getAsFloat();
        }
    }
}
