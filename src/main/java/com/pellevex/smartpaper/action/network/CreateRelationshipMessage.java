/*
 * Carries one relationship as JSON to another board and adds it there as a connector. serialize
 * writes a version under "ver" and the relationship under "r", and deserialize reads both back.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.json.DiagramJson;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

public class CreateRelationshipMessage implements INetworkUserAction, NetworkJsonSerializer{

	String ver = "1.0";
	JsonObject m_relationship;

	public CreateRelationshipMessage() {

	}

	public CreateRelationshipMessage(JsonObject relationship) {
		m_relationship = relationship;
	}

	@Override
	public void performAction(DrawingBoard board) {
		GraphicalRelationship r = null;

		// Unlike entity decoding, this decoder also takes the board. A null result leaves the
		// board unchanged.
		r = DiagramJson.relationshipFromJson(m_relationship,board);

		if(r != null){
			board.addConnector(r);
		}
	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		json.addProperty("ver", ver);
		json.add("r", m_relationship);
		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		m_relationship = json.get("r").getAsJsonObject();
		ver = json.get("ver").getAsString();
	}

}
