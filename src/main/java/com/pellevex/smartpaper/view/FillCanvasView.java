/*
 * Draws a fill-tool sample in the middle of the view. The shape is a rectangle inset 20% from each
 * edge, painted first with fillColor and then outlined with borderColor, and either pass is
 * skipped while its colour is null. The public fields are read only in onDraw, so a change shows
 * the next time the view draws.
 */
package com.pellevex.smartpaper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.torrolio.core.graphics.Color;

/**
 * Preview of the fill tool: a sample shape filled with the fill colour and outlined with the
 * border colour and stroke width.
 */
public class FillCanvasView extends View {

    public Color fillColor;
    public Color borderColor;
    public float strokeWidth;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public FillCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // The rect is recomputed on every draw, so it follows size changes; e.g. a 200 x 100 view
        // gives (40, 20) to (160, 80).
        rect.set(w * 0.2f, h * 0.2f, w * 0.8f, h * 0.8f);
        // The fill goes first so that the outline is painted over its edge.
        if (fillColor != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor.toArgb());
            canvas.drawRect(rect, paint);
        }
        if (borderColor != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor.toArgb());
            // Uses the same static DrawingCanvas.scaleFactor as the stroke preview, so a border
            // width looks here as it does there.
            paint.setStrokeWidth(strokeWidth * DrawingCanvas.scaleFactor);
            canvas.drawRect(rect, paint);
        }
    }
}
