/*
 * Sends the label colour and font size of several labelled items and applies them to the matching
 * entities or relationships on arrival. The constructor turns each LabelAttributeState into a
 * holder tagged "gr" for a GraphicalRelationship or "ge" for a GraphicalEntity. serialize packs
 * the holders into the "uh" array and deserialize restores them. performAction finds each holder's
 * item by tag and id, sets its colour and font size, and refreshes the label.
 */
package com.pellevex.smartpaper.action.network;

import com.pellevex.smartpaper.action.LabelAttributeState;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Labeled;
import com.torrolio.core.json.GeometryJson;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

import java.util.ArrayList;
import java.util.List;

public class LabelAttributeMessage implements INetworkUserAction, NetworkJsonSerializer {

	List<LabelAttributeHolder> unitHolders;

	public LabelAttributeMessage() {
		//for serialization
	}

	public LabelAttributeMessage(List<LabelAttributeState> labelStates) {
		this.unitHolders = new ArrayList<LabelAttributeMessage.LabelAttributeHolder>();
		for(LabelAttributeState state: labelStates){
			// The two checks are independent. An item that is both kinds gives two holders, and an
			// item of neither kind gives none and is not sent.
			if(state.m_labelUnit instanceof GraphicalRelationship){
				LabelAttributeHolder connectorAttribute = new LabelAttributeHolder();
				connectorAttribute.id = ((GraphicalRelationship) state.m_labelUnit).getId();
				connectorAttribute.type = "gr";
				connectorAttribute.color = state.m_labelUnit.getLabel().getColor();
				connectorAttribute.size = state.m_labelUnit.getLabel().getFont().size;
				unitHolders.add(connectorAttribute);
			}
			if(state.m_labelUnit instanceof GraphicalEntity){
				LabelAttributeHolder entityAttribute = new LabelAttributeHolder();
				entityAttribute.id = ((GraphicalEntity) state.m_labelUnit).getId();
				entityAttribute.type = "ge";
				entityAttribute.color = state.m_labelUnit.getLabel().getColor();
				entityAttribute.size = state.m_labelUnit.getLabel().getFont().size;
				unitHolders.add(entityAttribute);
			}
		}
	}

	@Override
	public void performAction(DrawingBoard board) {
		Labeled labeled = null;
		for(LabelAttributeHolder attribute: unitHolders){
			// With the literal first, a null type compares false instead of throwing.
			if("ge".equals(attribute.type)){
				labeled = board.findEntityById(attribute.id);
			}
			else if("gr".equals(attribute.type)){
				labeled = board.findConnectorById(attribute.id);
			}

			// A null from either lookup skips that holder's changes.
			if(labeled != null){
				labeled.getLabel().setColor(attribute.color);
				// The size is written straight into the label's font object. The refresh comes
				// after both colour and size are set.
				labeled.getLabel().getFont().size = attribute.size;
				labeled.getLabel().refresh();
			}
		}
	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		JsonArray holdersArray = new JsonArray();
		for(LabelAttributeHolder holder: unitHolders){
			holdersArray.add(holder.serialize());
		}
		json.add("uh", holdersArray);
		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		JsonArray holdersArray = json.get("uh").getAsJsonArray();
		unitHolders = new ArrayList<LabelAttributeMessage.LabelAttributeHolder>();
		for(JsonElement item: holdersArray){
			LabelAttributeHolder holder = new LabelAttributeHolder();
			holder.deserialize(item.getAsJsonObject());
			unitHolders.add(holder);
		}
	}

	/**
	 * Holds the id, the "ge" or "gr" tag, the colour and the int font size of one label. The
	 * colour is stored as a nested GeometryJson object under "color".
	 */
	public static class LabelAttributeHolder{
		Color color;
		int size;
		String type;
		String id;

		/**
		 * It is private, but LabelAttributeMessage can still call it because an enclosing class
		 * may use its nested class's private members.
		 */
		private JsonObject serialize(){
			JsonObject jsonHolder = new JsonObject();
			jsonHolder.add("color", GeometryJson.colorToJson(color));
			jsonHolder.addProperty("type", type);
			jsonHolder.addProperty("size", size);
			jsonHolder.addProperty("id", id);
			return jsonHolder;
		}

		private void deserialize(JsonObject jsonHolder){
			color = GeometryJson.jsonToColor(jsonHolder.get("color").getAsJsonObject());
			type = jsonHolder.get("type").getAsString();
			id = jsonHolder.get("id").getAsString();
			size = jsonHolder.get("size").getAsInt();
		}
	}


}
