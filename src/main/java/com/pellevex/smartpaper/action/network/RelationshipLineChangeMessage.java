/*
 * Replaces the route points of one relationship on another board. The id and the point list travel
 * under "id" and "points" through GeometryJson. performAction finds the connector, sets the points
 * on its inner path and refreshes it. It does nothing when the id is not found.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.json.GeometryJson;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

import java.util.List;

public class RelationshipLineChangeMessage implements INetworkUserAction, NetworkJsonSerializer {

	String id;
	List<Point> points;

	public RelationshipLineChangeMessage() {

	}

	public RelationshipLineChangeMessage(String id, List<Point> points) {
		super();
		this.id = id;
		this.points = points;
	}

	@Override
	public void performAction(DrawingBoard board) {
		GraphicalRelationship re = board.findConnectorById(id);
		if(re != null){
			// This uses the same getPath().getPath().setPoints chain as EntityTransformMessage.
			// The refresh runs only after the new points are in place.
			re.getPath().getPath().setPoints(points);
			re.refresh();
		}
	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		json.addProperty("id", id);
		json.add("points", GeometryJson.pointsToJson(points));
		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		this.id = json.get("id").getAsString();
		this.points = GeometryJson.jsonToPoints(json.get("points").getAsJsonArray());
	}

}
