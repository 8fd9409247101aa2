/*
 * Holds a user's name, view pan and zoom and a permission value, and copies them to and from a
 * flat JSON object.
 */
package com.torrolio.core.network;

import com.google.gson.JsonObject;

public class NetworkUserInfo {

    public String username;
    public float panx = 0;
    public float pany = 0;
    public float zoom = 1.0f;
    public int permission = 0;

    public JsonObject writeJson() {
        JsonObject json = new JsonObject();

        json.addProperty("username", username);
        json.addProperty("panx", panx);
        json.addProperty("pany", pany);
        json.addProperty("zoom", zoom);
        json.addProperty("permission", permission);

        return json;
    }

    /**
     * All five keys must be present; a missing key makes get return null and the chained read
     * fail.
     */
    public void readJson(JsonObject user) {
        this.username = user.get("username").getAsString();
        this.panx = user.get("panx").getAsFloat();
        this.pany = user.get("pany").getAsFloat();
        this.zoom = user.get("zoom").getAsFloat();
        this.permission = user.get("permission").getAsInt();
    }
}
