/*
 * Triangulates a six-corner concave L with EarClipper. It checks that the result has four
 * triangles whose areas, by the cross-product formula, add up to the L's 300 square units.
 */
package com.torrolio.stroke;

import static org.junit.Assert.assertEquals;

import com.torrolio.path.VertexData;

import org.junit.Test;

public class EarClipperTest {

    @Test
    public void concaveShapeIsCutIntoTrianglesCoveringItsArea() {
        // An L of six corners: 200 + 100 square units.
        float[] outline = {0, 0, 20, 0, 20, 10, 10, 10, 10, 20, 0, 20};
        VertexData fill = new EarClipper().triangulate(outline);

        // Six corners give 6 - 2 = 4 triangles of three indices each.
        assertEquals(4 * 3, fill.indexCount);
        float area = 0;
        for (int t = 0; t < fill.indexCount; t += 3) {
            // Indices count corners, so doubling one gives the offset of that corner's x in the
            // flat x, y array.
            int a = fill.indices[t] * 2, b = fill.indices[t + 1] * 2, c = fill.indices[t + 2] * 2;
            area += Math.abs((outline[b] - outline[a]) * (outline[c + 1] - outline[a + 1])
                    - (outline[c] - outline[a]) * (outline[b + 1] - outline[a + 1])) / 2f;
        }
        assertEquals(300f, area, 1e-3);
    }
}
