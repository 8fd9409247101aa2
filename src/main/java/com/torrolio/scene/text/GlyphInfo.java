/*
 * Per-character metrics cached by FontRenderer.measureText; that path sets only the character
 * code, advance and padded cell width.
 */
package com.torrolio.scene.text;

public class GlyphInfo {
    public float advance;
    public float bearing;
    public int charCode;
    public float cellWidth;
    public TextureSlot texture;

    public GlyphInfo() {
        this.bearing = 0.0f;
        this.advance = 0.0f;
        this.cellWidth = 0.0f;
        this.texture = null;
    }
}
