/*
 * An empty type used for GlyphInfo.texture; it has no fields or methods.
 */
package com.torrolio.scene.text;

public class TextureSlot {}
