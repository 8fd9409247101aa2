/*
 * Holds a message's text, an int type code and a Gson JSON object payload.
 */
package com.pellevex.smartpaper.network;

import com.google.gson.JsonObject;

public class MessageItem{
    public String message;
    public int messageType;
    public JsonObject jsonInfo;
}
