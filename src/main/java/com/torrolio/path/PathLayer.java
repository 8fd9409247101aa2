/*
 * Contract for a drawable path layer: style getters and setters, drawing onto a Scene, releasing
 * held resources, and a visibility flag that deactivate switches off in BasePath.
 */
package com.torrolio.path;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.scene.Scene;

public interface PathLayer {

    public Color getColor();
    public void setColor(Color color);
    public float getWidth();
    public void setWidth(float width);
    public LineStyle getStyle();
    public void setStyle(LineStyle style);
    public Color getFillColor();
    public void setFillColor(Color fillColor);

    public void release();

    public void draw(Scene scene);
    public void deactivate();
    public boolean isVisible();


}
