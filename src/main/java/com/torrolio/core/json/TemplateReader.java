/*
 * Parses templates and stroke lists from JSON with the Gson streaming reader. read walks one
 * object, collects values under known keys, skips the rest, and builds a Template only when the
 * name, index and stroke count check out. readStrokes, readStroke, readPoints and readPoint
 * descend through the nested arrays and objects. loadShapes reuses readStrokes for a file whose
 * first two members are a count and a stroke array.
 */
package com.torrolio.core.json;

import com.google.gson.stream.JsonReader;
import com.torrolio.core.gesture.Template;
import com.torrolio.core.graphics.Circle;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.PointShape;
import com.torrolio.core.graphics.Polygon;
import com.torrolio.core.graphics.Rectangle;
import com.torrolio.core.graphics.Shape;
import com.torrolio.core.layout.flow.Stroke;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class TemplateReader {

    /**
     * Keys may come in any order. Returns null when the name or index is missing, num_strokes is
     * below 1, or the parsed stroke count differs from num_strokes; an IOException is printed and
     * the same checks then run on whatever was read so far.
     */
    public static Template read(Reader reader) {
        String name = null;
        int num = -1;
        boolean closed = true;
        boolean ordered = false;
        boolean directional = false;
        boolean reversible = false;

        int numStrokes = 0;
        ArrayList<Shape> strokes = null;
        int numPoints = 0;
        ArrayList<Point> points = null;
        int numCorners = -1;

        try {
            JsonReader jsonReader = new JsonReader(reader);

            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String property = jsonReader.nextName();

                switch (property) {
                    case "template_name":
                        name = jsonReader.nextString();
                        if (name.equals("triangle")) {
                            name = "triangle1";
                        }
                        break;
                    case "template_num":
                        num = jsonReader.nextInt();
                        break;
                    // The boolean keys map crosswise onto the constructor flags: directional fills
                    // closed, scalable fills ordered, rotatable fills directional and
                    // ideal_template fills reversible, matching the keys TemplateWriter emits for
                    // the same getters.
                    case "directional":
                        closed = jsonReader.nextBoolean();
                        break;
                    case "scalable":
                        ordered = jsonReader.nextBoolean();
                        break;
                    case "rotatable":
                        directional = jsonReader.nextBoolean();
                        break;
                    case "ideal_template":
                        reversible = jsonReader.nextBoolean();
                        break;
                    case "num_strokes":
                        numStrokes = jsonReader.nextInt();
                        break;
                    case "strokes":
                        strokes = readStrokes(jsonReader);
                        break;
                    case "num_snap_points":
                        numPoints = jsonReader.nextInt();
                        break;
                    case "snap_points":
                        points = readPoints(jsonReader);
                        break;
                    case "num_corners":
                        numCorners = jsonReader.nextInt();
                        break;
                    default:
                        jsonReader.skipValue();
                }
            }

            jsonReader.endObject();

        } catch (IOException e) {
            e.printStackTrace();
        }

        Template template = null;

        if (name !=null && num >= 0 && numStrokes >= 1 && strokes != null && strokes.size() == numStrokes) {
            template = new Template(name, num, strokes, numCorners, closed, ordered, directional, reversible);
            // Snap points are attached only when their count equals num_snap_points, so a missing
            // count (0) with a non-empty list drops them while the template itself is still
            // returned.
            if (points != null && points.size() == numPoints) {
                template.setPoints(points);
            }
        }

        return template;
    }

    private static ArrayList<Shape> readStrokes(JsonReader jsonReader) throws IOException {
        Shape stroke;

        ArrayList<Shape> strokes = new ArrayList<>();

        jsonReader.beginArray();

        while (jsonReader.hasNext()) {
            stroke = readStroke(jsonReader);
            if (stroke != null) {
                strokes.add(stroke);
            }
        }

        jsonReader.endArray();

        return strokes;
    }

    /**
     * The first member name of a stroke object selects the shape: stroke and stroke_lines give a
     * Rectangle, stroke_bezier a Polygon, stroke_ellipse_circle and arc a Circle from a nested
     * object, and any other name, such as the stroke_conn_points TemplateWriter emits for
     * relationship paths, a Rectangle. Only that first member is read.
     */
    private static Shape readStroke(JsonReader jsonReader) throws IOException {
        Shape stroke = null;

        jsonReader.beginObject();

        String type = jsonReader.nextName();
        if (type.equals("stroke") || type.equals("stroke_lines")) {
            stroke = new Rectangle();
        } else if (type.equals("stroke_bezier")) {
            stroke = new Polygon();
        } else if (type.equals("stroke_ellipse_circle") || type.equals("arc")) {
            // ellipse, x radius, y radius
            Point center = null;
            float xr = -1;
            float yr = -1;

            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String property = jsonReader.nextName();
                switch (property) {
                    case "center":
                        center = readPoint(jsonReader);
                        break;
                    case "x_radius":
                        xr = (float) jsonReader.nextDouble();
                        break;
                    case "y_radius":
                        yr = (float) jsonReader.nextDouble();
                        break;
                    default:
                        jsonReader.skipValue();
                }
            }

            // A circle missing its center or a radius, or with a negative radius, stays null;
            // readStrokes then drops it, the stroke count no longer matches num_strokes, and read
            // returns null.
            if (center != null && xr >= 0 && yr >= 0) {
                stroke = new Circle(center, xr, yr);
            }

            jsonReader.endObject();

        } else {
            // line
            stroke = new Rectangle();
        }

        // For these shapes the member's value must be an array of points.
        if (stroke instanceof PointShape) {
            ArrayList<Point> points = readPoints(jsonReader);
            ((PointShape)stroke).setPoints(points);
        }

        jsonReader.endObject();

        return stroke;
    }

    private static ArrayList<Point> readPoints(JsonReader jsonReader) throws IOException {
        Point point;
        ArrayList<Point> points = new ArrayList<>();

        jsonReader.beginArray();

        while (jsonReader.hasNext()) {
            point = readPoint(jsonReader);
            points.add(point);
        }

        jsonReader.endArray();

        return points;
    }

    /**
     * A point must be exactly a two-number array [x, y]; a third element makes endArray throw.
     * nextDouble also accepts numeric strings, which is how TemplateWriter's formatted values read
     * back.
     */
    private static Point readPoint(JsonReader jsonReader) throws IOException {
        Point point;
        float x;
        float y;

        jsonReader.beginArray();

        x = (float) jsonReader.nextDouble();
        y = (float) jsonReader.nextDouble();

        point = new Point(x, y);

        jsonReader.endArray();

        return point;
    }

    /**
     * Returns an empty list when the file cannot be opened. The first member is taken as an int
     * and the second as the stroke array, whatever their names; an IOException while reading
     * strokes leaves the list empty, and an opened reader is closed in every case.
     */
    public static ArrayList<Stroke> loadShapes(final File file) {
        FileReader reader = null;

        try {
            reader = new FileReader(file);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        ArrayList<Stroke> shapes = new ArrayList<>();

        if (reader == null) {
            return shapes;
        }

        ArrayList<Shape> strokes;

        try {
            JsonReader jsonReader = new JsonReader(reader);

            jsonReader.beginObject();

            // stroke count entry, then the strokes entry
            jsonReader.nextName();
            jsonReader.nextInt();

            jsonReader.nextName();
            strokes = readStrokes(jsonReader);

            for (Shape stroke : strokes) {
                shapes.add(new Stroke(stroke.getPoints()));
            }

            jsonReader.endObject();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return shapes;
    }
}
