/*
 * Writes five solid-colour 4×3 PNG tiles with PNGJ, merges them three to a row with
 * ImageTileMerger, and reads the result back to check its size and the colour of each slot. Five
 * tiles at three per row need two rows, so the merged image is 12×6 and its sixth slot stays
 * empty.
 */
package com.pellevex.smartpaper.util;

import static org.junit.Assert.assertEquals;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineHelper;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageTileMergerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Every tile has this size, so each slot's origin is a plain multiple of W and H.
     */
    private static final int W = 4, H = 3;

    private File tile(int n, int argb) throws Exception {
        File f = dir.newFile("tile" + n + ".png");
        // 8 bits per channel with alpha, so each pixel takes four scanline entries in R, G, B, A
        // order.
        ImageInfo info = new ImageInfo(W, H, 8, true);
        PngWriter writer = new PngWriter(f, info, true);
        ImageLineInt line = new ImageLineInt(info);
        for (int x = 0; x < W; x++) ImageLineHelper.setPixelRGBA8(line, x, argb);
        for (int y = 0; y < H; y++) writer.writeRow(line, y);
        writer.end();
        return f;
    }

    @Test
    public void fiveTilesThreePerRowMakeTwoRowsWithAnEmptyGap() throws Exception {
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF};
        ArrayList<File> files = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) files.add(tile(i, colors[i]));
        File dest = new File(dir.getRoot(), "merged.png");

        ImageTileMerger.mergeTiles(files, dest, 3);

        PngReader reader = new PngReader(dest);
        assertEquals(3 * W, reader.imgInfo.cols);
        assertEquals(2 * H, reader.imgInfo.rows);
        int[][] rgba = new int[2 * H][];
        for (int y = 0; y < 2 * H; y++) rgba[y] = ((ImageLineInt) reader.readRow(y)).getScanline().clone();
        reader.end();
        for (int t = 0; t < 6; t++) {
            // Samples one pixel just inside each slot, 1 from its corner; for t = 4 this gives x =
            // 4 + 1 = 5 and y = 3 + 1 = 4.
            int x = (t % 3) * W + 1, y = (t / 3) * H + 1;
            // Tile t sits in column t % 3 of row t / 3; the sixth place stays transparent.
            int expected = t < colors.length ? colors[t] : 0;
            int[] px = {rgba[y][x * 4], rgba[y][x * 4 + 1], rgba[y][x * 4 + 2], rgba[y][x * 4 + 3]};
            // Reassembles the four samples as ARGB to compare with the int colours; the empty slot
            // must read 0, meaning every channel including alpha is zero.
            int argb = (px[3] << 24) | (px[0] << 16) | (px[1] << 8) | px[2];
            assertEquals("tile " + t, expected, argb);
        }
    }
}
