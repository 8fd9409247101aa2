/*
 * Removes one relationship, named by its id, from another board. Only the id is sent, under "id".
 * performAction looks up the connector and removes it, and an id that finds no connector leaves
 * the board unchanged.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

public class RemoveRelationshipMessage implements INetworkUserAction, NetworkJsonSerializer{

	String m_id;

	public RemoveRelationshipMessage() {

	}

	public RemoveRelationshipMessage(String relationshipId) {
		m_id = relationshipId;
	}

	@Override
	public void performAction(DrawingBoard board) {
		GraphicalRelationship r;
		r = board.findConnectorById(m_id);

		if(r != null){
			board.removeConnector(r);
		}
	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		json.addProperty("id", m_id);
		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		m_id = json.get("id").getAsString();
	}

}
