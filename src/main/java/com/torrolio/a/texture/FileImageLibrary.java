/*
 * Stores PNG images as files named name + ".png" in one directory and keeps an in-memory table of
 * ShapeTemplate records for them, with label as the name, title as the file name and visible
 * false. Images arrive through save (a Bitmap compressed to PNG), saveEncoded (a Codec string
 * decoded to bytes) or exists (a file already on disk), and each registers the name only once the
 * file is there. readContent turns a registered file back into a Codec string, and newCustomName
 * picks a random name not yet in the table.
 */
package com.torrolio.a.texture;

import android.graphics.Bitmap;
import android.util.Log;

import com.torrolio.core.graphics.ShapeTemplate;
import com.torrolio.stroke.Codec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

public class FileImageLibrary {

    /**
     * Keyed by image name; TextureCache reads it through getImages to find file-backed textures.
     */
    private Hashtable<String, ShapeTemplate> images = new Hashtable<>();

    private File directory;
    public FileImageLibrary(File directory){
        this.directory = directory;
    }

    public void saveEncoded(String name,String content) {

        File file = new File(this.directory, name + ".png");
        if (file != null) {
            // Registers whenever a file with this name exists afterwards; if the write fails once
            // the stream is open, writeBytes deletes the file, so no entry is added.
            this.writeBytes(file, Codec.decode(content));
            ShapeTemplate texture = new ShapeTemplate();
            texture.label = name;
            texture.title = file.getName();
            texture.visible = false;
            if (file.exists()) {
                this.images.put(name, texture);
            }

        }
    }
    public String saveNew(Bitmap image) {
        String name = this.newCustomName();
        this.save(name, image);

        return name;
    }

    public boolean exists(String filter) {
        File file = new File(this.directory, filter + ".png");
        if (file != null && file.exists()) {


            ShapeTemplate texture = new ShapeTemplate();
            texture.label = filter;
            texture.title = file.getName();
            texture.visible = false;
            this.images.put(filter, texture);

            return true;
        }

        return false;
    }
	
	public void save(String filter,Bitmap image) {
        File file = new File(this.directory, filter + ".png");
        // Creates the file first if it is missing; FileOutputStream then truncates any existing
        // content, so the new image replaces the old one.
        if (file != null && !file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        if (image != null && file != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                ShapeTemplate texture = new ShapeTemplate();
                texture.label = filter;
                texture.title = file.getName();
                texture.visible = false;
                // Only this path records the pixel size; entries from saveEncoded and exists keep
                // the template's default width and height.
                texture.height = image.getHeight();
                texture.width = image.getWidth();
                this.images.put(filter, texture);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
    }



    public String read(String id) {

        ShapeTemplate template = this.images.get(id);
        return readContent(this.directory,template);

    }


    /**
     * Static so that a caller holding a template can read the file without this library; it
     * returns null for a null template, a missing file or an I/O error, and an empty string for an
     * empty file.
     */
    public static String readContent(File directory, ShapeTemplate template) {

        if (template != null) {
            String filename = template.title;

            File file = new File(directory, filename);

            if (file.exists()) {
                StringBuilder data = new StringBuilder();

                BufferedInputStream stream = null;
                try {
                    stream = new BufferedInputStream(new FileInputStream(file));
                } catch (IOException e) {
                    Log.e("FileImageLibrary","error reading png image");
                    return null;
                }

                try {
                    if(stream.available() > 0){
                        // The buffer is sized from available(), and the count returned by the
                        // single read is passed to Codec.encode so that only bytes actually read
                        // are encoded.
                        byte[] buffer = new byte[stream.available()];
                        int result = stream.read(buffer);

                        data.append(Codec.encode(buffer, result));
                    }

                    stream.close();
                } catch (IOException e) {
                    Log.e("FileImageLibrary","error reading png image");
                    return null;

                }

                return data.toString();


            }

        }

        return null;
    }



    private void writeBytes(File file, byte[] bytes) {
        FileOutputStream stream = null;
        try{
            // A null byte array writes nothing and leaves any existing file untouched.
            if(bytes != null) {

                stream = new FileOutputStream(file);
                stream.write(bytes);
                stream.flush();
                stream.close();
            }


        }catch(Exception e){
            Log.e("FileImageLibrary","error writing png image");
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
                file.delete();
            }
        }
    }

    public String newCustomName() {
        String id;
        Random gen = new Random();

        // Names range from custom_0 to custom_9999999; a name counts as taken only if it is a key
        // in the table, and the loop retries until it finds a free one.
        id = "custom_" + gen.nextInt(10000000);
        while (this.images.containsKey(id)) {
            id = "custom_" + gen.nextInt(10000000);
        }

        return id;

    }

    public Hashtable<String, ShapeTemplate> getImages() {
        return images;
    }
}
