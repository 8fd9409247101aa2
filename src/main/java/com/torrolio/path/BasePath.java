/*
 * Holds the style and state shared by path layers: stroke and fill colors, width, line style,
 * rotation, and visible, enabled and dirty flags, with the plain accessors of the PathLayer
 * contract. Subclasses implement draw and release and read the protected fields directly.
 */
package com.torrolio.path;

import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.Palette;

public abstract class BasePath implements PathLayer{

    protected Color fillColor = Palette.TRANSPARENT;
    protected Color color = Color.BLACK;
    protected float width = 2;
    /**
     * Private, so deactivate is the only way to change it, and it never returns to true.
     */
    private boolean visible = true;
    protected LineStyle style = LineStyle.SOLID;
    protected float rotation = 0;
    /**
     * The stroke subclasses rebuild their cached mesh on the next draw while this is true, then
     * clear it.
     */
    protected boolean dirty = false;
    protected boolean enabled = true;

    public BasePath(){

    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Color getColor(){

        return color;

    }

    @Override
    public void setColor(Color color){

        this.color = color;

    }

    @Override
    public float getWidth(){
        return width;
    }

    @Override
    public void setWidth(float width){

        this.width = width;
    }

    @Override
    public LineStyle getStyle(){

        return style;
    }

    @Override
    public void setStyle(LineStyle style){

        this.style = style;

    }

    @Override
    public Color getFillColor(){

        return fillColor;

    }

    @Override
    public void setFillColor(Color fillColor){

        this.fillColor = fillColor;

    }


    @Override
    public void deactivate() {
        this.visible = false;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }
}
