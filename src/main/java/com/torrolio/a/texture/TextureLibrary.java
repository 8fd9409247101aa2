/*
 * Parses the asset texture/texture.data, a JSON array, into ShapeTemplate records keyed by their
 * id. loadTextures must run before getTextures holds anything; TextureCache then looks names up in
 * that table and loads the asset named by each title.
 */
package com.torrolio.a.texture;

import android.content.Context;
import android.util.Log;

import com.torrolio.core.graphics.ShapeTemplate;
import com.torrolio.core.layout.Placement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextureLibrary {

    private Context context;

    private Hashtable<String,ShapeTemplate> textures = new Hashtable<>();

    public TextureLibrary(Context context){
        this.context = context;

    }

    public void loadTextures(){

        try {
            InputStream inputStream = this.context.getAssets().open("texture/texture.data");

            byte[] buffer = new byte[2048];
            boolean eof = false;

            StringBuilder string = new StringBuilder();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Log.i("TextureLibraryFile","byte length" + inputStream.available());
            // Reads 2048-byte chunks while more than that is available, then reads the rest and
            // stops once available() reports nothing; a 5000-byte asset is read as 2048, 2048 and
            // 904 bytes.
            while (!eof){

                if(buffer.length <inputStream.available()){
                    int count = inputStream.read(buffer,0,buffer.length);
                    if(count > 0) bytes.write(buffer, 0, count);
                }else{
                    if(inputStream.available() > 0) {
                        int count = inputStream.read(buffer, 0, inputStream.available());
                        if(count > 0) bytes.write(buffer, 0, count);
                    }
                    eof = inputStream.available() <= 0;
                }
            }
            // ByteArrayOutputStream.toString() decodes the bytes with the platform default
            // charset.
            string.append(bytes.toString());
            //file read.
            inputStream.close();

            try {
                JSONArray items = new JSONArray(string.toString());

                for(int i=0;i<items.length();i++){

                    JSONObject object = items.getJSONObject(i);

                    // Objects without an id or a file are skipped; a missing path still throws
                    // JSONException, which ends the loop but keeps the textures already added.
                    if(!object.isNull("id") && !object.isNull("file")) {

                        ShapeTemplate texture = new ShapeTemplate();
                        texture.label = object.getString("id");

                        // Path and file are joined with no separator, so the path must carry its
                        // own trailing slash.
                        texture.title = object.getString("path") + object.getString("file");

                        if (!object.isNull("category"))
                            texture.kind = object.getString("category");

                        if(!object.isNull("textAlign")){
                            // Unknown alignment names are ignored, and the template keeps its
                            // default anchor.
                            if(Placement.byName.get(object.getString("textAlign")) != null)
                                texture.anchor = Placement.byName.get(object.getString("textAlign"));
                        }

                        if(!object.isNull("shape"))
                            texture.shape = object.getString("shape");

                        if(!object.isNull("width"))
                            texture.width = (float)object.getDouble("width");

                        if(!object.isNull("height"))
                            texture.height = (float)object.getDouble("height");


                        // Asset textures are marked visible, unlike the ones FileImageLibrary
                        // registers.
                        texture.visible = true;

                        Log.i("TextureLibraryFile","texture Id: " + texture.label );
                        // A repeated id replaces the earlier entry.
                        this.textures.put(texture.label,texture);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }



        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public Hashtable<String, ShapeTemplate> getTextures() {
        return textures;
    }
}
