/*
 * Removes one entity, named by its id, from another board. Only the id travels, under "id".
 * performAction looks the entity up and removes it, so an id with no matching entity is ignored.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

public class RemoveEntityMessage implements INetworkUserAction, NetworkJsonSerializer{

	String m_id;

	public RemoveEntityMessage() {

	}

	public RemoveEntityMessage(String entityId) {
		m_id = entityId;
	}

	@Override
	public void performAction(DrawingBoard board) {
		GraphicalEntity e;
		e = board.findEntityById(m_id);

		if(e != null){
			board.removeEntity(e);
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
