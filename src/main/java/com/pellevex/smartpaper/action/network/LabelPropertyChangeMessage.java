/*
 * Sends new label text for one entity or relationship and sets that text on the matching item on
 * arrival. The constructor tags a Relation as "gr" and a GraphicalEntity as "ge" and keeps its id.
 * The fields travel under "id", "type" and "text". performAction looks the item up by tag and sets
 * the text only when the item is found.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Labeled;
import com.torrolio.core.graphics.Relation;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

public class LabelPropertyChangeMessage implements INetworkUserAction, NetworkJsonSerializer{

	String id;
	/**
	 * If the constructor gets an item of neither kind, these defaults stay and id stays null.
	 */
	String type = "ge";
	String text = "";

	public LabelPropertyChangeMessage() {
		//needed by serializer
	}

	public LabelPropertyChangeMessage(Labeled labeled, String newText) {
		// Relation is tested first, so an item that is both kinds is sent as "gr".
		if(labeled instanceof Relation){
			type = "gr";
			this.id = ((Relation) labeled).getId();
		}
		else if (labeled instanceof GraphicalEntity){
			type = "ge";
			this.id = ((GraphicalEntity) labeled).getId();
		}
		this.text = newText;

	}

	@Override
	public void performAction(DrawingBoard board) {
		if(type.equals("ge")){
			GraphicalEntity entity = board.findEntityById(id);
			if(entity != null){
				entity.getLabel().setText(text);
			}
		}
		else if (type.equals("gr")){
			GraphicalRelationship relationship = board.findConnectorById(id);
			if(relationship != null){
				relationship.getLabel().setText(text);
			}
		}

	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		json.addProperty("id", id);
		json.addProperty("type", type);
		json.addProperty("text", text);
		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		id = json.get("id").getAsString();
		type = json.get("type").getAsString();
		text = json.get("text").getAsString();
	}
}
