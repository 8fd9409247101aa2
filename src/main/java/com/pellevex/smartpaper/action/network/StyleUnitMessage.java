/*
 * Sends style changes for diagram units between boards. The list constructor turns each style
 * state into a holder tagged "gr", "fs" or "ge" by the unit's runtime type. The holder records
 * stroke width, line style, fill and stroke color. serialize and deserialize move the holders
 * through a JSON array under "styles". On the receiving board, performAction uses the tag to pick
 * the lookup and then copies the four style values onto the unit it finds.
 */
package com.pellevex.smartpaper.action.network;

import com.pellevex.smartpaper.action.StyleUnitState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Stylable;
import com.torrolio.core.json.GeometryJson;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

import java.util.ArrayList;
import java.util.List;

public class StyleUnitMessage implements INetworkUserAction, NetworkJsonSerializer {

    /**
     * Null after the no-argument constructor until deserialize fills it.
     */
    List<StyleUnitHolder> styleHolders;

    public StyleUnitMessage() {

    }

    /**
     * The three instanceof checks are separate ifs, not else-ifs, so a unit matching more than one
     * type produces one holder per match, each with its own tag.
     */
    public StyleUnitMessage(List<StyleUnitState> entities) {
        styleHolders = new ArrayList<>();

        for (StyleUnitState styleUnitState: entities) {
            // Tagged "gr" so the receiver looks it up with findConnectorById.
            if (styleUnitState.m_styleUnit instanceof GraphicalRelationship) {
                StyleUnitHolder holder = new StyleUnitHolder();
                holder.id = ((GraphicalRelationship)styleUnitState.m_styleUnit).getId();
                holder.type = "gr";
                holder.fill = styleUnitState.m_styleUnit.getFillColor();
                holder.stroke = styleUnitState.m_styleUnit.getStrokeColor();
                holder.strokeType = styleUnitState.m_styleUnit.getStrokeType();
                holder.strokeWidth = styleUnitState.m_styleUnit.getStrokeWidth();

                styleHolders.add(holder);
            }

            // Tagged "fs" so the receiver looks it up in the board's stroke storage.
            if (styleUnitState.m_styleUnit instanceof Stroke) {
                StyleUnitHolder holder = new StyleUnitHolder();
                holder.id = ((Stroke)styleUnitState.m_styleUnit).getId();
                holder.type = "fs";
                holder.fill = styleUnitState.m_styleUnit.getFillColor();
                holder.stroke = styleUnitState.m_styleUnit.getStrokeColor();
                holder.strokeType = styleUnitState.m_styleUnit.getStrokeType();
                holder.strokeWidth = styleUnitState.m_styleUnit.getStrokeWidth();

                styleHolders.add(holder);
            }

            // Tagged "ge" so the receiver looks it up with findEntityById.
            if (styleUnitState.m_styleUnit instanceof GraphicalEntity) {
                StyleUnitHolder holder = new StyleUnitHolder();
                holder.id = ((GraphicalEntity)styleUnitState.m_styleUnit).getId();
                holder.type = "ge";
                holder.fill = styleUnitState.m_styleUnit.getFillColor();
                holder.stroke = styleUnitState.m_styleUnit.getStrokeColor();
                holder.strokeType = styleUnitState.m_styleUnit.getStrokeType();
                holder.strokeWidth = styleUnitState.m_styleUnit.getStrokeWidth();

                styleHolders.add(holder);
            }
        }
    }

    @Override
    public void performAction(DrawingBoard drawingBoard) {
        Stylable styleUnit = null;

        for (StyleUnitHolder holder: styleHolders) {
            // The tag alone decides which of the board's three lookups is used; the id is only
            // looked up there.
            if ("ge".equals(holder.type)) {
                styleUnit = drawingBoard.findEntityById(holder.id);
            } else if ("gr".equals(holder.type)) {
                styleUnit = drawingBoard.findConnectorById(holder.id);
            } else if ("fs".equals(holder.type)) {
                styleUnit = drawingBoard.getStorage().findStroke(holder.id);
            }

            // A unit that is not on this board is skipped.
            if (styleUnit != null) {
                styleUnit.setStrokeWidth(holder.strokeWidth);
                styleUnit.setStrokeType(holder.strokeType);
                // Fill and stroke color are null when the sender's JSON left them out, and are
                // passed on as null.
                styleUnit.setFillColor(holder.fill);
                styleUnit.setStrokeColor(holder.stroke);
            }
        }
    }

    @Override
    public JsonElement serialize() {

        JsonObject json = new JsonObject();

        JsonArray holders = new JsonArray();

        for (StyleUnitHolder holder: styleHolders) {
            holders.add(holder.serialize());
        }

        // The key "styles" must match the one deserialize reads.
        json.add("styles", holders);

        return json;
    }

    @Override
    public void deserialize(JsonObject json) {
        JsonArray holders = json.get("styles").getAsJsonArray();

        styleHolders = new ArrayList<>();

        for (JsonElement elem: holders) {
            StyleUnitHolder holder = new StyleUnitHolder();
            holder.deserialize(elem.getAsJsonObject());
            styleHolders.add(holder);
        }
    }

    public static class StyleUnitHolder {

        String id;
        String type; //fs:freestroke, gr: graphical relationship, ge: graphical entity
        LineStyle strokeType;
        float strokeWidth;
        Color fill;
        Color stroke;

        public JsonObject serialize() {
            JsonObject json = new JsonObject();

            json.addProperty("id", id);
            json.addProperty("type", type);
            // Line style travels as its enum name and is read back through LineStyle.parse.
            json.addProperty("strokeType", strokeType.name());
            json.addProperty("swidth", strokeWidth);

            // Null colors are left out of the JSON entirely, and deserialize restores them as null
            // by checking has().
            if (fill != null) {
                json.add("fill", GeometryJson.colorToJson(fill));
            }
            if (stroke != null) {
                json.add("stroke", GeometryJson.colorToJson(stroke));
            }

            return json;
        }

        public void deserialize(JsonObject json) {

            this.id = json.get("id").getAsString();
            this.type = json.get("type").getAsString();
            this.strokeType = LineStyle.parse(json.get("strokeType").getAsString());
            this.strokeWidth = json.get("swidth").getAsFloat();

            // An absent key leaves the color field at its default null.
            if (json.has("fill")) {
                this.fill = GeometryJson.jsonToColor(json.get("fill").getAsJsonObject());
            }
            if (json.has("stroke")) {
                this.stroke = GeometryJson.jsonToColor(json.get("stroke").getAsJsonObject());
            }
        }
    }
}
