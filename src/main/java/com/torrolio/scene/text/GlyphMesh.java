/*
 * Collects text quads for one atlas texture in a fixed-size CPU array, then copies them into GPU
 * vertex and index buffers for a GlyphBatch. addGlyph appends quads until capacity is reached,
 * upload copies the quads added so far, and clear resets the mesh for reuse.
 */
package com.torrolio.scene.text;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import com.torrolio.stroke.GlBuffers;

public class GlyphMesh {
    int capacity;
    short[] indices;
    int textureId;
    float[] vertices;
    int vertexCursor;
    int quadCount = 0;
    float offsetX = 0.0f;
    float offsetY = 0.0f;
    float scale = 1.0f;
    float skew = 0.0f;

    public GlyphMesh(int textureId, int capacity) {
        this.textureId = textureId;
        // Four vertices per quad and four floats per vertex (x, y, u, v); 256 quads need 4096
        // floats.
        this.vertices = new float[(capacity * 4 * 4)];
        this.vertexCursor = 0;
        this.capacity = capacity;
        this.quadCount = 0;
        // Indices for every possible quad are built once here, so upload only copies the first
        // quadCount * 6 of them.
        this.indices = new short[(capacity * 6)];
        int indexCount = this.indices.length;
        short vertex = 0;
        int index = 0;
        // two triangles per quad
        while (index < indexCount) {
            this.indices[index + 0] = (short) (vertex + 0);
            this.indices[index + 1] = (short) (vertex + 1);
            this.indices[index + 2] = (short) (vertex + 2);
            this.indices[index + 3] = (short) (vertex + 2);
            this.indices[index + 4] = (short) (vertex + 3);
            this.indices[index + 5] = (short) (vertex + 0);
            index += 6;
            vertex = (short) (vertex + 4);
        }
    }

    /**
     * The arrays are not zeroed; stale data beyond the counters is never uploaded.
     */
    public void clear() {
        this.quadCount = 0;
        this.vertexCursor = 0;
    }

    /**
     * For 10 quads, this uploads 40 vertices (640 bytes) and 60 indices (120 bytes). The buffers
     * are direct and in native byte order, as GL uploads need. An empty mesh only sets indexCount
     * to 0 and creates no buffers.
     */
    public void upload(GlyphBatch result) {
        if (this.quadCount > 0) {
            int vertCount = this.quadCount * 4;
            int size = (vertCount * 4) * 4;
            ByteBuffer buf = ByteBuffer.allocateDirect(size);
            buf.order(ByteOrder.nativeOrder());
            FloatBuffer buffer2 = buf.asFloatBuffer();
            buffer2.put(this.vertices, 0, vertCount * 4);
            ((Buffer) buffer2).flip();
            result.vbo = GlBuffers.uploadFloats(buffer2, size);
            result.indexCount = this.quadCount * 6;
            int size2 = result.indexCount * 2;
            ByteBuffer buf2 = ByteBuffer.allocateDirect(size2);
            buf2.order(ByteOrder.nativeOrder());
            ShortBuffer sb = buf2.asShortBuffer();
            sb.put(this.indices, 0, result.indexCount);
            ((Buffer) sb).flip();
            result.ibo = GlBuffers.uploadShorts(sb, size2);
            return;
        }
        result.indexCount = 0;
    }

    /**
     * Quads beyond capacity are dropped silently. Corners run top-left, top-right, bottom-right,
     * bottom-left, with y growing by height, which matches the 0-1-2 and 2-3-0 triangles built in
     * the constructor.
     */
    public void addGlyph(float x, float y, float width, float height, UvRect r) {
        if (this.quadCount < this.capacity) {
            float x2 = x + width;
            float y2 = y + height;
            // position (x, y) followed by texture coordinates (u, v) for each corner
            this.vertices[this.vertexCursor++] = x;
            this.vertices[this.vertexCursor++] = y;
            this.vertices[this.vertexCursor++] = r.u0;
            this.vertices[this.vertexCursor++] = r.v0;
            this.vertices[this.vertexCursor++] = x2;
            this.vertices[this.vertexCursor++] = y;
            this.vertices[this.vertexCursor++] = r.u1;
            this.vertices[this.vertexCursor++] = r.v0;
            this.vertices[this.vertexCursor++] = x2;
            this.vertices[this.vertexCursor++] = y2;
            this.vertices[this.vertexCursor++] = r.u1;
            this.vertices[this.vertexCursor++] = r.v1;
            this.vertices[this.vertexCursor++] = x;
            this.vertices[this.vertexCursor++] = y2;
            this.vertices[this.vertexCursor++] = r.u0;
            this.vertices[this.vertexCursor++] = r.v1;
            this.quadCount++;
        }
    }
}
