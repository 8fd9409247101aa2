/*
 * Sends an image id and its data as two strings, "imageId" and "imageData". On arrival both are
 * passed unchanged to the board's savePage. The no-arg constructor leaves both fields null until
 * deserialize fills them.
 */
package com.pellevex.smartpaper.action.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkJsonSerializer;

public class CustomImageMessage implements INetworkUserAction, NetworkJsonSerializer{
	String imageId;
	String imageData;

	public CustomImageMessage() {
		//for serializing
	}

	public CustomImageMessage(String imageId, String imageData) {
		this.imageId = imageId;
		this.imageData = imageData;
	}


	@Override
	public void performAction(DrawingBoard board) {
		board.savePage(imageId, imageData);
	}

	@Override
	public JsonElement serialize() {
		JsonObject json = new JsonObject();
		json.addProperty("imageId", imageId);
		json.addProperty("imageData", imageData);
		return json;
	}

	@Override
	public void deserialize(JsonObject json) {
		imageId = json.get("imageId").getAsString();
		imageData = json.get("imageData").getAsString();
	}

}
