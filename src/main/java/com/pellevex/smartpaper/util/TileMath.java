package com.pellevex.smartpaper.util;

public class TileMath {

    static public int minTileIndex(int screenPos, int boxSize, int canvasSize, int tileSize){
        // Example: pos 300, box 100, canvas 1000, tile 64 gives min(3, 14) = 3.
        return Math.min((screenPos-boxSize)/tileSize , (canvasSize-boxSize)/tileSize);
    }

    static public int maxCoordinate(int maxIndex, int boxSize, int canvasSize, int tileSize){
        return Math.min(maxIndex*tileSize+boxSize,canvasSize*tileSize+boxSize );
    }
}
