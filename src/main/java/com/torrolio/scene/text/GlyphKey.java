package com.torrolio.scene.text;

/**
 * Where a glyph lives: its cache key, its atlas texture id and its UV rectangle, all filled when
 * it is uploaded to a page.
 */
public class GlyphKey {
    public String key;
    public int textureId;
    public UvRect uv;
}
