/*
 * A glyph placed in the atlas: it adds its character, unpadded advance and padded bitmap width to
 * the atlas location it inherits.
 */
package com.torrolio.scene.text;

public class Glyph extends GlyphKey {
    public float advance = 0.0f;
    public float bitmapWidth = 0.0f;
    public char character;

    public Glyph() {
    }
}
