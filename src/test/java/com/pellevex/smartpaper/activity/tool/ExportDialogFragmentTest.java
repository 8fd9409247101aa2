package com.pellevex.smartpaper.activity.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.action.EntityCreationActionCallback;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.storage.ExportSettings;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The export box the dialog hands on (job C12) is read by exportPage as centre and size. */
@RunWith(RobolectricTestRunner.class)
public class ExportDialogFragmentTest {
    @Test
    public void exportBoxIsTheDrawingWithItsMargin() {
        WhiteboardCanvasActivity activity = Robolectric.buildActivity(WhiteboardCanvasActivity.class).setup().get();
        EntityCreationActionCallback create = new EntityCreationActionCallback();
        create.setDrawingData(activity.getCanvas());
        create.setShapeList(Arrays.asList(new Shape[]{new Rectangle(new Point(300, 200), 80, 60)}));
        activity.getCanvasController().getNetworkActions().performActionAndSave(create);

        final ExportSettings[] chosen = new ExportSettings[1];
        ExportDialogFragment dialog = new ExportDialogFragment().setDocument(activity.getCanvas());
        dialog.setListener(new ExportDialogFragment.ExportListener() {
            @Override
            public void onExport(ExportSettings settings) {
                chosen[0] = settings;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "export");
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) dialog.getView().findViewById(R.id.exportName)).setText("plan");
        dialog.getView().findViewById(R.id.exportCommit).performClick();

        ExportSettings s = chosen[0];
        assertEquals("plan.png", s.title);
        // exportPage(settings, centerx, centery, width, height, ...) gets margin, pageFrom, pageTo, pageCount.
        Bounds shape = create.getEntity().getBounds();
        // The box is the drawing's bounds with the dialog's 20-unit margin (give or take rounding).
        assertEquals(shape.getMinX() - 20, s.margin - s.pageTo / 2, 1.5f);
        assertEquals(shape.getMaxX() + 20, s.margin + s.pageTo / 2, 1.5f);
        assertEquals(shape.getMinY() - 20, s.pageFrom - s.pageCount / 2, 1.5f);
        assertEquals(shape.getMaxY() + 20, s.pageFrom + s.pageCount / 2, 1.5f);
    }
}
