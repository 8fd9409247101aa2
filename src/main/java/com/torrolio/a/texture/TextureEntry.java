/*
 * Pairs a texture id, 0 until one is loaded, with its template metadata.
 */
package com.torrolio.a.texture;

import com.torrolio.core.graphics.ShapeTemplate;

public class TextureEntry {

    public ShapeTemplate template;
    public int id = 0;

    public TextureEntry(int id) {

        this.id = id;
    }

    public TextureEntry() {

    }
}
