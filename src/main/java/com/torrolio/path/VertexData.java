/*
 * Vertex floats and triangle indices with their counts, as returned by the stroke meshers.
 */
package com.torrolio.path;

public class VertexData {
    public float[] vertices;
    public short[] indices;
    public int vertexCount = 0;
    public int indexCount = 0;
}
