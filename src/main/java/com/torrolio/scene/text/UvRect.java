/*
 * Converts a pixel rectangle on an atlas page into normalized texture coordinates between 0 and 1.
 */
package com.torrolio.scene.text;

public class UvRect {

    public float u0;
    public float u1;
    public float v0;
    public float v1;

    /**
     * Example: on a 1024x512 page, a 20x30 rectangle at (100, 50) gives u0 = 0.09765625, u1 =
     * 0.1171875, v0 = 0.09765625 and v1 = 0.15625. A page size of zero gives infinite or NaN
     * coordinates.
     */
    public UvRect(float pageWidth, float pageHeight, float x, float y, float w, float h) {
        this.u0 = x / pageWidth;
        this.v0 = y / pageHeight;
        this.u1 = (x + w) / pageWidth;
        this.v1 = (y + h) / pageHeight;
    }

}
