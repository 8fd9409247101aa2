/*
 * Writes a board holding one two-point polygon entity through TemplateWriter.toJson. It then
 * checks, in the parsed result, that the entity's fill and stroke colours come out under the keys
 * fill_color and line_color.
 */
package com.torrolio.core.json;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.Polygon;
import com.torrolio.core.graphics.shape.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class TemplateWriterTest {

    @Test
    public void anEntityIsWrittenWithItsFillAndLineColoursUnderTheirOwnNames() {
        Polygon outline = new Polygon();
        outline.addPoint(new Point(30, 40));
        outline.addPoint(new Point(70, 60));
        GraphicalEntity box = new GraphicalEntity("box", new ArrayList<Shape>(Arrays.asList(outline)));
        box.setFillColor(new Color(255, 0, 0, 255));
        box.setStrokeColor(new Color(0, 0, 255, 255));
        DrawingBoard board = new DrawingBoard("doc", null);
        board.addEntity(box);

        // toJson returns a string, so parsing it and taking entities[0] reaches the entity added
        // above.
        JsonObject entity = JsonParser.parseString(TemplateWriter.toJson(board)).getAsJsonObject()
                .getAsJsonArray("entities").get(0).getAsJsonObject();
        // The colours are written as arrays of three RGB numbers, and the alpha of 255 set above
        // does not appear.
        assertEquals("[255,0,0]", entity.get("fill_color").toString());
        // The stroke is blue and the fill red, so a mix-up between fill and stroke shows up as
        // swapped arrays.
        assertEquals("[0,0,255]", entity.get("line_color").toString());
    }
}
