package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

/**
 * Network action that takes a stroke, found by id, off free drawing.
 */
public class RemoveFreeStrokeMessage implements INetworkUserAction, NetworkJsonSerializer{

	String m_id;

	public RemoveFreeStrokeMessage() {

	}

	public RemoveFreeStrokeMessage(String strokeId) {
		m_id = strokeId;
	}

	@Override
	public void performAction(DrawingBoard board) {
		Stroke s = board.getStorage().findStroke(m_id);
		if(s != null){
			//the tag holds the id of the entity the stroke belongs to
			if(s.getTag() != null){
				// A stroke whose tagged entity still exists is removed from that entity's note as
				// well. If that entity is gone, the stroke is removed from the storage only.
				GraphicalEntity ge = board.findEntityById(s.getTag());
				if (ge != null) {
					board.getStorage().removeStrokeFrom(s, ge);
				}
				else{
					board.getStorage().detachStroke(s);
				}
			}
			else{
				board.getStorage().detachStroke(s);
			}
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
