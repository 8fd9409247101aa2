/*
 * Maps texture names to TextureEntry objects that hold a texture id, loading each on first request
 * and caching it in loaded. getEntry looks first in the cache, then in the asset textures of
 * TextureLibrary, then in the images known to FileImageLibrary, and last in the file library's
 * directory on disk. A name found only on disk is cached with id 0 and queued in pending rather
 * than loaded. register and remove edit the same cache directly.
 */
package com.torrolio.a.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.torrolio.scene.Ids;
import com.torrolio.core.graphics.ShapeTemplate;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Resolves texture names to loaded entries. setTextureLibrary and setFileLibrary must be called
 * before getEntry, which dereferences both libraries.
 */
public class TextureCache {

    public Hashtable<String, TextureEntry> entries = new Hashtable<>();
    private Hashtable<String, TextureEntry> loaded = new Hashtable<>();
    /**
     * Entries that getEntry created for images found on disk but not yet loaded, each still with
     * id 0.
     */
    private ConcurrentLinkedQueue<TextureEntry> pending = new ConcurrentLinkedQueue<>();
    private boolean busy = false;
    private Context context;
    private TextureLibrary textureLibrary;
    private FileImageLibrary fileLibrary;

    public TextureCache(Context context){

        this.context = context;
    }

    /**
     * This stores the entry in the public entries map, which getEntry never consults.
     */
    public synchronized void loadWaterBrush() {

        if (this.context != null) {
            int id = TextureLoader.loadResource(context, Ids.Drawable.water_smooth);
            TextureEntry texture = new TextureEntry(id);
            this.entries.put("water_brush", texture);

        }
    }

    public TextureEntry getEntry(String category) {

        TextureEntry texture = null;

        // A cached entry always wins, so a later change in either library does not reach a name
        // already cached until remove drops it.
        if (this.loaded.containsKey(category)) {
            texture = this.loaded.get(category);
        } else if (this.textureLibrary.getTextures().containsKey(category)) {
            ShapeTemplate value = this.textureLibrary.getTextures().get(category);
            texture = new TextureEntry();
            texture.template = value;
            // Asset textures are loaded by the template's title, which TextureLibrary builds by
            // joining the JSON path and file.
            texture.id = TextureLoader.loadAsset(this.context.getAssets(), texture.template.title);
            this.loaded.put(category, texture);
        } else if(this.fileLibrary.getImages().containsKey(category)){

            ShapeTemplate value = this.fileLibrary.getImages().get(category);
            texture = new TextureEntry();
            texture.id = 0;
            texture.template = value;
            texture.id = TextureLoader.loadFile(this.context.getCacheDir(), texture.template.title);
            this.loaded.put(category, texture);

        } else{
            Log.e("texture","nothing " + category);
            // As a side effect, exists adds the file to the file library's table, and the lookup
            // just below relies on that.
            boolean exists = this.fileLibrary.exists(category);

            if(exists) {
                // found on disk but not loaded yet: register without an id and queue it
                ShapeTemplate value =this.fileLibrary.getImages().get(category);
                if (value != null) {
                    texture = new TextureEntry();
                    texture.id = 0;
                    texture.template = value;
                    // Cached at once, so later calls return this same id-0 entry instead of
                    // checking the disk again.
                    this.loaded.put(category, texture);
                    this.pending.add(texture);
                }
            }
        }

        return texture;
    }

    /**
     * Replaces any cached entry for the name with one that wraps the given texture id.
     */
    public TextureEntry register(String category, int i) {

        TextureEntry texture = new TextureEntry(i);
        this.loaded.put(category, texture);

        return texture;
    }

    public TextureEntry remove(String kind) {

        // Returns null when nothing is cached under the name.
        TextureEntry texture = this.loaded.get(kind);
        this.loaded.remove(kind);

        return texture;
    }


    public String saveBitmap(Bitmap bitmap) {
        return this.fileLibrary.saveNew(bitmap);
    }

    public void setTextureLibrary(TextureLibrary textureLibrary) {
        this.textureLibrary = textureLibrary;
    }

    public FileImageLibrary getFileLibrary() {
        return fileLibrary;
    }

    public void setFileLibrary(FileImageLibrary fileLibrary) {
        this.fileLibrary = fileLibrary;
    }
}
