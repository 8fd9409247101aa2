/*
 * Sends one freehand stroke as JSON under "stroke" and attaches it to the receiving board's
 * storage. performAction rebuilds the Stroke through DiagramJson, passing the board, and attaches
 * it only when both the stored JSON and the rebuilt stroke are non-null.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.json.DiagramJson;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

public class CreateFreeStrokeMessage implements INetworkUserAction, NetworkJsonSerializer {
	JsonObject stroke;

	public CreateFreeStrokeMessage() {

	}

	public CreateFreeStrokeMessage(JsonObject stroke) {
		this.stroke = stroke;
	}

	@Override
	public void performAction(DrawingBoard board) {
		Stroke strokeObj;
		// Guards a message made with the no-arg constructor that never went through deserialize.
		if (stroke != null) {
			strokeObj = DiagramJson.strokeFromJson(stroke, board);
			if (strokeObj != null)
				board.getStorage().attachStroke(strokeObj);
		}
	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		json.add("stroke", stroke);
		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		stroke = json.get("stroke").getAsJsonObject();
	}

}
