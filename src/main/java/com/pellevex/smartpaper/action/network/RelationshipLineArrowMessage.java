/*
 * Sets the arrow style at one end of a relationship's path on another board. The Arrow value picks
 * the end, and the ArrowType is the style applied there. Both enums travel by name() under "a" and
 * "at" and are restored through Arrow.map and ArrowType.map.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.shape.extra.Arrow;
import com.torrolio.core.graphics.shape.extra.ArrowType;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

public class RelationshipLineArrowMessage implements INetworkUserAction, NetworkJsonSerializer {
	String id;
	Arrow arrow;
	ArrowType arrowType;


	public RelationshipLineArrowMessage() {

	}

	public RelationshipLineArrowMessage(String id, Arrow arrow, ArrowType arrowType) {
		this.id = id;
		this.arrow = arrow;
		this.arrowType = arrowType;
	}

	@Override
	public void performAction(DrawingBoard board) {
		GraphicalRelationship relationship = board.findConnectorById(id);
		if (relationship != null) {
			// A sets the start type and B sets the end type. Any other Arrow value changes neither
			// end, but the relationship is still refreshed.
			if (this.arrow == Arrow.A)
				relationship.getPath().setStartType(arrowType);
			if (this.arrow == Arrow.B)
				relationship.getPath().setEndType(arrowType);
			relationship.refresh();
		}
	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		json.addProperty("at", arrowType.name());
		json.addProperty("a", arrow.name());
		json.addProperty("id", id);
		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		id = json.get("id").getAsString();
		// The lookups use the name() strings that serialize wrote.
		arrowType = ArrowType.map.get(json.get("at").getAsString());
		arrow = Arrow.map(json.get("a").getAsString());
	}

}
