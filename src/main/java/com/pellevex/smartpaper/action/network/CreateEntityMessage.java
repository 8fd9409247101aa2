/*
 * Carries one diagram entity as JSON to another board and adds it there. serialize writes a
 * version string under "ver" and the entity under "e", and deserialize reads both back.
 * performAction rebuilds the entity through DiagramJson and adds it to the board only when that
 * gives a non-null result.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.json.DiagramJson;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

public class CreateEntityMessage implements INetworkUserAction, NetworkJsonSerializer{

	/**
	 * Sent with every message and overwritten by deserialize, so a received message holds the
	 * sender's value.
	 */
	String ver = "1.0";
	JsonObject m_entity;

	public CreateEntityMessage() {

	}

	public CreateEntityMessage(JsonObject entity) {
		m_entity = entity;
	}

	@Override
	public void performAction(DrawingBoard board) {
		GraphicalEntity e;
		e = DiagramJson.entityFromJson(m_entity);

		if(e != null){
			board.addEntity(e);
		}
	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		json.addProperty("ver", ver);
		json.add("e", m_entity);
		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		// Gson's get returns null for a missing key, so a payload without "e" or "ver" throws here
		// instead of keeping the defaults.
		m_entity = json.get("e").getAsJsonObject();
		ver = json.get("ver").getAsString();
	}

}
