/*
 * Packs rectangles into a fixed area using a binary tree whose leaves are free space. Placing a
 * rectangle in a leaf shrinks that leaf to the rectangle and splits the leftover space into two
 * child leaves. The returned Node's x and y give the placement. A node with children is occupied,
 * so later searches visit only its children.
 */
package com.torrolio.stroke;

public class RectPacker {
    public Node root = new Node();

    public RectPacker(int width, int height) {
        root.x = 0;
        root.y = 0;
        root.width = width;
        root.height = height;
    }

    public Node insert(int width, int height) {
        return this.insertInto(root, width, height);
    }

    /**
     * Searches depth-first, trying the first child before the second, and returns null when no
     * leaf fits.
     */
    public Node insertInto(Node node, int width, int height) {
        Node retval;

        if (node.first != null || node.second != null) {
            if (node.first != null) {
                retval = insertInto(node.first, width, height);
                if (retval != null)
                    return retval;
            }

            if (node.second != null) {
                retval = insertInto(node.second, width, height);
                return retval;
            }
            return null;
        }

        // A leaf smaller than the request in either dimension is rejected. An exact fit still
        // splits, leaving zero-sized children.
        if (width > node.width || height > node.height)
            return null;

        int rightWidth = node.width - width;
        int bottomHeight = node.height - height;
        node.first = new Node();
        node.second = new Node();

        // Splits along the smaller leftover. A 100x100 leaf taking 30x60 has rightWidth 70 and
        // bottomHeight 40, so first becomes the 30x40 strip below at (0,60) and second becomes the
        // 70x100 strip to the right at (30,0).
        if (rightWidth <= bottomHeight) {
            node.first.x = node.x + width;
            node.first.y = node.y;
            node.first.width = rightWidth;
            node.first.height = height;
            node.second.x = node.x;
            node.second.y = node.y + height;
            node.second.width = node.width;
            node.second.height = bottomHeight;
        } else {
            node.first.x = node.x;
            node.first.y = node.y + height;
            node.first.width = width;
            node.first.height = bottomHeight;
            node.second.x = node.x + width;
            node.second.y = node.y;
            node.second.width = rightWidth;
            node.second.height = node.height;
        }

        // The node now stands for the placed rectangle itself.
        node.width = width;
        node.height = height;

        return node;
    }

    public static class Node {
        public Node first;
        public Node second;
        public int x;
        public int y;
        public int width;
        public int height;
    }
}
