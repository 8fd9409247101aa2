/*
 * Vertex and triangle index arrays, plus a separate edge index array, each with its own count.
 */
package com.torrolio.path;

public class MeshData {
    public float[] vertices;
    public short[] indices;
    public short[] edgeIndices;
    public int vertexCount = 0;
    public int indexCount = 0;
    public int edgeCount = 0;
}
