/*
 * Envelope that groups a message type, optional sender info and a list of actions, and converts
 * them to and from a JsonObject. Each action goes through the shared Gson instance, whose adapter
 * records the concrete class next to the data so readJson can rebuild the right action type.
 */
package com.torrolio.core.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class NetworkMessage {

    public enum MessageType{
        data,
        trace,
        webrtc,
        user
    }

    static Gson m_gson = new GsonBuilder()
            .registerTypeAdapter(INetworkUserAction.class, new NetworkUserActionAdapter()).create();

    /**
     * Defaults to data, which the constructors without a type keep, including the JSON one when
     * the input lacks a type key.
     */
    String m_type = MessageType.data.name();
    List<INetworkUserAction> m_actions = new ArrayList<INetworkUserAction>();
    NetworkUserInfo m_userInfo;

    public NetworkMessage(JsonObject json){
        readJson(json);
    }

    public NetworkMessage(MessageType type, NetworkUserInfo userInfo, INetworkUserAction... actions){
        this.m_type = type.name();
        this.m_userInfo = userInfo;
        for(INetworkUserAction action : actions) m_actions.add(action);
    }

    public NetworkMessage(NetworkUserInfo userInfo, INetworkUserAction... actions){
        m_userInfo = userInfo;
        for(INetworkUserAction action : actions) m_actions.add(action);
    }

    public String getType(){ return m_type; }
    public NetworkUserInfo getUserInfo(){ return m_userInfo; }
    public List<INetworkUserAction> getActions(){ return m_actions; }

    public JsonObject writeJson() {
        JsonObject json = new JsonObject();

        json.addProperty("type", m_type);
        if(m_userInfo!=null) json.add("user", m_userInfo.writeJson());

        JsonArray actionArray = new JsonArray();
        for(INetworkUserAction action : m_actions) actionArray.add(m_gson.toJsonTree(action, INetworkUserAction.class));

        // The key is m_actions, and readJson reads back the same key.
        json.add("m_actions", actionArray);
        return json;
    }

    public void readJson(JsonObject json) {
        if(json.has("type")){
            m_type = json.get("type").getAsString();
        }
        if(json.has("user")){
            m_userInfo = new NetworkUserInfo();
            m_userInfo.readJson(json.get("user").getAsJsonObject());
        }

        // Unlike type and user, the m_actions array must be present; each entry must be an object
        // in the adapter's CLASSNAME and INSTANCE form.
        JsonArray actionsArray = json.get("m_actions").getAsJsonArray();
        List<INetworkUserAction> actions = new ArrayList<>();
        for(int i=0; i < actionsArray.size(); i++){
            JsonObject a = actionsArray.get(i).getAsJsonObject();
            actions.add(m_gson.fromJson(a, INetworkUserAction.class));
        }
        // Replaces the list wholesale rather than appending to it.
        m_actions = actions;
    }
}
