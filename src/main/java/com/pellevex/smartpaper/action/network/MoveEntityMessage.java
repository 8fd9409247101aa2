/*
 * Moves one entity, together with its connectors, to a sent point on another board. The id and
 * point travel under "id" and "cp". performAction translates the entity by the difference between
 * that point and the entity's current position.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.json.GeometryJson;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

public class MoveEntityMessage implements INetworkUserAction, NetworkJsonSerializer {

	String entityId;
	Point center;

	public MoveEntityMessage() {

	}

	public MoveEntityMessage(String entityId, com.torrolio.core.graphics.Point center) {
		super();
		this.entityId = entityId;
		this.center = center;
	}

	@Override
	public void performAction(DrawingBoard board) {
		GraphicalEntity entity = board.findEntityById(entityId);
		if(entity != null){
			// The offset is measured from getPosition. Example: position (5,5) and sent point
			// (20,-5) give translateWithConnectors(15,-10). An unknown id is ignored.
			Point currentCenter = entity.getPosition();
			entity.translateWithConnectors(center.x-currentCenter.x,center.y-currentCenter.y);
		}
	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		json.addProperty("id", entityId);
		json.add("cp", GeometryJson.pointToJson(center));
		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		entityId = json.get("id").getAsString();
		center = GeometryJson.jsonToPoint(json.get("cp").getAsJsonObject());
	}

}
