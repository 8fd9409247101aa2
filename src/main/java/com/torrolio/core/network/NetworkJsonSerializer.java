/*
 * Lets an action write and read its own JSON payload instead of Gson reflection.
 */
package com.torrolio.core.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public interface NetworkJsonSerializer {

    JsonElement serialize();
    void deserialize(JsonObject jsonElement);
}
