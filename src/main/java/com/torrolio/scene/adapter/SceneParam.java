/*
 * A Marker that carries a Scene, which every adapter casts to in setTarget to find its drawing
 * target.
 */
package com.torrolio.scene.adapter;

import com.torrolio.core.graphics.events.Marker;
import com.torrolio.scene.Scene;

public class SceneParam implements Marker {
    private Scene scene;

    public Scene getScene() {
        return this.scene;
    }

    public SceneParam(Scene scene) {
        this.scene = scene;
    }
}
