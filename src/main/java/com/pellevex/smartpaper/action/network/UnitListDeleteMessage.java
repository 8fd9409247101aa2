/*
 * Sends the deletion of diagram units to another board. The constructor keeps only each unit's id
 * and a "ge", "gr" or "fs" tag, in separate lists for entities, connectors and strokes. serialize
 * and deserialize carry the lists under "rh", "eh" and "sh". On the receiving board, performAction
 * removes connectors first, then entities, then detaches strokes from storage.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

import java.util.ArrayList;
import java.util.List;

public class UnitListDeleteMessage implements INetworkUserAction, NetworkJsonSerializer {

    /**
     * All three lists stay null after the no-argument constructor until deserialize fills them.
     */
    List<UnitHolder> entityHolders;
    List<UnitHolder> relationshipHolders;
    List<UnitHolder> strokeHolders;

    public UnitListDeleteMessage() {

    }

    /**
     * No unit content is stored, only what the receiver needs to find each unit.
     */
    public UnitListDeleteMessage(List<GraphicalEntity> entities, List<GraphicalRelationship> connectors, List<Stroke> strokes) {

        entityHolders = new ArrayList<>();
        relationshipHolders = new ArrayList<>();
        strokeHolders = new ArrayList<>();

        for (GraphicalRelationship con: connectors) {
            UnitHolder holder = new UnitHolder();
            holder.id = con.getId();
            holder.type = "gr";

            relationshipHolders.add(holder);
        }

        for (GraphicalEntity ent: entities) {
            UnitHolder holder = new UnitHolder();
            holder.id = ent.getId();
            holder.type = "ge";

            entityHolders.add(holder);
        }

        for (Stroke stroke : strokes) {
            UnitHolder holder = new UnitHolder();
            holder.id = stroke.getId();
            holder.type = "fs";

            strokeHolders.add(holder);
        }
    }

    @Override
    public void performAction(DrawingBoard drawingBoard) {

        // Connectors are removed before entities; the tag, not the list, picks the remove call,
        // and each lookup result is passed straight to removeEntity or removeConnector.
        for (UnitHolder holder: relationshipHolders) {
            if ("ge".equals(holder.type)) {
                drawingBoard.removeEntity(drawingBoard.findEntityById(holder.id));
            } else if ("gr".equals(holder.type)) {
                drawingBoard.removeConnector(drawingBoard.findConnectorById(holder.id));
            }
        }

        for (UnitHolder holder: entityHolders) {
            if ("ge".equals(holder.type)) {
                drawingBoard.removeEntity(drawingBoard.findEntityById(holder.id));
            } else if ("gr".equals(holder.type)) {
                drawingBoard.removeConnector(drawingBoard.findConnectorById(holder.id));
            }
        }

        // Strokes are found in and detached from the board's storage, not removed through the
        // board itself.
        for (UnitHolder holder: strokeHolders) {
            if ("fs".equals(holder.type)) {
                Stroke stroke = drawingBoard.getStorage().findStroke(holder.id);

                drawingBoard.getStorage().detachStroke(stroke);
            }
        }
    }

    @Override
    public JsonElement serialize() {
        JsonObject json = new JsonObject();

        JsonArray holders = new JsonArray();

        for (UnitHolder holder: relationshipHolders) {
            holders.add(holder.serialize());
        }

        // Keys "rh", "eh" and "sh" must match the names deserialize reads.
        json.add("rh", holders);

        holders = new JsonArray();

        for (UnitHolder holder: entityHolders) {
            holders.add(holder.serialize());
        }

        json.add("eh", holders);

        JsonArray strokeHolders = new JsonArray();

        for (UnitHolder holder: this.strokeHolders) {
            strokeHolders.add(holder.serialize());
        }

        json.add("sh", strokeHolders);

        return json;
    }

    @Override
    public void deserialize(JsonObject json) {
        JsonArray strokeHolders = json.get("sh").getAsJsonArray();

        this.strokeHolders = new ArrayList<>();

        for (JsonElement elem: strokeHolders) {
            UnitHolder holder = new UnitHolder();
            holder.deserialize(elem.getAsJsonObject());
            this.strokeHolders.add(holder);
        }

        JsonArray holders = json.get("eh").getAsJsonArray();

        entityHolders = new ArrayList<>();

        for (JsonElement elem: holders) {
            UnitHolder holder = new UnitHolder();
            holder.deserialize(elem.getAsJsonObject());
            entityHolders.add(holder);
        }

        holders = json.get("rh").getAsJsonArray();

        relationshipHolders = new ArrayList<>();

        for (JsonElement elem: holders) {
            UnitHolder holder = new UnitHolder();
            holder.deserialize(elem.getAsJsonObject());
            relationshipHolders.add(holder);
        }
    }

    /**
     * Unlike the create message's holder, this one has no JSON body, since only the id is needed
     * to find each unit to remove.
     */
    public static class UnitHolder {

        String id;
        String type;

        public JsonObject serialize() {
            JsonObject json = new JsonObject();

            json.addProperty("id", id);
            json.addProperty("type", type);

            return json;
        }

        public void deserialize(JsonObject json) {
            this.id = json.get("id").getAsString();
            this.type = json.get("type").getAsString();
        }
    }
}
