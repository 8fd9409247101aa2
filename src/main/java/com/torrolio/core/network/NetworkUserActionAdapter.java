/*
 * Converts INetworkUserAction values to and from a wrapper object with a CLASSNAME and an INSTANCE
 * field, so the concrete action type survives a JSON round trip. Known action classes are written
 * under short names from a two-way map and resolved back to canonical class names when read; other
 * classes travel under their full canonical name. Actions implementing NetworkJsonSerializer write
 * and read their own payload, and all others go through Gson's reflection.
 */
package com.torrolio.core.network;

import com.pellevex.smartpaper.action.network.CreateEntityMessage;
import com.pellevex.smartpaper.action.network.CreateFreeStrokeMessage;
import com.pellevex.smartpaper.action.network.CreateRelationshipMessage;
import com.pellevex.smartpaper.action.network.EntityTransformMessage;
import com.pellevex.smartpaper.action.network.LabelAttributeMessage;
import com.pellevex.smartpaper.action.network.LabelPropertyChangeMessage;
import com.pellevex.smartpaper.action.network.MoveEntityMessage;
import com.pellevex.smartpaper.action.network.RelationshipLineArrowMessage;
import com.pellevex.smartpaper.action.network.RelationshipLineChangeMessage;
import com.pellevex.smartpaper.action.network.RemoveEntityMessage;
import com.pellevex.smartpaper.action.network.RemoveFreeStrokeMessage;
import com.pellevex.smartpaper.action.network.RemoveRelationshipMessage;
import com.pellevex.smartpaper.action.network.ScaleEntityMessage;
import com.pellevex.smartpaper.action.network.StyleUnitMessage;
import com.pellevex.smartpaper.action.network.UnitListCreateMessage;
import com.pellevex.smartpaper.action.network.UnitListDeleteMessage;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class NetworkUserActionAdapter  implements JsonDeserializer<INetworkUserAction>, JsonSerializer<INetworkUserAction> {

    private static final String CLASSNAME = "CLASSNAME";
    private static final String INSTANCE = "INSTANCE";


    /**
     * Maps short wire names to canonical class names; as a BiMap, each value must be unique, so
     * two entries for one class would make put throw and fail class initialization.
     */
    private static BiMap<String, String> objectMap = HashBiMap.create();
    static{
        objectMap.put("CreateEntityMessage", CreateEntityMessage.class.getCanonicalName());
        objectMap.put("CreateFreeStrokeMessage", CreateFreeStrokeMessage.class.getCanonicalName());
        objectMap.put("CreateRelationshipMessage", CreateRelationshipMessage.class.getCanonicalName());
        objectMap.put("EntityTransformMessage", EntityTransformMessage.class.getCanonicalName());
        objectMap.put("LabelAttributeMessage", LabelAttributeMessage.class.getCanonicalName());
        objectMap.put("LabelPropertyChangeMessage", LabelPropertyChangeMessage.class.getCanonicalName());
        objectMap.put("MoveEntityMessage", MoveEntityMessage.class.getCanonicalName());
        objectMap.put("RelationshipLineArrowMessage", RelationshipLineArrowMessage.class.getCanonicalName());
        objectMap.put("RelationshipLineChangeMessage", RelationshipLineChangeMessage.class.getCanonicalName());
        objectMap.put("RemoveEntityMessage", RemoveEntityMessage.class.getCanonicalName());
        objectMap.put("RemoveFreeStrokeMessage", RemoveFreeStrokeMessage.class.getCanonicalName());
        objectMap.put("RemoveRelationshipMessage", RemoveRelationshipMessage.class.getCanonicalName());
        objectMap.put("ScaleEntityMessage", ScaleEntityMessage.class.getCanonicalName());
        objectMap.put("StyleUnitMessage", StyleUnitMessage.class.getCanonicalName());
        objectMap.put("UnitListCreateMessage", UnitListCreateMessage.class.getCanonicalName());
        objectMap.put("UnitListDeleteMessage", UnitListDeleteMessage.class.getCanonicalName());
    }

    @Override
    public JsonElement serialize(INetworkUserAction src, Type typeOfSrc, JsonSerializationContext context) {

        JsonObject object = new JsonObject();
        String className = src.getClass().getCanonicalName();
        // For example, MoveEntityMessage's canonical name maps back to MoveEntityMessage; a class
        // absent from the map gets null here and keeps its canonical name.
        String translatedName = objectMap.inverse().get(className);
        object.addProperty(CLASSNAME, translatedName == null ? className : translatedName);

        if(src instanceof NetworkJsonSerializer){
            object.add(INSTANCE, ((NetworkJsonSerializer) src).serialize());
        }
        else {
            // Gson serializes the runtime class here, which doesn't match this adapter's
            // registration for the interface type, so this call doesn't come back into serialize.
            object.add(INSTANCE, context.serialize(src));
        }

        return  object;
    }

    @Override
    public INetworkUserAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        String className = ((JsonPrimitive) object.get(CLASSNAME)).getAsString();
        // Short names are expanded through the map; a name missing from it is taken as a full
        // class name.
        String translatedName = objectMap.get(className);
        if(translatedName != null) className = translatedName;

        Class<?> clazz = null;
        try {
            // Loads without running static initializers, and the interface check runs before any
            // instance is made, so a name that isn't an action type is rejected with
            // JsonParseException.
            clazz = Class.forName(className, false, NetworkUserActionAdapter.class.getClassLoader());
            if(!INetworkUserAction.class.isAssignableFrom(clazz)){
                throw new JsonParseException("Unsupported action type: " + className);
            }

            if(NetworkJsonSerializer.class.isAssignableFrom(clazz)){
                // Needs an accessible no-argument constructor; if creation fails, the exception is
                // printed and the code falls back to reflective deserialization below.
                Object instance = clazz.newInstance();
                ((NetworkJsonSerializer) instance).deserialize(object.get(INSTANCE).getAsJsonObject());
                return (INetworkUserAction) instance;
            }

        } catch(ClassNotFoundException e) {
            e.printStackTrace();
            // Of the caught exceptions, only an unknown class aborts parsing; the other two fall
            // through to the fallback.
            throw new JsonParseException(e.getMessage());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // fall back to the default deserialization of the instance
        return context.deserialize(object.get(INSTANCE), clazz);
    }
}
