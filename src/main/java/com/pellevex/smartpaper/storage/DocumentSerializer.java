/*
 * Saves a drawing board to a JSON file and restores it. saveDocument writes through writeDocument
 * into a sibling .tmp file and then renames it over the target. writeDocument emits one top-level
 * array: a "meta" object first, then either one "page" object per notebook page or a flat run of
 * elements, which writeElements emits as images, entities, relationships and strokes in that
 * order. loadDocument streams the same array back, dispatching each object on its "class" key and
 * handing nested page arrays to readPage. Both sides share the key names and class strings, so a
 * change to one must be matched in the other.
 */
package com.pellevex.smartpaper.storage;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.torrolio.a.texture.FileImageLibrary;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.DrawingBoard.InputMode;
import com.torrolio.core.graphics.DrawingBoard.PageLimit;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.PageList.Page;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.ShapeProvider;
import com.torrolio.core.json.DiagramJson;
import com.torrolio.core.layout.flow.Stroke;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Holds no state; every member is static and works only on the board and image library passed in.
 */
public class DocumentSerializer
{
    /**
     * saves document into a specified file
     * @param file target file
     */
    public static void saveDocument(File file, DrawingBoard board, FileImageLibrary imageLibrary)
    {
        // Writing goes to "<path>.tmp" first, e.g. /notes/a.de becomes /notes/a.de.tmp, so the
        // existing file is not touched until the final rename replaces it.
        File temp = new File(file.getAbsolutePath() + ".tmp");

        try
        {
            JsonWriter writer = new JsonWriter(new FileWriter(temp));

            try
            {
                writeDocument(writer, board, imageLibrary);
            }
            finally
            {
                // Closing again is harmless after a complete write. If writing stopped early, this
                // still releases the file, and the error skips the rename.
                writer.close();
            }

            //then switch to new file
            temp.renameTo(file);
        }
        catch (IOException e)
        {
            // Errors are printed only and the caller gets no signal; a partly written .tmp file
            // can remain beside the target.
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole array and closes the writer. IOExceptions are printed and passed on.
     */
    public static void writeDocument(JsonWriter writer, DrawingBoard board, FileImageLibrary imageLibrary) throws IOException
    {
        // Any IOException is printed here and rethrown, so saveDocument sees it and skips the
        // rename.
        try
        {
            Gson gson = new Gson();

            // The whole document is one JSON array, and every element in it is an object tagged by
            // a "class" key.
            writer.beginArray();

            //first must go meta object
            JsonObject metaObj = new JsonObject();
            metaObj.addProperty("class", "meta");
            // Keys pair with fields as fill_color to fillColor, stroke_color to strokeColor and
            // text_color to textColor. loadDocument uses the same pairing, so change both
            // together or saved files load with colors moved between fields.
            metaObj.addProperty("fill_color", board.fillColor.toHex());
            metaObj.addProperty("pen_type", board.penType.name());
            metaObj.addProperty("stroke_color", board.strokeColor.toHex());
            metaObj.addProperty("stroke_width", board.strokeWidth);
            metaObj.addProperty("text_size", board.textSize);
            metaObj.addProperty("text_color", board.textColor.toHex());
            metaObj.addProperty("panx", board.offsetX);
            metaObj.addProperty("pany", board.offsetY);
            metaObj.addProperty("zoom", board.scale);
            metaObj.addProperty("mode", board.getInputMode().name());
            // canvasType decides which layout is written below and is read back by loadDocument,
            // where anything other than NOTEBOOK loads as UNLIMITED.
            metaObj.addProperty("canvasType", board.pageLimit.name());

            // Only notebooks carry currentPage; loadDocument uses page 0 when the key is absent.
            if(board.pageLimit == PageLimit.NOTEBOOK)
                metaObj.addProperty("currentPage", board.getStore().currentIndex);

            // Meta must come first because loadDocument sets pageLimit from it, and that value
            // decides whether loading jumps to currentPage after the loop.
            gson.toJson(metaObj, writer);

            if(board.pageLimit == PageLimit.NOTEBOOK)
            {
                // Each page becomes {"class":"page","data":[...]}, and writeElements fills data
                // with that page's shapes, relationships and notes in the same order as the flat
                // layout.
                for (Page page : board.getStore().pages)
                {
                    writer.beginObject();
                    writer.name("class").value("page");
                    writer.name("data");

                    writer.beginArray();

                    writeElements(writer, gson, page.shapes, page.relationships, page.notes, imageLibrary);

                    writer.endArray();

                    writer.endObject();
                }
            }
            else
            {
                //then other items in the diagram
                writeElements(writer, gson, board.getEntities(), board.getConnectors(), board.getStorage().getStrokes(), imageLibrary);
            }


            writer.endArray();

            // Closing here ends the file; the close in saveDocument's finally block then repeats
            // on the same writer.
            writer.close();

        }
        catch(IOException E)
        {
            E.printStackTrace();
            throw E;
        }
    }

    /**
     * Writes one object per item into an array the caller has already opened, in a fixed order:
     * custom images, then entities, relationships and strokes. Because of that order, a loader
     * reading front to back meets each image before the entities that use it, and every entity is
     * already on the board by the time relationshipFromJson is handed the board.
     */
    public static void writeElements(JsonWriter writer, Gson gson, List<GraphicalEntity> entities, List<GraphicalRelationship> connectors, List<Stroke> strokes, FileImageLibrary imageLibrary)
    {
        //insert shared shapes on top - linked by ID
        for(GraphicalEntity entity : entities)
        {
            // Only ShapeProvider shapes point at library images, and their transform label serves
            // as the image id.
            for(Shape shape : entity.getShapes())
            {
                if(shape instanceof ShapeProvider)
                {
                    String id = ((ShapeProvider)shape).getTransform().label;

                    // A null result means the library has nothing for that id, so no custom-image
                    // object is written; the entity itself is still saved below. Two shapes with
                    // the same id write the image twice, and loading simply saves it twice.
                    String json = imageLibrary.read(id);

                    if(json != null)
                    {
                        JsonObject customImg = new JsonObject();
                        customImg.addProperty("class", "custom-image");
                        customImg.addProperty("id", id);
                        customImg.addProperty("data", json);

                        gson.toJson(customImg, writer);
                    }
                }
            }
        }

        for(GraphicalEntity entity : entities)
        {
            JsonObject jsonObject = DiagramJson.entityToJson(entity);

            gson.toJson(jsonObject, writer);
        }

        for(GraphicalRelationship relationship : connectors)
        {
            JsonObject jsonObject = DiagramJson.relationshipToJson(relationship);

            gson.toJson(jsonObject, writer);
        }

        for(Stroke strke : strokes)
        {
            JsonObject jsonObject = DiagramJson.strokeToJson(strke);

            gson.toJson(jsonObject, writer);
        }
    }

    /**
     * Reads the array written by writeDocument one object at a time and applies each to the board
     * as soon as it is parsed. Nothing here clears the board first; parsed items are added to
     * whatever it already holds.
     */
    public static void loadDocument(File file, DrawingBoard board, FileImageLibrary imageLibrary)
    {
        Gson gson = new Gson();

        JsonReader reader = null;

        try
        {
            JsonParser parser = new JsonParser();

            reader = new JsonReader(new FileReader(file));

            reader.beginArray();

            Object elem;

            // Records whether a page object has been seen yet: the first fills the page the store
            // is already on, and each later one first advances with nextPage. For three pages the
            // sequence is fill, next, fill, next, fill.
            boolean startingPage = true;
            // Stays 0 unless meta carries currentPage, and is used only after the loop, once every
            // page exists.
            int currentPage = 0;

            while(reader.hasNext() )
            {
                // parser.parse consumes exactly one value from the stream; the cast expects every
                // top-level element to be an object.
                JsonObject jsonObject = (JsonObject)parser.parse(reader);

                String clazz = jsonObject.get("class").getAsString();

                // Objects whose class matches none of the branches are skipped without error.
                if(clazz != null && clazz.equals("entity"))
                {
                    elem = DiagramJson.entityFromJson(jsonObject);

                    if(elem != null)
                    {
                        board.addEntity((GraphicalEntity)elem);
                    }
                }
                else if(clazz != null && clazz.equals("relationship"))
                {
                    // The board is passed so the relationship is built against entities already
                    // added, which writeElements places earlier in the array.
                    elem = DiagramJson.relationshipFromJson(jsonObject, board);

                    if(elem != null)
                    {
                        board.addConnector((GraphicalRelationship)elem);
                    }
                }
                else if(clazz != null && clazz.equals("stroke"))
                {
                    elem = DiagramJson.strokeFromJson(jsonObject, board);

                    if(elem != null)
                    {
                        board.getStorage().attachStroke((Stroke)elem);
                    }
                }
                else if(clazz != null && clazz.equals("custom-image"))
                {
                    String id = jsonObject.get("id").getAsString();
                    String data = jsonObject.get("data").getAsString();

                    // Stores the encoded image under its id in the library before the entities
                    // that reference it are read.
                    imageLibrary.saveEncoded(id, data);
                }
                else if(clazz != null && clazz.equals("meta"))
                {
                    // These five keys are read unconditionally; the keys below are optional and
                    // leave the board's current values in place when absent.
                    Color fillColor = Color.parse(jsonObject.get("fill_color").getAsString());
                    Color strokeColor = Color.parse(jsonObject.get("stroke_color").getAsString());
                    Color textColor = Color.parse(jsonObject.get("text_color").getAsString());
                    float lineWidth = jsonObject.get("stroke_width").getAsFloat();
                    int textSize = jsonObject.get("text_size").getAsInt();

                    board.fillColor = fillColor;
                    board.strokeColor = strokeColor;
                    board.textColor = textColor;
                    board.strokeWidth = lineWidth;
                    board.textSize = textSize;

                    if(jsonObject.has("panx"))
                        board.offsetX = jsonObject.get("panx").getAsFloat();

                    if(jsonObject.has("pany"))
                        board.offsetY = jsonObject.get("pany").getAsFloat();

                    if(jsonObject.has("zoom"))
                        board.scale = jsonObject.get("zoom").getAsFloat();

                    if(jsonObject.has("pen_type"))
                    {
                        LineStyle style = LineStyle.parse(jsonObject.get("pen_type").getAsString());

                        // An unrecognised pen_type falls back to LineStyle.SM rather than keeping
                        // the previous value.
                        if(style != null)
                            board.penType = style;
                        else
                            board.penType = LineStyle.SM;
                    }

                    if(jsonObject.has("mode"))
                    {
                        String modeName = jsonObject.get("mode").getAsString();

                        // A mode name matching none of the three leaves the input mode unchanged.
                        if(InputMode.SMART.name().equals(modeName))
                            board.setInputMode(InputMode.SMART);
                        else if(InputMode.VIEW.name().equals(modeName))
                            board.setInputMode(InputMode.VIEW);
                        else if(InputMode.WRITING.name().equals(modeName))
                            board.setInputMode(InputMode.WRITING);
                    }

                    if(jsonObject.has("canvasType"))
                    {
                        String mode = jsonObject.get("canvasType").getAsString();

                        // A missing canvasType or any value other than NOTEBOOK gives an unlimited
                        // canvas.
                        if(PageLimit.NOTEBOOK.name().equals(mode))
                            board.pageLimit = PageLimit.NOTEBOOK;
                        else
                            board.pageLimit = PageLimit.UNLIMITED;
                    }
                    else
                    {
                        board.pageLimit = PageLimit.UNLIMITED;
                    }

                    if(jsonObject.has("currentPage"))
                    {
                        Log.e("CurrentPage" ," has current " + jsonObject.get("currentPage").getAsInt());
                        currentPage = jsonObject.get("currentPage").getAsInt();
                    }
                }
                else if(clazz != null && clazz.equals("page"))
                {
                    if(startingPage)
                    {
                        startingPage = false;
                    }
                    else
                    {
                        board.getStore().nextPage();
                    }

                    // restore runs after each page switch and before reading, so the page's items
                    // land on the page just selected.
                    board.restore();

                    readPage(jsonObject, board, imageLibrary);
                }
            }

            reader.endArray();

            // Once every page has been created and filled, the saved page is selected; e.g.
            // currentPage 2 in a three-page file ends on the last page.
            if(board.pageLimit == PageLimit.NOTEBOOK)
            {
                board.getStore().goToPage(currentPage);
                board.restore();
            }
        }
        catch (FileNotFoundException e)
        {
            // Failures are printed only, and items parsed before the error stay on the board.
            e.printStackTrace();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies the data array of one page object with the same class dispatch as loadDocument,
     * adding items to whichever page the board currently shows. meta and page objects inside data
     * match no branch and are ignored, so pages do not nest.
     */
    public static void readPage(JsonObject page, DrawingBoard board, FileImageLibrary imageLibrary)
    {
        JsonArray items = page.get("data").getAsJsonArray();

        Log.e("Page", "page detected!  " + items.size());

        Object elem;

        JsonObject jsonObject;

        String clazz;

        for(JsonElement item : items)
        {
            jsonObject = item.getAsJsonObject();

            clazz = jsonObject.get("class").getAsString();

            if(clazz != null && clazz.equals("entity"))
            {
                elem = DiagramJson.entityFromJson(jsonObject);

                if(elem != null)
                {
                    board.addEntity((GraphicalEntity)elem);
                }
            }
            else if(clazz != null && clazz.equals("relationship"))
            {
                elem = DiagramJson.relationshipFromJson(jsonObject, board);

                if(elem != null)
                {
                    board.addConnector((GraphicalRelationship)elem);
                }
            }
            else if(clazz != null && clazz.equals("stroke"))
            {
                elem = DiagramJson.strokeFromJson(jsonObject, board);

                if(elem != null)
                {
                    board.getStorage().attachStroke((Stroke)elem);
                }
            }
            else if(clazz != null && clazz.equals("custom-image"))
            {
                String id = jsonObject.get("id").getAsString();
                String data = jsonObject.get("data").getAsString();

                imageLibrary.saveEncoded(id, data);
            }
        }
    }
}
