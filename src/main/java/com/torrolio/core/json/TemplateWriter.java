/*
 * Serializes drawing-board content and single templates to JSON through the Gson streaming writer.
 * toJson writes an entities array and, when there are any, a relationships array; writeTemplate
 * writes the keys TemplateReader parses. Both descend through writeStrokes, writeStroke,
 * writePoints and writePoint, and coordinates and radii go out as two-decimal strings from one
 * shared DecimalFormat.
 */
package com.torrolio.core.json;

import com.google.gson.stream.JsonWriter;
import com.torrolio.core.gesture.Template;
import com.torrolio.core.graphics.Circle;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.NamedElement;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.PointShape;
import com.torrolio.core.graphics.Polygon;
import com.torrolio.core.graphics.Rectangle;
import com.torrolio.core.graphics.geometry.ShapeLists;
import com.torrolio.core.graphics.shape.Shape;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TemplateWriter {

    /**
     * The pattern always prints two decimals and drops a zero integer part: 3.5 becomes "3.50" and
     * 0.25 becomes ".25". The results are written as JSON strings, not numbers.
     */
    private static DecimalFormat format = new DecimalFormat("#.00");

    /**
     * Returns an empty string when the board has no entities, because nothing is written, and null
     * only after an IOException. Relationships are written only alongside at least one entity.
     */
    public static String toJson(final DrawingBoard drawingBoard) {
        String json = null;

        StringWriter writer = new StringWriter();

        try {
            JsonWriter jsonWriter = new JsonWriter(writer);

            Collection<GraphicalEntity> entities = drawingBoard.getEntities();
            if (!entities.isEmpty()) {
                jsonWriter.beginObject();
                jsonWriter.name("entities");
                writeGroups(jsonWriter, entities);
                Collection<GraphicalRelationship> connectors = drawingBoard.getConnectors();
                if (!connectors.isEmpty()) {
                    jsonWriter.name("relationships");
                    writeRelationships(jsonWriter, connectors);
                }
                jsonWriter.endObject();
            }

        } catch (IOException e) {
            e.printStackTrace();
            writer = null;
        }

        if (writer != null) {
            json = writer.toString();
        }

        return json;
    }

    /**
     * num_strokes and num_snap_points are the sizes of the lists written after them, matching the
     * count checks in TemplateReader. Closing the JsonWriter also closes the writer passed in; the
     * result is true only when every step completed.
     */
    public static boolean writeTemplate(final Writer writer, final Template template) {
        boolean result = false;

        ArrayList<com.torrolio.core.graphics.Shape> strokes = template.getStrokes();
        ArrayList<Point> points = template.getPoints();

        try {
            JsonWriter jsonWriter = new JsonWriter(writer);

            jsonWriter.beginObject();

            jsonWriter.name("template_name").value(template.getName());
            jsonWriter.name("template_num").value(template.getIndex());

            // The flag keys are crossed the same way TemplateReader reads them back: isClosed
            // under directional, isOrdered under scalable, isDirectional under rotatable,
            // isReversible under ideal_template.
            jsonWriter.name("directional").value(template.isClosed());
            jsonWriter.name("scalable").value(template.isOrdered());
            jsonWriter.name("rotatable").value(template.isDirectional());
            jsonWriter.name("ideal_template").value(template.isReversible());

            jsonWriter.name("num_strokes").value(strokes.size());
            jsonWriter.name("strokes");
            writeStrokes(jsonWriter, ShapeLists.copyList(strokes));

            jsonWriter.name("num_snap_points").value(points.size());
            jsonWriter.name("snap_points");
            writePoints(jsonWriter, points);

            // When this key is absent, TemplateReader falls back to -1.
            jsonWriter.name("num_corners").value(template.getCornerCount());

            jsonWriter.endObject();

            jsonWriter.close();

            result = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    // internal_name, strokes, snap_points, line_color, fill_color, line_type
    private static boolean writeGroups(final JsonWriter jsonWriter, final Collection<GraphicalEntity> groups) throws IOException {
        jsonWriter.beginArray();
        for (GraphicalEntity group : groups) {
            writeGroup(jsonWriter, group);
        }
        jsonWriter.endArray();

        return true;
    }

    /**
     * Snap points are written only when there are some. The stroke colour is written under
     * line_color and the fill colour under fill_color.
     */
    private static boolean writeGroup(final JsonWriter jsonWriter, final GraphicalEntity group) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("internal_name").value(group.getId());
        jsonWriter.name("strokes");
        writeStrokes(jsonWriter, group.getShapes());

        if (!group.getPoints().isEmpty()) {
            jsonWriter.name("snap_points");
            writePoints(jsonWriter, group.getPoints());
        }

        if (group.getStrokeColor() != null) {
            jsonWriter.name("line_color");
            writeColor(jsonWriter, group.getStrokeColor());
        }

        if (group.getLineStyle() != null) {
            jsonWriter.name("line_type").value(group.getLineStyle().toString());
        }

        if (group.getFillColor() != null) {
            jsonWriter.name("fill_color");
            writeColor(jsonWriter, group.getFillColor());
        }

        jsonWriter.endObject();

        return true;
    }

    private static boolean writeRelationships(final JsonWriter jsonWriter, final Collection<GraphicalRelationship> connectors) throws IOException {
        jsonWriter.beginArray();

        for (GraphicalRelationship connector : connectors) {
            writeRelationship(jsonWriter, connector);
        }

        jsonWriter.endArray();

        return true;
    }

    /**
     * Writes the id, the ids of the related elements in list order and the type name; path, box
     * colour and stroke style are written only when present, never as null.
     */
    private static boolean writeRelationship(final JsonWriter jsonWriter, final GraphicalRelationship relationship) throws IOException {
        jsonWriter.beginObject();

        jsonWriter.name("internal_name").value(relationship.getId());

        // entity names
        jsonWriter.name("entity_names");
        ArrayList<NamedElement> elements = relationship.getElements();
        jsonWriter.beginArray();
        for (NamedElement element : elements) {
            jsonWriter.value(element.getId());
        }
        jsonWriter.endArray();

        jsonWriter.name("relationship_type").value(relationship.getType().toString());

        if (relationship.getPath() != null) {
            // The path is a Polyline, not a PointShape, so its points are written here directly.
            jsonWriter.name("strokes").beginArray().beginObject().name("stroke_conn_points");
            writePoints(jsonWriter, relationship.getPath().getPath().getPoints());
            jsonWriter.endObject().endArray();
        }

        if (relationship.getBox() != null) {
            jsonWriter.name("line_color");
            // The box is written as a colour under line_color, the same key writeGroup uses for
            // the stroke colour.
            writeColor(jsonWriter, relationship.getBox());
        }

        if (relationship.getStrokeStyle() != null) {
            jsonWriter.name("line_type").value(relationship.getStrokeStyle().toString());
        }

        jsonWriter.endObject();

        return true;
    }

    private static boolean writeStrokes(final JsonWriter jsonWriter, final List<Shape> strokes) throws IOException {
        jsonWriter.beginArray();
        for (Shape stroke : strokes) {
            writeStroke(jsonWriter, stroke);
        }
        jsonWriter.endArray();

        return true;
    }

    /**
     * The member name records the class, tested in the order Rectangle, Polygon, Circle;
     * TemplateReader maps stroke_lines back to Rectangle, stroke_bezier to Polygon and arc to
     * Circle, and stroke_conn_points covers every other class.
     */
    private static boolean writeStroke(final JsonWriter jsonWriter, final Shape stroke) throws IOException {
        jsonWriter.beginObject();

        if (stroke instanceof Rectangle) {
            jsonWriter.name("stroke_lines");
        } else if (stroke instanceof Polygon) {
            jsonWriter.name("stroke_bezier");
        } else if (stroke instanceof Circle) {
            jsonWriter.name("arc");
        } else {
            jsonWriter.name("stroke_conn_points");
        }

        if (stroke instanceof PointShape) {
            writePoints(jsonWriter, ((PointShape) stroke).getPoints());
        } else if (stroke instanceof Circle) {
            jsonWriter.beginObject();
            jsonWriter.name("center");
            writePoint(jsonWriter, stroke.getCenter());
            jsonWriter.name("x_radius").value(format.format(((Circle)stroke).getRadiusX()));
            jsonWriter.name("y_radius").value(format.format(((Circle)stroke).getRadiusY()));
            jsonWriter.endObject();
        }

        jsonWriter.endObject();

        return true;
    }

    /**
     * Writes an array of two-element point arrays in list order; an empty list yields [].
     */
    private static boolean writePoints(final JsonWriter jsonWriter, ArrayList<Point> points) throws IOException {
        jsonWriter.beginArray();
        for (Point point : points) {
            writePoint(jsonWriter, point);
        }
        jsonWriter.endArray();

        return true;
    }

    private static boolean writePoint(final JsonWriter jsonWriter, final Point point) throws IOException {
        jsonWriter.beginArray();
        jsonWriter.value(format.format(point.getX()));
        jsonWriter.value(format.format(point.getY()));
        jsonWriter.endArray();

        return true;
    }

    /**
     * A colour is a three-element array of red, green and blue in that order.
     */
    private static boolean writeColor(final JsonWriter jsonWriter, final Color color) throws IOException {
        jsonWriter.beginArray();
        jsonWriter.value(color.getRed());
        jsonWriter.value(color.getGreen());
        jsonWriter.value(color.getBlue());
        jsonWriter.endArray();

        return true;
    }
}
