/*
 * Creates one FontRenderer per family, style and size, rasterizes glyphs on demand into atlas
 * pages, and queues textured quads for each page's texture in a GlyphMesh. Text is added with
 * drawText or drawTextScaled, turned into GPU batches with buildBatches, and the queued quads are
 * dropped when setZoom is called.
 */
package com.torrolio.scene.text;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.layout.text.FontSpec;
import com.torrolio.core.layout.text.MeasurerFactory;
import com.torrolio.core.layout.text.TextMeasurer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class FontManager implements MeasurerFactory {
    /**
     * The atlas page that currently receives new glyphs; created on first use and replaced when it
     * fills up.
     */
    AtlasPage page;
    public HashMap<String, FontRenderer> renderers = new HashMap<>();
    public HashMap<String, Glyph> glyphs = new HashMap<>();
    public float dpiScale = 1.0f;
    Typeface defaultTypeface = Typeface.SANS_SERIF;
    public Typeface iconTypeface = Typeface.SANS_SERIF;
    public boolean usesIconFont = false;
    ArrayList<AtlasPage> pages = new ArrayList<>();
    public float baseScale = 1.0f;
    public float zoom = 1.0f;
    /**
     * One quad mesh per atlas texture id, so glyphs from different pages are drawn as separate
     * batches.
     */
    Hashtable<Integer, GlyphMesh> batches = new Hashtable<>();

    @Override
    public TextMeasurer getFont(FontSpec fontKey) {
        return getRenderer(fontKey.family, fontKey.style, fontKey.size);
    }

    /**
     * Renderers are cached under "family_style_size", for example "serif_1_16". The typeface is
     * worked out before the cache lookup, so the "fontawesome" family sets usesIconFont even on a
     * cache hit. Every other family uses the default typeface with the requested style.
     */
    public TextMeasurer getRenderer(String family, int style, int size) {
        String key = family + "_" + style + "_" + size;
        Typeface tf = Typeface.create(this.defaultTypeface, style);
        if (family.equals("fontawesome")) {
            tf = this.iconTypeface;
            this.usesIconFont = true;
        }
        FontRenderer d = this.renderers.get(key);
        if (d != null) {
            return d;
        }
        FontRenderer d2 = new FontRenderer(key, tf, family, style, size);
        this.renderers.put(key, d2);
        return d2;
    }

    /**
     * Makes a page lazily at 1024x512 with a 256-quad mesh. If the glyph does not fit, a fresh
     * page and mesh replace the current ones; the old mesh stays in batches, so quads already
     * queued still draw.
     */
    private Glyph rasterizeGlyph(FontRenderer r, char ascii, String hash) {
        if (this.page == null) {
            this.page = new AtlasPage(1024, 512);
            this.batches.put(Integer.valueOf(this.page.textureId), new GlyphMesh(this.page.textureId, 256));
        }
        Glyph glyph = new Glyph();
        glyph.key = hash;
        glyph.character = ascii;
        Bitmap bmp = r.rasterize(glyph);
        if (this.page.uploadGlyph(glyph, bmp)) {
            this.glyphs.put(glyph.key, glyph);
        } else {
            // current page is full: start a new one
            this.page = new AtlasPage(1024, 512);
            this.batches.put(Integer.valueOf(this.page.textureId), new GlyphMesh(this.page.textureId, 256));
            // If even an empty page rejects the glyph, it is returned without a UV rectangle or
            // texture id and is not cached, so it is rasterized again the next time it is drawn.
            if (this.page.uploadGlyph(glyph, bmp)) {
                this.glyphs.put(glyph.key, glyph);
            }
        }
        // The pixels now live in the GL texture, so the bitmap is freed whether or not the upload
        // succeeded.
        if (bmp != null) {
            bmp.recycle();
        }
        return glyph;
    }

    /**
     * Cached glyphs stay valid, but every queued quad is discarded, so callers must draw their
     * text again after a zoom change.
     */
    public void setZoom(float newZoom) {
        this.zoom = newZoom;
        for (GlyphMesh batch : this.batches.values()) {
            batch.clear();
        }
    }

    /**
     * Chooses a rasterization size and a matching down-scale so that glyphs stay sharp when
     * zoomed. At zoom 4 and size 12, it renders at 48 and scales by 0.25. At zoom 1 and size 30,
     * it renders at 30 and scales by 1. At zoom 1 and size 12, or at zoom 2 and any size, it
     * doubles the size and scales by 0.5.
     */
    public void drawText(String text, float x, float y, FontSpec font) {
        FontSpec temp = new FontSpec(font.family, font.style, font.size);
        float targetScale = 1.0f;
        // rasterize at a larger size when zoomed in, then scale the quads down
        if (this.zoom > 3.5f) {
            temp.size = font.size * 4;
            targetScale = 0.25f;
        } else if (!(this.zoom > 1.5f) && font.size >= 24) {
            targetScale = 1.0f;
        } else {
            temp.size = font.size * 2;
            targetScale = 0.5f;
        }
        // A dpiScale of 2 turns a size of 24 and a scale of 0.5 into 48 and 0.25, so the screen
        // size stays the same while the glyphs get more pixels.
        if (this.dpiScale > 1.0f) {
            temp.size = (int) (((float) temp.size) * this.dpiScale);
            targetScale /= this.dpiScale;
        }
        drawTextScaled(text, x, y, temp, targetScale);
    }

    /**
     * Lays glyphs out left to right from x, with y as the top edge of each quad. Each quad is the
     * glyph's padded bitmap width by the renderer's cell height, both multiplied by scale.
     */
    public void drawTextScaled(String text, float x, float y, FontSpec font, float scale) {
        FontRenderer d = (FontRenderer) getRenderer(font.family, font.style, font.size);
        float cellSize = d.getLineHeight() * scale;
        float texHeight = ((float) d.cellSize) * scale;
        int i = 0;
        int strLen = text.length();
        String fontCode = d.key + "/";
        while (i < strLen) {
            char ascii = text.charAt(i);
            // Glyph cache keys combine the renderer key and the character code, for example
            // "serif_0_24/65" for 'A'.
            String hash = fontCode + Integer.toString(ascii);
            Glyph glyph = this.glyphs.get(hash);
            if (glyph == null) {
                glyph = rasterizeGlyph(d, ascii, hash);
            }
            float xpos = x;
            if (glyph != null) {
                float cellWidth = glyph.bitmapWidth * scale;
                GlyphMesh batch = this.batches.get(Integer.valueOf(glyph.textureId));
                // x advances only when the glyph's page has a mesh. A glyph that never got a
                // texture is skipped without taking up space.
                if (batch != null) {
                    batch.addGlyph(xpos, y, cellWidth, texHeight, glyph.uv);
                    x += glyph.advance * scale;
                }
            }
            i++;
        }
    }

    /**
     * Builds one batch per page mesh, all with the same colour; meshes with no quads give batches
     * with indexCount 0. The meshes are not cleared, so calling this again uploads the same quads
     * into new buffers.
     */
    public ArrayList<GlyphBatch> buildBatches(Color color) {
        ArrayList<GlyphBatch> result = new ArrayList<>();
        for (GlyphMesh mesh : this.batches.values()) {
            GlyphBatch batch = new GlyphBatch();
            batch.textColor = color;
            batch.texture = mesh.textureId;
            mesh.upload(batch);
            result.add(batch);
        }
        return result;
    }
}
