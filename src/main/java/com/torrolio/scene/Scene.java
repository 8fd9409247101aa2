/*
 * Groups the shape, line, image and particle layers with a font manager, a scale factor and a
 * coordinate array into the one object that the adapters draw into, reached through SceneParam.
 */
package com.torrolio.scene;

import com.torrolio.scene.layer.ImageLayer;
import com.torrolio.scene.layer.LineLayer;
import com.torrolio.scene.layer.ParticleSystem;
import com.torrolio.scene.layer.ShapeLayer;
import com.torrolio.scene.text.FontManager;

public class Scene {
    public float scale = 1.0f;
    /**
     * Never initialized here, so it stays null until a caller assigns it.
     */
    public float[] coords;
    public FontManager fontManager = new FontManager();
    public ShapeLayer shapes = new ShapeLayer();
    public LineLayer lines = new LineLayer();
    public ImageLayer images = new ImageLayer();
    public ParticleSystem particles = new ParticleSystem();

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Advances the layers in a fixed order: shapes, lines, images, then particles.
     */
    public void update() {
        shapes.update();
        lines.update();
        images.update();
        particles.update();
    }

    public void setFontManager(FontManager fontManager) {
        this.fontManager = fontManager;
    }
}
