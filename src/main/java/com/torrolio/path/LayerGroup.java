/*
 * Draws a text label and its optional bounds box. The first draw lays out the label, builds a
 * LineStrip from the bounds points with the bounds colours, and turns the laid-out lines into
 * glyph batches. Later draws reuse both, drawing the box first and the text over it.
 */
package com.torrolio.path;

import android.opengl.GLES20;

import com.torrolio.core.graphics.TextLabel;
import com.torrolio.core.layout.text.MeasuredText;
import com.torrolio.scene.Scene;
import com.torrolio.scene.text.GlyphBatch;

import java.util.List;

public class LayerGroup extends BasePath{

    TextLabel label;
    List<GlyphBatch> glyphBatches = null;

    LineStrip outline = null;

    public LayerGroup(TextLabel label) {
        this.label = label;
    }

    @Override
    public void draw(Scene scene){


        // Labels that are not auto-size draw nothing, not even the bounds box.
        if(!label.isAutoSize()) {
            return;
        }

        // Layout and batches are built once. glyphBatches stays non-null afterwards, so later label
        // changes are not picked up.
        if(glyphBatches == null) {
            label.layoutText(scene.fontManager);

            if(label.getBounds() != null) {
                outline = new LineStrip(label.getBounds().getPoints());
                // LineStrip uses fillColor as its fill, so the bounds fill goes there and the
                // bounds stroke goes to color.
                outline.setFillColor(label.getBounds().getFill());
                outline.setColor(label.getBounds().getStroke());
            }

            // Batches are built at the scene scale of the first draw and are kept for all later
            // scales.
            scene.fontManager.setZoom(scene.scale);

            for (MeasuredText line : label.getLines()) {
                scene.fontManager.drawText(line.text, line.x, line.y, line.font);
            }

            glyphBatches = scene.fontManager.buildBatches(label.getColor());
        }

        // The box is drawn before the glyphs so the text lands on top of its fill.
        if(outline != null) {
            outline.draw(scene);
        }


        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);


        if(glyphBatches != null) {
            for (GlyphBatch group : glyphBatches) {
                group.draw(scene, scene.coords);
            }
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void release() {
        // Frees every glyph batch and the outline's GL resources.
        if(glyphBatches != null) {
            for (GlyphBatch group : glyphBatches) {
                group.release();
            }
        }
        if(outline != null) {
            outline.release();
        }
    }
}
