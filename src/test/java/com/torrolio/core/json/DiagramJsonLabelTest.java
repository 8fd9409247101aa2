/*
 * Round-trips a TextLabel's text, colour with alpha, font family, size and style, and its
 * auto-resize flag through DiagramJson.writeLabel and readLabel. The written object is turned into
 * a JSON string and parsed again before it is read back. So the values must survive text form, not
 * just sit in the same JsonObject.
 */
package com.torrolio.core.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.Labeled;
import com.torrolio.core.graphics.TextLabel;
import org.junit.Test;

public class DiagramJsonLabelTest {

    @Test
    public void labelColourAndFontSurviveWriteAndRead() {
        TextLabel saved = new TextLabel();
        saved.setText("Hello");
        // Each channel, alpha included, gets its own distinct value, so a swapped or dropped
        // channel fails one of the assertions below.
        saved.setColor(new Color(51, 102, 204, 128));
        saved.getFont().family = "serif";
        saved.getFont().size = 22;
        saved.getFont().style = 1;
        saved.setAutoResize(true);

        JsonObject obj = new JsonObject();
        // The cast makes the lambda a Labeled whose single method hands back the label to write.
        // readLabel below is given its target the same way.
        DiagramJson.writeLabel(obj, (Labeled) () -> saved);
        JsonObject reread = JsonParser.parseString(obj.toString()).getAsJsonObject();

        TextLabel loaded = new TextLabel();
        DiagramJson.readLabel(reread, (Labeled) () -> loaded);

        assertEquals("Hello", loaded.getText());
        assertEquals(51, loaded.getColor().getRed());
        assertEquals(102, loaded.getColor().getGreen());
        assertEquals(204, loaded.getColor().getBlue());
        assertEquals(128, loaded.getColor().getAlpha());
        assertEquals("serif", loaded.getFont().family);
        assertEquals(22, loaded.getFont().size);
        assertEquals(1, loaded.getFont().style);
        assertTrue(loaded.isAutoResize());
    }
}
