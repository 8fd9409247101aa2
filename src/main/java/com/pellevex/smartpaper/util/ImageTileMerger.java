package com.pellevex.smartpaper.util;

import a.a.a.a.l;
import a.a.a.a.m;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ImageTileMerger {
    /**
     * files must be non-empty and maxRowCount positive; tiles fill each row of maxRowCount in list
     * order.
     */
    public static void mergeTiles(ArrayList<File> files, File dest, int maxRowCount){
        int tileCount = files.size();
        // Ceiling division: 7 tiles with maxRowCount 3 give 3 rows.
        int tileRowCount =( tileCount + maxRowCount - 1 )/maxRowCount;
        l[] infileTiles = new l[maxRowCount];

        l reader = a.a.a.a.a_2.a(files.get(0));

        a.a.a.a.d tileImageInfo = reader.a_4;
        a.a.a.a.d destInfo = new a.a.a.a.d(tileImageInfo.a*maxRowCount, tileImageInfo.b*tileRowCount,
                tileImageInfo.c, tileImageInfo.e, tileImageInfo.f, tileImageInfo.g);

        m destW = a.a.a.a.a_2.a(dest, destInfo,true);
        destW.a(reader, 65);
        reader.e();

        // copy row of tiles
        a.a.a.a.e tileRowLine = new a.a.a.a.e(destInfo, a.a.a.a.e.a_2.INT, false);

        // dest line index
        int dLine = 0;
        for( int i=0;i<tileRowCount;i++){
            // tiles in this row
            int tCount = ( i<(tileRowCount-1) )?maxRowCount:(tileCount-(tileRowCount-1)*maxRowCount);

            // Cleared per row so a short last row leaves zeros past its tiles.
            Arrays.fill(tileRowLine.b_3, 0);

            for( int j=0;j<tCount;j++){
                infileTiles[j] = a.a.a.a.a_2.a(files.get(i*maxRowCount+j));
                infileTiles[j].a(a.a.a.a.a.b.LOAD_CHUNK_NEVER);
                infileTiles[j].a(false);
                // Every tile must match the first tile's info.
                if(!infileTiles[j].a_4.equals(tileImageInfo))throw new RuntimeException("different tile ? "+infileTiles[j].a_4);
            }

            for( int l=0;l<tileImageInfo.b; l++){

                for( int j=0;j<tCount;j++){
                    a.a.a.a.e current = infileTiles[j].a(l);
                    // Tile j lands at offset j times its array length, so tiles sit side by side.
                    System.arraycopy(current.b_3, 0, tileRowLine.b_3, j*current.b_3.length, current.b_3.length);
                }

                // dLine runs across all rows, so output lines stay consecutive.
                destW.a(tileRowLine, dLine++);
            }

            for( int j=0;j<tCount;j++){
                infileTiles[j].e();
            }
        }

        destW.f();
    }
}
