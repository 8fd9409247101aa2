/*
 * Converts points and colors to and from small Gson objects with named fields, "x" and "y" for
 * points and "r", "g", "b" and "a" for colors. Each reader is the inverse of its writer and
 * requires every field that writer emits.
 */
package com.torrolio.core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class GeometryJson {

    public static JsonObject pointToJson(Point p){
        JsonObject obj = new JsonObject();
        obj.addProperty("x", p.x);
        obj.addProperty("y", p.y);
        return obj;
    }

    public static JsonArray pointsToJson(List<Point> list){
        JsonArray points = new JsonArray();
        for(Point p: list){
            points.add(pointToJson(p));
        }
        return points;
    }

    public static Point jsonToPoint(JsonObject jsonObject) {
        float x = jsonObject.get("x").getAsFloat();
        float y = jsonObject.get("y").getAsFloat();
        return new Point(x,y);
    }

    /**
     * Every element must be a JSON object; any other element makes getAsJsonObject throw
     * IllegalStateException.
     */
    public static List<Point> jsonToPoints(JsonArray jsonArray){
        List<Point> result = new ArrayList<>();
        for(JsonElement e: jsonArray)
            result.add(jsonToPoint(e.getAsJsonObject()));
        return result;
    }

    public static JsonObject colorToJson(Color color) {
        JsonObject obj = new JsonObject();
        obj.addProperty("r", color.getRed());
        obj.addProperty("g", color.getGreen());
        obj.addProperty("b", color.getBlue());
        obj.addProperty("a", color.getAlpha());
        return obj;
    }

    /**
     * Alpha is required like the other channels; colorToJson always writes it, so colors
     * round-trip with transparency intact.
     */
    public static Color jsonToColor(JsonObject obj) {
        int r = obj.get("r").getAsInt();
        int g = obj.get("g").getAsInt();
        int b = obj.get("b").getAsInt();
        int a = obj.get("a").getAsInt();
        return new Color(r, g, b, a);
    }
}
