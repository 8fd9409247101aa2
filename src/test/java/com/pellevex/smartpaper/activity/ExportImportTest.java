/*
 * Two Robolectric tests on a fresh WhiteboardCanvasActivity, built after board.dew is set as the
 * recent file. The export test adds a rectangle, fills in and commits the export dialog, waits for
 * the GL thread, then checks the tile and merged PNG sizes and the share intent. The import test
 * registers a fake gallery, answers the pick and crop results by hand, and checks that a 300 x 200
 * picture becomes one new entity. It also checks that the entity's texture file exists and that
 * its label survives a JSON round trip.
 */
package com.pellevex.smartpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.action.EntityCreationActionCallback;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.extra.ArrowShape;
import com.torrolio.core.json.DiagramJson;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs C12 (export a page to PNG and share it) and C13 (import a picture from the gallery). */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    private WhiteboardCanvasActivity activity;
    private ShadowActivity shadow;

    @Before
    public void start() {
        ApplicationData app = (ApplicationData) RuntimeEnvironment.getApplication();
        // The recent file is set before the activity is built, so it is in place during setup.
        app.setRecentFile(new File(app.getDir("root", 0), "board.dew"));
        activity = Robolectric.buildActivity(WhiteboardCanvasActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    @Test
    public void exportWritesOneMergedPngAndSharesIt() throws Exception {
        EntityCreationActionCallback create = new EntityCreationActionCallback();
        create.setDrawingData(activity.getCanvas());
        // The rectangle's 1500 x 900 size drives every PNG size asserted below.
        create.setShapeList(Arrays.asList(new Shape[]{new Rectangle(new Point(1000, 600), 1500, 900)}));
        // The action is applied and saved through the network action manager, so the canvas has an
        // entity to export.
        activity.getCanvasController().getNetworkActions().performActionAndSave(create);

        shadow.clickMenuItem(R.id.menu_export);
        // Idling the main looper lets the dialog fragment commit, so findFragmentByTag can find
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exportFragment");
        ((TextView) dialog.getView().findViewById(R.id.exportName)).setText("plan");
        // The name typed above becomes the file name plan.png under the pictures directory.
        dialog.getView().findViewById(R.id.exportCommit).performClick();
        // The export runs on the GL thread; a task queued behind it finishes after it.
        FutureTask<Boolean> after = new FutureTask<>(() -> true);
        ((GLSurfaceView) activity.findViewById(R.id.drawing_surface)).queueEvent(after);
        // Waits up to 30 seconds; if the GL thread never reaches the queued task, get throws and
        // the test fails.
        after.get(30, TimeUnit.SECONDS);
        // This runs whatever the export posted back to the main thread, such as closing the dialog
        // and starting the share, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The box is the shape plus 20 on each side, 1540 x 940 at scale 1: 3 x 2 tiles of
        // 514 x 470 (the width padded to 1542), merged into one PNG.
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pellevex/plan.png");
        PngReader merged = new PngReader(png);
        // itemp5 is the last of the six tiles in the cache directory.
        PngReader lastTile = new PngReader(new File(activity.getCacheDir(), "itemp5.png"));
        // 1542 / 3 = 514 and 940 / 2 = 470, so every tile has the same size.
        assertEquals(514, lastTile.imgInfo.cols);
        assertEquals(470, lastTile.imgInfo.rows);
        assertEquals(1542, merged.imgInfo.cols);
        assertEquals(940, merged.imgInfo.rows);
        // end() closes the readers' files.
        merged.end();
        lastTile.end();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Sharing goes through a chooser that wraps an ACTION_SEND whose stream is the merged PNG.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void galleryPictureBecomesAnImageEntity() throws Exception {
        ComponentName gallery = new ComponentName("org.gallery", "org.gallery.Pick");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, pick);
        File picture = new File(activity.getCacheDir(), "picked.png");
        // 300 columns by 200 rows, 8 bits per channel, with alpha.
        ImageInfo info = new ImageInfo(300, 200, 8, true);
        PngWriter writer = new PngWriter(picture, info, true);
        // The rows are blank: only the picture's size matters to the assertions.
        for (int y = 0; y < 200; y++) writer.writeRow(new ImageLineInt(info), y);
        writer.end();
        // The new entity is expected to be appended at this index.
        int before = activity.getCanvas().getEntities().size();

        shadow.clickMenuItem(R.id.menu_gallery);
        // Answers the gallery pick with the picture's file uri; the activity then starts the crop
        // step, fetched next.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // android-crop's activity writes the cropped picture to the output it was given.
        Intent crop = shadow.getNextStartedActivity();
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The copy is unchanged, so the crop output is still 300 x 200.
        java.nio.file.Files.copy(picture.toPath(), new File(output.getPath()).toPath());
        // Returns the crop result pointing at the same output uri.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        assertEquals(before + 1, activity.getCanvas().getEntities().size());
        GraphicalEntity image = activity.getCanvas().getEntities().get(before);
        // The entity takes the size of the picture decoded from the crop output (under 512, unscaled).
        assertEquals(300, image.getBounds().getWidth(), 0.5f);
        assertEquals(200, image.getBounds().getHeight(), 0.5f);
        // The image entity's first shape is an ArrowShape, and its transform label names the
        // texture.
        ArrowShape shape = (ArrowShape) image.getShapes().get(0);
        String texture = shape.getTransform().label;
        // The texture is saved in the cache directory as the label plus ".png".
        assertTrue(new File(activity.getCacheDir(), texture + ".png").exists());
        // The saved document names the same texture, so the picture comes back on load.
        assertEquals(texture, ((ArrowShape) DiagramJson.polygonFromJson(DiagramJson.polygonToJson(shape))).getTransform().label);
    }
}
