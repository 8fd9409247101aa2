/*
 * Stitches PNG tiles in list order into one PNG grid with maxRowCount tiles per grid row, using
 * PNGJ to stream one scanline at a time. The first tile supplies the image format and the palette
 * and transparency chunks. For each grid row, the method opens that row's tiles, places line l of
 * each tile side by side in one output line, and writes that line. A RuntimeException inside the
 * loop closes the readers and the writer, deletes dest, and is rethrown.
 */
package com.pellevex.smartpaper.util;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.ChunkCopyBehaviour;
import ar.com.hjg.pngj.chunks.ChunkLoadBehaviour;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ImageTileMerger {
    public static void mergeTiles(ArrayList<File> files, File dest, int maxRowCount){
        int tileCount = files.size();
        // Ceiling division: 7 tiles with maxRowCount 3 gives (7 + 2) / 3 = 3 grid rows.
        int tileRowCount =( tileCount + maxRowCount - 1 )/maxRowCount;
        PngReader[] infileTiles = new PngReader[maxRowCount];

        // An empty list fails here with IndexOutOfBoundsException, before dest is opened for
        // writing.
        PngReader reader = new PngReader(files.get(0));

        ImageInfo tileImageInfo = reader.imgInfo;
        ImageInfo destInfo = new ImageInfo(tileImageInfo.cols*maxRowCount, tileImageInfo.rows*tileRowCount,
                tileImageInfo.bitDepth, tileImageInfo.alpha, tileImageInfo.greyscale, tileImageInfo.indexed);

        // The true flag lets PngWriter overwrite an existing dest file.
        PngWriter destW = new PngWriter(dest, destInfo,true);
        destW.copyChunksFrom(reader.getChunksList(), ChunkCopyBehaviour.COPY_PALETTE | ChunkCopyBehaviour.COPY_TRANSPARENCY);
        reader.end();

        // copy row of tiles
        ImageLineInt tileRowLine = new ImageLineInt(destInfo);

        // dest line index
        int dLine = 0;
        try {
        for( int i=0;i<tileRowCount;i++){
            // tiles in this row
            int tCount = ( i<(tileRowCount-1) )?maxRowCount:(tileCount-(tileRowCount-1)*maxRowCount);

            // Zeroing matters for a short last row: columns past its tiles stay 0 instead of
            // keeping the previous grid row's pixels.
            Arrays.fill(tileRowLine.getScanline(), 0);

            for( int j=0;j<tCount;j++){
                infileTiles[j] = new PngReader(files.get(i*maxRowCount+j));
                infileTiles[j].setChunkLoadBehaviour(ChunkLoadBehaviour.LOAD_CHUNK_NEVER);
                // Every tile must match the first tile's ImageInfo exactly, or the merge aborts
                // and dest is removed.
                if(!infileTiles[j].imgInfo.equals(tileImageInfo))throw new RuntimeException("different tile ? "+infileTiles[j].imgInfo);
            }

            for( int l=0;l<tileImageInfo.rows; l++){

                for( int j=0;j<tCount;j++){
                    ImageLineInt current = (ImageLineInt) infileTiles[j].readRow(l);
                    // Tile j's scanline lands at offset j × its length, so tiles sit left to
                    // right; the equal-format check above keeps those lengths equal.
                    System.arraycopy(current.getScanline(), 0, tileRowLine.getScanline(), j*current.getScanline().length, current.getScanline().length);
                }

                // dLine counts output lines across all grid rows, running from 0 to rows ×
                // tileRowCount − 1.
                destW.writeRow(tileRowLine, dLine++);
            }

            for( int j=0;j<tCount;j++){
                infileTiles[j].end();
            }
        }

        destW.end();
        } catch (RuntimeException e) {
            // Reader slots still hold readers from earlier grid rows, so every non-null slot is
            // closed, whether or not it was already ended.
            for (PngReader r : infileTiles) {
                if (r != null) r.close();
            }
            destW.close();
            dest.delete();
            throw e;
        }
    }
}
