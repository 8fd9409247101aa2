/*
 * Converts diagram items (strokes, entities and relationships) and their shapes to and from Gson
 * JsonObjects. Each item writer records a "class" tag and an id, nests its geometry, then adds
 * flat label and style properties through shared helpers, and each reader reverses that. Shapes
 * are dispatched on a "class" string equal to a ShapeKind name when read, and on instanceof checks
 * when written; composite and linearrow recurse through the same dispatch. Points are stored as
 * flat arrays of x,y numbers, and path shapes as a compact command string. Relationship endpoints
 * are looked up by id on the board, so those entities must already be on it when a relationship is
 * read.
 */
package com.torrolio.core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.RelationType;
import com.torrolio.core.graphics.ShapeTemplate;
import com.torrolio.core.graphics.Stylable;
import com.torrolio.core.graphics.Labeled;
import com.torrolio.core.graphics.shape.CompositeShape;
import com.torrolio.core.graphics.shape.Curve;
import com.torrolio.core.graphics.shape.Ellipse;
import com.torrolio.core.graphics.shape.PathSegment;
import com.torrolio.core.graphics.shape.PathShape;
import com.torrolio.core.graphics.shape.Polygon;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.ShapeProvider;
import com.torrolio.core.graphics.shape.extra.ArrowLine;
import com.torrolio.core.graphics.shape.extra.ArrowShape;
import com.torrolio.core.graphics.shape.extra.ArrowType;
import com.torrolio.core.graphics.geometry.StrokeWidth;
import com.torrolio.core.layout.flow.Stroke;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiagramJson {

    /**
     * Builds a Stroke from the points of the nested "shape" object, applies the stored style, then
     * derives per-point widths for certain line styles.
     */
    public static Stroke strokeFromJson(JsonObject jsonObject, DrawingBoard board) {
        JsonObject jsonShape = jsonObject.getAsJsonObject("shape");

        // The shape is read directly as a polyline, so its own "class" entry is not checked;
        // polylineFromJson always returns a Polyline, so the cast holds.
        Polyline shape = (Polyline) polylineFromJson(jsonShape);

        Stroke item = new Stroke(shape.getPoints());
        // "id" is required: get returns null for a missing key, and calling getAsString on it
        // throws NullPointerException.
        item.setId(jsonObject.get("id").getAsString());
        // Style must be read before the width step below, because that step uses the stroke type
        // and width set here.
        readStyle(jsonObject, item);

        // Only the BS, BP and FP styles get widths assigned per point from the stroke width and
        // type; other styles skip this step.
        if(LineStyle.BS.equals(item.getStrokeType()) || LineStyle.BP.equals(item.getStrokeType()) || LineStyle.FP.equals(item.getStrokeType())){
            StrokeWidth sw = new StrokeWidth();
            sw.configure(item.getStrokeWidth(), item.getStrokeType());
            sw.assignWidths(item.getPoints());
        }

        // The optional "groupId" becomes the stroke's tag; strokeToJson writes it back only when
        // the tag is non-null, so the value survives a round trip.
        if(jsonObject.has("groupId")){
            item.setTag(jsonObject.get("groupId").getAsString());
        }

        return item;
    }

    public static JsonObject strokeToJson(Stroke stroke) {
        JsonObject obj = new JsonObject();
        obj.addProperty("class", "stroke");
        obj.addProperty("id", stroke.getId());
        if(stroke.getTag() != null){
            obj.addProperty("groupId", stroke.getTag());
        }

        // The points are written through the polyline writer, so the nested shape carries class
        // "polyline" and reads back through strokeFromJson.
        JsonObject jsonPolyline = polylineToJson((Polyline) stroke);

        obj.add("shape", jsonPolyline);

        writeStyle(obj, stroke);

        return obj;
    }

    /**
     * Elements of "shapes" that are not objects, or whose class shapeFromJson does not recognise,
     * are skipped without error, and the remaining shapes keep their order.
     */
    public static GraphicalEntity entityFromJson(JsonObject jsonObject) {
        JsonArray jsonShapes =  jsonObject.get("shapes").getAsJsonArray();
        List<Shape> shapes = new ArrayList<>();
        for(int i=0; i<jsonShapes.size(); i++){
            if(jsonShapes.get(i).isJsonObject()){
                JsonObject jsonShape = jsonShapes.get(i).getAsJsonObject();
                Shape shape = shapeFromJson(jsonShape);
                if(shape != null){
                    shapes.add(shape);
                }
            }
        }

        String id = jsonObject.get("id").getAsString();

        GraphicalEntity entity = new GraphicalEntity(id, shapes);

        // Label and style are applied only after the entity exists, since both helpers mutate the
        // passed object.
        readLabel(jsonObject, entity);
        readStyle(jsonObject, entity);

        return entity;
    }

    public static JsonObject entityToJson(GraphicalEntity entity) {
        JsonObject obj = new JsonObject();
        obj.addProperty("class", "entity");
        obj.addProperty("id", entity.getId());
        JsonArray jsonShapes = new JsonArray();
        // Shapes of a type shapeToJson does not handle yield null and are left out of the array
        // rather than stored as nulls.
        for(Shape shape: entity.getShapes()){
            JsonObject jsonShape = shapeToJson(shape);
            if(jsonShape != null){
                jsonShapes.add(jsonShape);
            }
        }
        obj.add("shapes", jsonShapes);

        writeLabel(obj, entity);

        writeStyle(obj, entity);
        return obj;
    }

    /**
     * The "line" object must decode to an ArrowLine, meaning class "linearrow" wrapping a
     * polyline; any other result makes this method return null.
     */
    public static GraphicalRelationship relationshipFromJson(JsonObject jsonObject, DrawingBoard board) {
        JsonObject jsonPath = jsonObject.get("line").getAsJsonObject();
        Shape shape = shapeFromJson(jsonPath);
        if(shape != null && shape instanceof ArrowLine){
            ArrowLine arrow = (ArrowLine) shape;

            String id = jsonObject.get("id").getAsString();

            GraphicalEntity e1=null, e2=null;
            // "e1" and "e2" are optional; when present their ids are resolved against entities
            // already on the board.
            if(jsonObject.has("e1")){
                e1 = board.findEntityById(jsonObject.get("e1").getAsString());
            }
            if(jsonObject.has("e2")){
                e2 = board.findEntityById(jsonObject.get("e2").getAsString());
            }

            // "type" is required and holds the numeric code that relationshipToJson writes from
            // getCode.
            RelationType type = RelationType.BY_CODE.get(jsonObject.get("type").getAsInt());

            GraphicalRelationship item = new GraphicalRelationship(id, e1, e2, type, arrow);

            readLabel(jsonObject, item);
            readStyle(jsonObject, item);
            return item;
        }
        return null;
    }

    public static JsonObject relationshipToJson(GraphicalRelationship rel) {
        JsonObject obj = new JsonObject();
        obj.addProperty("class", "relationship");
        obj.addProperty("id", rel.getId());

        // The path goes through the general shape dispatch, so it is written with class
        // "linearrow" and read back by relationshipFromJson.
        obj.add("line", shapeToJson(rel.getPath()));

        // Endpoint ids are written only for non-null endpoints, matching the optional reads in
        // relationshipFromJson.
        if(rel.getStart() != null){
            obj.addProperty("e1", rel.getStart().getId());
        }
        if(rel.getEnd() != null){
            obj.addProperty("e2", rel.getEnd().getId());
        }
        obj.addProperty("type", rel.getType().getCode());

        writeLabel(obj, rel);

        writeStyle(obj, rel);

        return obj;
    }

    /**
     * Each key is optional and only present keys overwrite the label; the dotted names are plain
     * flat property names, not nested objects.
     */
    public static void readLabel(JsonObject jsonObject, Labeled labeled){
        if(jsonObject.get("label") != null){
            labeled.getLabel().setText(jsonObject.get("label").getAsString());
        }
        if(jsonObject.get("label.color") != null){
            String colorHex = jsonObject.get("label.color").getAsString();
            if(colorHex != null){
                Color color = Color.parse(colorHex);
                labeled.getLabel().setColor(color);
            }
        }
        if(jsonObject.get("label.size") != null){
            int size = jsonObject.get("label.size").getAsInt();
            labeled.getLabel().getFont().size = size;
        }
        if(jsonObject.get("label.font") != null){
            labeled.getLabel().getFont().family = jsonObject.get("label.font").getAsString();
        }
        if(jsonObject.get("label.style") != null){
            labeled.getLabel().getFont().style = jsonObject.get("label.style").getAsInt();
        }
        // Only the presence of "label.autolayout" matters and its value is never read; an absent
        // key leaves auto resize as it was rather than turning it off.
        if(jsonObject.get("label.autolayout") != null){
            labeled.getLabel().setAutoResize(true);
        }
    }

    public static void writeLabel(JsonObject jsonObject, Labeled labeled){
        // Text, color, size, font and style are written every time, so the label, its color and
        // its font must be non-null here.
        jsonObject.addProperty("label", labeled.getLabel().getText());
        jsonObject.addProperty("label.color", labeled.getLabel().getColor().toHex());
        jsonObject.addProperty("label.size", labeled.getLabel().getFont().size);
        jsonObject.addProperty("label.font", labeled.getLabel().getFont().family);
        jsonObject.addProperty("label.style", labeled.getLabel().getFont().style);
        // The autolayout key is written only when true, because readLabel treats the key's
        // presence as the on switch.
        if(labeled.getLabel().isAutoResize()){
            jsonObject.addProperty("label.autolayout", true);
        }
    }

    /**
     * Every key is optional; "strokeType" must match a LineStyle constant name exactly, since
     * valueOf throws IllegalArgumentException for anything else.
     */
    public static void readStyle(JsonObject jsonObject, Stylable stylable) {
        if(jsonObject.get("fill") != null){
            stylable.setFillColor(Color.parse(jsonObject.get("fill").getAsString()));
        }
        if(jsonObject.get("strokeColor") != null){
            stylable.setStrokeColor(Color.parse(jsonObject.get("strokeColor").getAsString()));
        }
        if(jsonObject.get("strokeType") != null){
            stylable.setStrokeType(LineStyle.valueOf(jsonObject.get("strokeType").getAsString()));
        }
        if(jsonObject.get("strokeWidth") != null){
            stylable.setStrokeWidth(jsonObject.get("strokeWidth").getAsFloat());
        }
    }

    /**
     * Fill, stroke color and stroke type are written only when set, while the width is always
     * written.
     */
    public static void writeStyle(JsonObject jsonObject, Stylable stylable) {
        if(stylable.getFillColor() != null){
            jsonObject.addProperty("fill", stylable.getFillColor().toHex());
        }
        if(stylable.getStrokeColor() != null){
            jsonObject.addProperty("strokeColor", stylable.getStrokeColor().toHex());
        }
        if(stylable.getStrokeType() != null){
            jsonObject.addProperty("strokeType", stylable.getStrokeType().name());
        }
        jsonObject.addProperty("strokeWidth", stylable.getStrokeWidth());
    }

    /**
     * Returns null when "class" is missing or names no ShapeKind constant; every caller drops a
     * null shape.
     */
    public static Shape shapeFromJson(JsonObject json) {
        Shape shape = null;

        if(json.has("class")){
            String clazz = json.get("class").getAsString();
            if(ShapeKind.bezier.name().equals(clazz)){
                shape = bezierFromJson(json);
            }
            else if(ShapeKind.polyline.name().equals(clazz)){
                shape = polylineFromJson(json);
            }
            else if(ShapeKind.polygon.name().equals(clazz)){
                shape = polygonFromJson(json);
            }
            else if(ShapeKind.round.name().equals(clazz)){
                shape = roundFromJson(json);
            }
            else if(ShapeKind.path.name().equals(clazz)){
                shape = pathFromJson(json);
            }
            else if(ShapeKind.linearrow.name().equals(clazz)){
                shape = linearrowFromJson(json);
            }
            else if(ShapeKind.composite.name().equals(clazz)){
                shape = compositeFromJson(json);
            }
        }

        return shape;
    }

    public static Shape bezierFromJson(JsonObject json) {
        JsonArray points = json.get("points").getAsJsonArray();
        ArrayList<Point> list = parsePointArray(points);
        return new Curve(list);
    }

    public static Shape polylineFromJson(JsonObject json) {
        JsonArray points = json.get("points").getAsJsonArray();
        ArrayList<Point> list = parsePointArray(points);
        return new Polyline(list);
    }

    /**
     * A present "image" entry turns the polygon into an ArrowShape built from a ShapeTemplate;
     * polygonToJson writes that entry for ShapeProvider instances.
     */
    public static Shape polygonFromJson(JsonObject json) {
        JsonArray points = json.get("points").getAsJsonArray();
        ArrayList<Point> list = parsePointArray(points);

        Polygon shape;
        if(json.has("image")){
            ShapeTemplate template = new ShapeTemplate(json.get("image").getAsString());
            shape = new ArrowShape(template, list);
        }
        else {
            shape = new Polygon(list);
        }

        return shape;
    }

    /**
     * The center is stored as two flat keys "c.x" and "c.y" next to width and height.
     */
    public static Shape roundFromJson(JsonObject json) {
        float cx = json.get("c.x").getAsFloat();
        float cy = json.get("c.y").getAsFloat();
        float width = json.get("width").getAsFloat();
        float height = json.get("height").getAsFloat();
        Point c = new Point(cx, cy);
        return new Ellipse(c, width, height);
    }

    public static Shape pathFromJson(JsonObject json) {
        String pathD = json.get("d").getAsString();
        List<PathSegment> pathSegments = parsePathData(pathD);
        return new PathShape(pathSegments);
    }

    /**
     * The nested "line" is decoded through the general dispatch; if the result is not a Polyline,
     * null is returned and the arrow is dropped by its caller.
     */
    public static Shape linearrowFromJson(JsonObject json) {
        JsonObject jsonShape = json.get("line").getAsJsonObject();
        Shape shape = shapeFromJson(jsonShape);
        ArrowLine arrow;
        if(!(shape instanceof Polyline)){
            arrow = null;
        }
        else{
            arrow = new ArrowLine((Polyline) shape);

            // Missing end types leave the ArrowLine's defaults; present ones are looked up by name
            // in ArrowType.map.
            if(json.get("arrow.a") != null){
                arrow.setStartType( ArrowType.map.get(json.get("arrow.a").getAsString()) );
            }
            if(json.get("arrow.b") != null){
                arrow.setEndType( ArrowType.map.get(json.get("arrow.b").getAsString()) );
            }
        }

        return arrow;
    }

    /**
     * Children live under "g"; each is decoded recursively, and non-object or unrecognised
     * children are skipped.
     */
    public static Shape compositeFromJson(JsonObject json) {
        JsonArray children = json.get("g").getAsJsonArray();
        int size = children.size();

        List<Shape> kids = new ArrayList<>();
        for(int i=0; i<size; i++){
            if(children.get(i).isJsonObject()){
                JsonObject jsonChild = children.get(i).getAsJsonObject();
                Shape childShape = shapeFromJson(jsonChild);
                if(childShape != null)
                    kids.add(childShape);
            }
        }

        return new CompositeShape(kids);
    }

    /**
     * The constant names are the exact "class" strings in the JSON, so renaming one changes the
     * stored format and stops older data from being read.
     */
    public enum ShapeKind {
        bezier, polygon, polyline, path, composite, round, linearrow
    }


    /**
     * The first matching instanceof branch wins, so a subtype must be tested before its supertype;
     * reordering the branches can change the class written. Unhandled types return null.
     */
    public static JsonObject shapeToJson(Shape shape) {
        JsonObject json = null;
        if(shape instanceof Curve){
            json = bezierToJson((Curve) shape);
        }
        else if(shape instanceof Ellipse){
            json = roundToJson((Ellipse) shape);
        }
        else if(shape instanceof Polygon){
            json = polygonToJson((Polygon) shape);
        }
        else if(shape instanceof Polyline){
            json = polylineToJson((Polyline) shape);
        }
        else if(shape instanceof PathShape){
            json = pathToJson((PathShape)shape);
        }
        else if(shape instanceof ArrowLine){
            json = linearrowToJson((ArrowLine)shape);
        }
        else if(shape instanceof CompositeShape){
            json = compositeToJson((CompositeShape) shape);
        }
        return json;
    }

    public static JsonObject pathToJson(PathShape shape) {
        JsonObject obj = new JsonObject();
        obj.addProperty("class", ShapeKind.path.name());
        obj.addProperty("d", formatPathData(shape.getSegments()));
        return obj;
    }

    public static JsonObject polygonToJson(Polygon shape) {
        JsonObject obj = new JsonObject();
        obj.addProperty("class", ShapeKind.polygon.name());
        JsonArray points = pointsToJsonArray(shape.getPoints());
        obj.add("points", points);
        // Shapes that are also ShapeProviders record their transform label as "image", which
        // polygonFromJson uses to rebuild them as ArrowShape.
        if(shape instanceof ShapeProvider){
            String label = ((ShapeProvider) shape).getTransform().label;
            obj.addProperty("image", label);
        }
        return obj;
    }

    public static JsonObject roundToJson(Ellipse shape) {
        JsonObject obj = new JsonObject();
        obj.addProperty("class", ShapeKind.round.name());
        obj.add("c.x", new JsonPrimitive(shape.getCenter().x));
        obj.add("c.y", new JsonPrimitive(shape.getCenter().y));
        obj.add("width", new JsonPrimitive(shape.getWidth()));
        obj.add("height", new JsonPrimitive(shape.getHeight()));
        return obj;
    }

    public static JsonObject polylineToJson(Polyline shape) {
        JsonObject obj = new JsonObject();
        obj.addProperty("class", ShapeKind.polyline.name());
        JsonArray points = pointsToJsonArray(shape.getPoints());
        obj.add("points", points);
        return obj;
    }

    public static JsonObject bezierToJson(Curve shape) {
        JsonObject obj = new JsonObject();
        obj.addProperty("class", ShapeKind.bezier.name());
        JsonArray points = pointsToJsonArray(shape.getPoints());
        obj.add("points", points);
        return obj;
    }

    public static JsonObject linearrowToJson(ArrowLine shape) {
        JsonObject obj = new JsonObject();
        obj.addProperty("class", ShapeKind.linearrow.name());
        JsonObject line = shapeToJson(shape.getPath());
        // If the wrapped path cannot be serialised, the whole arrow yields null so callers leave
        // it out instead of writing a partial object.
        if(line == null){
            obj = null;
        }
        else {
            obj.add("line", line);
            obj.addProperty("arrow.a", shape.getStartType().name());
            obj.addProperty("arrow.b", shape.getEndType().name());
        }
        return obj;
    }

    public static JsonObject compositeToJson(CompositeShape shape) {
        JsonObject obj = new JsonObject();
        obj.addProperty("class", ShapeKind.composite.name());

        JsonArray jsonKids = new JsonArray();
        for(Shape kid: shape.getChildren()){
            JsonObject k = shapeToJson(kid);
            if(k != null) jsonKids.add(k);
        }
        obj.add("g", jsonKids);

        return obj;
    }

    // Splits path data into segments, one per command letter; the text up to the next command holds its points.
    public static List<PathSegment> parsePathData(String data) {
        // For example "M0,0 L10,5 Z" gives M with (0,0), L with (10,5) and Z with no points. Text
        // before the first command is ignored because no segment exists yet. Of the commands, only
        // uppercase M, Q, C, L and either case of z are recognised.
        List<PathSegment> list = new ArrayList<>();

        int p = 0;

        String regex = "[M|Q|C|L|z|Z]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(data);

        PathSegment seg = null;

        // find(p) searches from p, and p is moved one past each match, so every command letter
        // starts exactly one new segment.
        while(matcher.find(p) ){
            int s = matcher.start();

            if(data.charAt(s) == 'M'){
                if(seg != null){
                    // The text between the previous command letter and this one holds the previous
                    // segment's points, so it is attached before the new segment is created.
                    seg.points.addAll(parsePointString(data.substring(p, s) ));
                }
                seg = new PathSegment(PathShape.PathCommand.M);
                list.add(seg);
            }
            else if(data.charAt(s) == 'Q'){
                if(seg != null){
                    seg.points.addAll(parsePointString(data.substring(p, s) ));
                }
                seg = new PathSegment(PathShape.PathCommand.Q);
                list.add(seg);
            }
            else if(data.charAt(s) == 'C'){
                if(seg != null){
                    seg.points.addAll(parsePointString(data.substring(p, s) ));
                }
                seg = new PathSegment(PathShape.PathCommand.C);
                list.add(seg);
            }
            else if(data.charAt(s) == 'L'){
                if(seg != null){
                    seg.points.addAll(parsePointString(data.substring(p, s) ));
                }
                seg = new PathSegment(PathShape.PathCommand.L);
                list.add(seg);
            }
            else if(data.charAt(s) == 'z' ||  data.charAt(s) == 'Z'){
                if(seg != null){
                    seg.points.addAll(parsePointString(data.substring(p, s) ));
                }
                seg = new PathSegment(PathShape.PathCommand.Z);
                list.add(seg);
            }

            p = s+1;
        }

        // The text after the last command belongs to the last segment; for a trailing Z that text
        // is empty and adds no points.
        if(seg != null){
            seg.points.addAll(parsePointString(data.substring(p) ));
        }

        return list;
    }

    /**
     * Writes each command name followed directly by its points, with segments separated by single
     * spaces, e.g. "M0.0,0.0 L10.0,5.0 Z"; parsePathData reads this form back.
     */
    public static String formatPathData(List<PathSegment> segments) {
        StringBuilder sb = new StringBuilder();
        for(PathSegment seg: segments){
            sb.append(seg.command.name()).append(formatPointString(seg.points));
            sb.append(" ");
        }
        return sb.toString().trim();
    }

    // Points are stored as a flat array of x, y pairs.
    public static ArrayList<Point> parsePointArray(JsonArray param) {
        // The bound size-1 drops a trailing unpaired value: [1,2,3] yields just (1,2), and an
        // empty array yields an empty list.
        ArrayList<Point> result = new ArrayList<>();
        int size = param.size();
        for(int i=0; i<size-1; i+=2){
            float x = param.get(i).getAsFloat();
            float y = param.get(i+1).getAsFloat();
            result.add(new Point(x, y));
        }
        return result;
    }

    /**
     * Inverse of parsePointArray: each point adds two numbers, x then y.
     */
    public static JsonArray pointsToJsonArray(List<Point> points) {
        JsonArray array = new JsonArray();
        for (Point p:points){
            array.add(new JsonPrimitive(p.x));
            array.add(new JsonPrimitive(p.y));
        }
        return array;
    }

    /**
     * Each whitespace-separated chunk must be "x,y"; the empty chunks left by repeated spaces are
     * skipped, an empty string yields no points, and a chunk without a comma throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ArrayList<Point> parsePointString(String param) {
        ArrayList<Point> result = new ArrayList<>();
        for(String chunk: param.trim().split("\\s")){
            if(!chunk.isEmpty()){
                String[] tokens = chunk.split(",");
                float x = Float.parseFloat(tokens[0]);
                float y = Float.parseFloat(tokens[1]);
                result.add(new Point(x,y));
            }
        }
        return result;
    }

    /**
     * Joins "x,y" pairs with single spaces and trims the trailing one; an empty list gives an
     * empty string.
     */
    public static String formatPointString(List<Point> points){
        StringBuilder sb = new StringBuilder();
        for(Point p: points){
            sb.append(p.x).append(",").append(p.y);
            sb.append(" ");
        }
        return sb.toString().trim();
    }
}
