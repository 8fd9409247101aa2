/*
 * Sends newly created diagram units to another board. The constructor stores each entity,
 * connector and stroke as full JSON from DiagramJson, plus its id and a "ge", "gr" or "fs" tag.
 * Each kind goes into its own list. serialize and deserialize carry the lists under "eh", "rh" and
 * "sh". performAction rebuilds the units on the receiving board, adding entities first, then
 * connectors, then strokes.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.json.DiagramJson;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

import java.util.ArrayList;
import java.util.List;

public class UnitListCreateMessage implements INetworkUserAction, NetworkJsonSerializer {

    /**
     * All three lists stay null after the no-argument constructor until deserialize fills them.
     */
    List<UnitHolder> entityHolders;
    List<UnitHolder> relationshipHolders;
    List<UnitHolder> strokeHolders;

    public UnitListCreateMessage() {

    }

    /**
     * Connectors are converted first, but each kind lands in its own list, so this order does not
     * affect what performAction adds first.
     */
    public UnitListCreateMessage(List<GraphicalEntity> entities, List<GraphicalRelationship> connectors, List<Stroke> strokes) {

        entityHolders = new ArrayList<>();
        relationshipHolders = new ArrayList<>();
        strokeHolders = new ArrayList<>();

        for (GraphicalRelationship con: connectors) {
            UnitHolder holder = new UnitHolder();
            holder.id = con.getId();
            holder.type = "gr";
            holder.unitJson = DiagramJson.relationshipToJson(con);

            relationshipHolders.add(holder);
        }

        for (GraphicalEntity ent: entities) {
            UnitHolder holder = new UnitHolder();
            holder.id = ent.getId();
            holder.type = "ge";
            holder.unitJson = DiagramJson.entityToJson(ent);

            entityHolders.add(holder);
        }

        for (Stroke stroke : strokes) {
            UnitHolder holder = new UnitHolder();
            holder.id = stroke.getId();
            holder.type = "fs";
            holder.unitJson = DiagramJson.shapeToJson(stroke);

            strokeHolders.add(holder);
        }
    }

    @Override
    public void performAction(DrawingBoard drawingBoard) {

        // Entities are added before the connector list is processed, so each connector, which is
        // rebuilt with the board passed in, is built after every entity in this message is already
        // on the board; within each loop the holder's tag, not the list, picks the rebuild path,
        // and "fs" holders are ignored here.
        for (UnitHolder holder: entityHolders) {
            if ("ge".equals(holder.type)) {
                GraphicalEntity gEntity = DiagramJson.entityFromJson(holder.unitJson);
                // A null result from rebuilding skips the unit instead of adding it.
                if (gEntity != null) {
                    drawingBoard.addEntity(gEntity);
                }
            } else if ("gr".equals(holder.type)) {
                GraphicalRelationship gRelat = DiagramJson.relationshipFromJson(holder.unitJson, drawingBoard);

                if (gRelat != null) {
                    drawingBoard.addConnector(gRelat);
                }
            }
        }

        for (UnitHolder holder: relationshipHolders) {
            if ("ge".equals(holder.type)) {
                GraphicalEntity gEntity = DiagramJson.entityFromJson(holder.unitJson);
                if (gEntity != null) {
                    drawingBoard.addEntity(gEntity);
                }
            } else if ("gr".equals(holder.type)) {
                GraphicalRelationship gRelat = DiagramJson.relationshipFromJson(holder.unitJson, drawingBoard);

                if (gRelat != null) {
                    drawingBoard.addConnector(gRelat);
                }
            }
        }

        // Strokes go into the board's storage rather than through addEntity or addConnector.
        for (UnitHolder holder: strokeHolders) {
            if ("fs".equals(holder.type)) {
                Stroke stroke = DiagramJson.strokeFromJson(holder.unitJson, drawingBoard);

                if (stroke != null) {
                    drawingBoard.getStorage().attachStroke(stroke);
                }

            }
        }
    }

    /**
     * Keys "rh", "eh" and "sh" must match the names deserialize reads; it reads by name, so the
     * order in which they are written does not matter.
     */
    @Override
    public JsonElement serialize() {
        JsonObject json = new JsonObject();

        JsonArray holders = new JsonArray();

        for (UnitHolder holder: relationshipHolders) {
            holders.add(holder.serialize());
        }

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
     * unitJson is the unit's complete serialized form and is embedded as is under "json".
     */
    public static class UnitHolder {

        String id;
        String type;
        JsonObject unitJson;

        public JsonObject serialize() {
            JsonObject json = new JsonObject();

            json.addProperty("id", id);
            json.addProperty("type", type);
            json.add("json", unitJson);

            return json;
        }

        public void deserialize(JsonObject json) {
            this.id = json.get("id").getAsString();
            this.type = json.get("type").getAsString();
            this.unitJson = json.get("json").getAsJsonObject();
        }
    }
}
