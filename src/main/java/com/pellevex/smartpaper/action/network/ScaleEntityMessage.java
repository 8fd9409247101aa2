/*
 * Resizes one entity to a target width and height and moves it to a target point on another board.
 * The id, point, width and height travel under "id", "cp", "w" and "h". performAction scales the
 * entity about its position, then translates it by the offset between the target point and the
 * position read before scaling.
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

public class ScaleEntityMessage implements INetworkUserAction, NetworkJsonSerializer {

	/**
	 * A message made with the no-arg constructor keeps 1 for both until deserialize runs.
	 */
	float width = 1f;
	float height = 1f;
	String entityId;
	Point center;

	public ScaleEntityMessage() {

	}

	public ScaleEntityMessage(String entityId, com.torrolio.core.graphics.Point center,
			float width, float height) {
		super();
		this.entityId = entityId;
		this.center = center;
		this.width = width;
		this.height = height;
	}

	@Override
	public void performAction(DrawingBoard board) {
		GraphicalEntity entity = board.findEntityById(entityId);
		if (entity != null) {
			// This position is read before scaling, so the translate below measures from where the
			// entity was before the scale.
			Point currentCenter = entity.getPosition();

			// Each coefficient is target size over current size. Example: current width 40 and
			// target 80 give 2. A zero current dimension gives 1, which avoids dividing by zero.
			float widthCoef = entity.getBounds().getWidth() == 0 ? 1f : width / entity.getBounds().getWidth();
			float heightCoef = entity.getBounds().getHeight() == 0 ? 1f : height / entity.getBounds().getHeight();

			entity.scale(entity.getPosition(), widthCoef, heightCoef);

			// Example: position before scaling (10,10) and target (25,0) give
			// translateWithConnectors(15,-10), applied after the scale.
			entity.translateWithConnectors(center.x - currentCenter.x, center.y - currentCenter.y);
		}
	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		json.addProperty("id", entityId);
		json.add("cp", GeometryJson.pointToJson(center));
		json.addProperty("w", width);
		json.addProperty("h", height);
		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		entityId = json.get("id").getAsString();
		center = GeometryJson.jsonToPoint(json.get("cp").getAsJsonObject());
		width = json.get("w").getAsFloat();
		height = json.get("h").getAsFloat();
	}

}
