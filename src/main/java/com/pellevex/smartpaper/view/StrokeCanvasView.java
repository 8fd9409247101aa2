package com.pellevex.smartpaper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.torrolio.core.graphics.Color;

/**
 * Preview of the stroke tool: a sample curve in the current stroke colour and width.
 */
public class StrokeCanvasView extends View {

    public Color strokeColor;
    public float strokeWidth;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();

    public StrokeCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokeColor == null) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        paint.setColor(strokeColor.toArgb());
        // The width is in board units, drawn at screen density as on the canvas.
        paint.setStrokeWidth(strokeWidth * DrawingCanvas.scaleFactor);
        path.reset();
        path.moveTo(w * 0.1f, h * 0.5f);
        path.cubicTo(w * 0.35f, h * 0.1f, w * 0.65f, h * 0.9f, w * 0.9f, h * 0.5f);
        canvas.drawPath(path, paint);
    }
}
