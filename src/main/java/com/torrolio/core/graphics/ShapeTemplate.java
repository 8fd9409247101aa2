package com.torrolio.core.graphics;

/**
 * Plain field holder. By default it describes a visible 100 by 100 "rect" of kind "custom",
 * anchored at BOTTOM.
 */
public class ShapeTemplate {
    public String label;
    public String kind = "custom";
    public com.torrolio.core.layout.Placement anchor = com.torrolio.core.layout.Placement.BOTTOM;
    public String shape = "rect";
    public float width = 100;
    public float height = 100;
    public boolean visible = true;
    public String title;

    public ShapeTemplate() {

    }

    /**
     * The name is the label, the key textures are looked up and saved by.
     */
    public ShapeTemplate(String name) {
        this.label = name;
    }
}
