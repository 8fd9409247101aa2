/*
 * Renders and measures single characters of one typeface, style and size with an Android Paint.
 * FontManager calls rasterize to get an alpha bitmap of a padded glyph cell, and layout code calls
 * measureText and getLineHeight through TextMeasurer.
 */
package com.torrolio.scene.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.torrolio.core.layout.text.FontSpec;
import com.torrolio.core.layout.text.TextMeasurer;

import java.util.concurrent.ConcurrentHashMap;

public class FontRenderer implements TextMeasurer {
    /**
     * Height of every glyph bitmap: ceil(lineHeight) plus padding above and below. For example, a
     * top of -15.2 and a bottom of 4.1 give a lineHeight of 19.3 and a cellSize of 20 + 4 = 24.
     */
    public int cellSize;
    public String key;
    Paint bgPaint;
    private Paint textPaint;
    int paddingX = 2;
    int paddingY = 2;
    public float lineHeight = 0.0f;
    public float ascent = 0.0f;
    public float descent = 0.0f;
    float extraSpace = 0.0f;
    public FontSpec fontKey;
    /**
     * Advance widths cached by character code; only measureText reads and fills this cache, and
     * the rasterizing path bypasses it.
     */
    ConcurrentHashMap<Integer, GlyphInfo> glyphs = new ConcurrentHashMap<>();

    public FontRenderer(String key, Typeface typeface, String family, int style, int size) {
        this.cellSize = 0;
        this.fontKey = new FontSpec(family, style, size);
        this.key = key;
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setSubpixelText(true);
        this.textPaint.setLinearText(true);
        this.textPaint.setTextSize((float) size);
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setTypeface(typeface);
        this.bgPaint = new Paint();
        this.bgPaint.setColor(Color.TRANSPARENT);
        this.bgPaint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fm = this.textPaint.getFontMetrics();
        this.lineHeight = Math.abs(fm.bottom) + Math.abs(fm.top);
        this.ascent = Math.abs(fm.ascent);
        this.descent = Math.abs(fm.descent);
        this.cellSize = ((int) Math.ceil((double) this.lineHeight)) + (this.paddingY * 2);
    }

    /**
     * Measures the character, pads its width on both sides, and draws it into an ALPHA_8 bitmap
     * with a baseline fixed by the font's top extent. A width of 7.3 gives a cell 8 + 4 = 12
     * pixels wide. It also sets the glyph's bitmapWidth and advance; the caller owns the bitmap
     * and must recycle it.
     */
    public Bitmap rasterize(Glyph glyph) {
        char[] chars = {glyph.character};
        float[] widths = new float[1];
        this.textPaint.getTextWidths(chars, 0, 1, widths);
        float width = widths[0];
        int cellWidth = (int) (Math.ceil((double) width) + this.paddingX * 2);
        glyph.bitmapWidth = (float) cellWidth;
        glyph.advance = width;
        Bitmap bmp = Bitmap.createBitmap(cellWidth, this.cellSize, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bmp);
        float baseX = (float) this.paddingX;
        // The baseline sits the font's top extent below the top padding, so ascenders are not clipped.
        float baseY = ((float) this.paddingY) + Math.abs(this.textPaint.getFontMetrics().top);
        canvas.drawRect(0.0f, 0.0f, (float) cellWidth, (float) this.cellSize, this.bgPaint);
        canvas.drawText(chars, 0, 1, baseX, baseY, this.textPaint);
        return bmp;
    }

    /**
     * Sums unpadded advance widths, measuring each new character once and caching it. An empty
     * string gives 0, and padding never counts toward the result.
     */
    @Override
    public float measureText(String text) {
        float x = 0.0f;
        int strLen = text.length();
        char[] chars = new char[1];
        float[] widths = new float[1];
        for (int i = 0; i < strLen; i++) {
            GlyphInfo info = this.glyphs.get(Integer.valueOf(text.charAt(i)));
            if (info != null) {
                x += info.advance;
            } else {
                chars[0] = text.charAt(i);
                this.textPaint.getTextWidths(chars, 0, 1, widths);
                GlyphInfo info2 = new GlyphInfo();
                info2.charCode = text.charAt(i);
                info2.advance = widths[0];
                info2.cellWidth = (int) (Math.ceil((double) info2.advance) + this.paddingX * 2);
                this.glyphs.put(Integer.valueOf(info2.charCode), info2);
                x += info2.advance;
            }
        }
        return x;
    }

    /**
     * The full extent, |top| + |bottom|, which is taller than ascent plus descent; FontManager
     * uses it with scale when placing glyph quads.
     */
    @Override
    public float getLineHeight() {
        return this.lineHeight;
    }
}
