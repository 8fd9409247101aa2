package com.torrolio.path;

import android.opengl.GLES20;

import com.torrolio.core.graphics.TextLabel;
import com.torrolio.core.layout.text.MeasuredText;
import com.torrolio.scene.Scene;
import com.torrolio.scene.text.GlyphBatch;

import java.util.List;

/**
 * Draws a TextLabel as an optional background outline plus glyph batches.
 */
public class LayerGroup extends BasePath{

    TextLabel layer;
    List<GlyphBatch> children = null;

    LineStrip outline = null;

    public LayerGroup(TextLabel layer) {
        this.layer = layer;
    }

    @Override
    public void draw(Scene scene){


        // Labels that are not auto-sized draw nothing here.
        if(!layer.isAutoSize()) {
            return;
        }

        // Layout and batches are built once. children stays non-null afterwards, so later label
        // changes are not picked up.
        if(children == null) {
            layer.layoutText(scene.fontManager);

            if(layer.getBounds() != null) {
                outline = new LineStrip(layer.getBounds().getPoints());
                // LineStrip uses fillColor as its fill, so the bounds fill goes there and the
                // bounds stroke goes to color.
                outline.setFillColor(layer.getBounds().getFill());
                outline.setColor(layer.getBounds().getStroke());
            }

            scene.fontManager.setZoom(scene.scale);

            for (MeasuredText glyph : layer.getLines()) {
                scene.fontManager.drawText(glyph.text, glyph.x, glyph.y, glyph.font);
            }

            children = scene.fontManager.buildBatches(layer.getColor());
        }

        // The outline is drawn before the glyphs so the text is on top.
        if(outline != null) {
            outline.draw(scene);
        }


        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);


        if(children != null) {
            for (GlyphBatch group : children) {
                group.draw(scene, scene.coords);
            }
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void release() {
        if(children != null) {
            for (GlyphBatch group : children) {
                group.release();
            }
        }
        if(outline != null) {
            outline.release();
        }
    }
}
