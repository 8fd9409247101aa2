/*
 * Draws the word "Text" centred in the view, in textColor at textSize pixels, and nothing while
 * textColor is null.
 */
package com.pellevex.smartpaper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torrolio.core.graphics.Color;

/**
 * Preview of the text tool: sample text in the text colour at the text size (in pixels).
 */
public class TextCanvasView extends View {

    public Color textColor;
    public int textSize;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textColor == null) {
            return;
        }
        paint.setColor(textColor.toArgb());
        paint.setTextSize(textSize);
        // Ascent is negative and descent positive, so subtracting their mean puts the glyphs'
        // middle on the view's middle; e.g. ascent -28 and descent 8 in a 100-high view give y =
        // 50 + 10 = 60.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText("Text", getWidth() / 2f, y, paint);
    }
}
