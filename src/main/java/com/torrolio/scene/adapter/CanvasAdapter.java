/*
 * Makes a text label answer the StrokeListener callbacks by wrapping it in a LayerGroup and
 * forwarding each callback to that layer.
 */
package com.torrolio.scene.adapter;

import com.torrolio.core.graphics.TextLabel;
import com.torrolio.core.graphics.events.Marker;
import com.torrolio.core.graphics.events.StrokeListener;
import com.torrolio.path.LayerGroup;
import com.torrolio.path.PathLayer;

public class CanvasAdapter implements StrokeListener {
    private PathLayer delegate;

    public CanvasAdapter(TextLabel shape) {
        this.delegate = new LayerGroup(shape);
    }

    @Override
    public void setTarget(Marker target) {
        // The marker must be a SceneParam; any other Marker fails this cast with a
        // ClassCastException.
        this.delegate.draw(((SceneParam) target).getScene());
    }

    @Override
    public void begin() {
        this.delegate.release();
    }

    @Override
    public void end() {
        this.delegate.deactivate();
    }

    @Override
    public boolean isDone() {
        // Completion is read from the wrapped layer's visibility flag.
        return this.delegate.isVisible();
    }
}
