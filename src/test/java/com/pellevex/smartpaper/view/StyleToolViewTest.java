/*
 * Drives the canvas screen's style panel through real views under Robolectric: it taps palette
 * swatches, types sizes, drags sliders and switches tabs, then checks what changed on the
 * entities. setUp builds the activity, adds one box through the board's undoable action, selects
 * it and opens the panel from the menu, so each test starts with that box selected. After each
 * step the helpers idle the main looper and lay the panel out at a fixed size, since recycler rows
 * and slider widths need a layout pass. Undo is sent through the menu, so it goes through the same
 * history the panel's changes are recorded in.
 */
package com.pellevex.smartpaper.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.action.EntityCreationActionCallback;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/** The style panel (job C9): the stroke, text and fill tools used on a selected shape. */
@RunWith(RobolectricTestRunner.class)
public class StyleToolViewTest {
    private WhiteboardCanvasActivity activity;
    private GraphicalEntity entity;
    private StyleToolView panel;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its canvas and menu
        // handling are ready before the box is added.
        activity = Robolectric.buildActivity(WhiteboardCanvasActivity.class).setup().get();
        entity = addBox(100, 100);
        activity.getCanvas().selectEntity(entity);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_style));
        idle();
        // The panel is read as the first child of menu_canvas only after the looper has idled
        // following the menu action.
        panel = (StyleToolView) ((RelativeLayout) activity.findViewById(R.id.menu_canvas)).getChildAt(0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // panel is still null during setUp's first idle, so layout is skipped until the panel has
        // been found.
        if (panel != null) {
            // An exact 600×1600 layout gives the sliders a width to drag across and lets the
            // palette create its rows.
            panel.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            panel.layout(0, 0, 600, 1600);
        }
    }

    private void showTab(int position) {
        ((TabLayout) panel.getChildAt(0)).getTabAt(position).select();
        idle();
    }

    /** Taps the swatch at the position of the palette and returns its colour. */
    private Color pick(int listId, int position) {
        idle();
        RecyclerView list = (RecyclerView) panel.findViewById(listId);
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, which
        // is why idle runs first.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // The expected colour is read at the same position of the app's "style" resource palette,
        // so the swatch order must match that list.
        return ((ApplicationData) activity.getApplication()).getResourceMap().get("style").getColors().get(position);
    }

    /** Drags the slider's thumb from its left end to the given fraction of its width. */
    private void drag(int sliderId, float fraction) {
        idle();
        SeekBar bar = (SeekBar) panel.findViewById(sliderId);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Target x inside the padded track: with padding p on both sides and width w, fraction 0.5
        // lands at p + (w − 2p) / 2.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down at the track's left end, one move and an up at the target, timed 10 ms apart, as
        // a finger drag would arrive.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void undo() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_undo));
    }

    @Test
    public void strokeToolRecoloursAndWidensTheSelectionUndoably() {
        Color before = entity.getStrokeColor();
        float widthBefore = entity.getStrokeWidth();

        Color red = pick(R.id.colorPaletteId, 5);
        assertEquals(red.toHex(), entity.getStrokeColor().toHex());
        boolean recent = false;
        // Picking a colour must also add it to the app's recent items.
        for (Color c : ((ApplicationData) activity.getApplication()).getRecentItems()) {
            recent |= c.toHex().equals(red.toHex());
        }
        assertTrue(recent);

        EditText size = (EditText) panel.findViewById(R.id.stroke_size_text);
        size.setText("7");
        // The typed width is committed through the Done editor action, as the keyboard would send
        // it.
        size.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(7f, entity.getStrokeWidth(), 0f);

        // The first undo must restore only the width and the second only the colour, so each
        // change has to be recorded as its own step, undone last-first.
        undo();
        assertEquals(widthBefore, entity.getStrokeWidth(), 0f);
        undo();
        assertEquals(before.toHex(), entity.getStrokeColor().toHex());
    }

    /** Adds an 80 x 60 box centred at (x, y) through the board's undoable creation action. */
    private GraphicalEntity addBox(float x, float y) {
        EntityCreationActionCallback create = new EntityCreationActionCallback();
        create.setDrawingData(activity.getCanvas());
        create.setShapeList(Arrays.asList(new Shape[]{new Rectangle(new Point(x, y), 80, 60)}));
        activity.getCanvasController().getNetworkActions().performActionAndSave(create);
        return create.getEntity();
    }

    /** Adds a box at (x, 300) whose stroke width and label size are given. */
    private GraphicalEntity styledBox(float x, float width, int textSize) {
        GraphicalEntity box = addBox(x, 300);
        box.setStrokeWidth(width);
        box.getLabel().getFont().size = textSize;
        return box;
    }

    @Test
    public void panelFollowsTheSelectionWithoutRestylingItAfterADrag() {
        // The stroke slider is dragged before the two new boxes exist; the later checks show that
        // selecting them only updates the shown width and applies no dragged value to them.
        drag(R.id.stroke_slider_id, 0.5f);
        GraphicalEntity thin = styledBox(300, 3, 20), wide = styledBox(500, 12, 40);

        // Clearing first drops the box from setUp, so only the two styled boxes are then selected,
        // in this order.
        activity.getCanvas().clearSelection();
        activity.getCanvas().selectEntity(thin);
        activity.getCanvas().selectEntity(wide);
        // The size field shows 12, the width of the box selected last, while the box selected
        // first keeps its width of 3.
        assertEquals("12", ((EditText) panel.findViewById(R.id.stroke_size_text)).getText().toString());
        assertEquals(3f, thin.getStrokeWidth(), 0f);
    }

    @Test
    public void textSizeFollowsTheSelectionWithoutRestylingIt() {
        showTab(1);
        GraphicalEntity small = styledBox(300, 3, 20), large = styledBox(500, 12, 40);

        activity.getCanvas().clearSelection();
        activity.getCanvas().selectEntity(small);
        activity.getCanvas().selectEntity(large);
        // The text size field shows 40 from the box selected last, and the first box's label keeps
        // size 20.
        assertEquals("40", ((TextView) panel.findViewById(R.id.text_size_text)).getText().toString());
        assertEquals(20, small.getLabel().getFont().size);
    }

    @Test
    public void textToolRecoloursAndResizesTheLabel() {
        showTab(1);
        Color blue = pick(R.id.colorPaletteId, 9);
        assertEquals(blue.toHex(), entity.getLabel().getColor().toHex());

        drag(R.id.text_slider_id, 1f);
        // Dragging to the far right end must give a label size of 50, shown both on the label and
        // in the size field.
        assertEquals(50, entity.getLabel().getFont().size);
        assertEquals("50", ((TextView) panel.findViewById(R.id.text_size_text)).getText().toString());
    }

    @Test
    public void fillToolSetsTheFillAndItsOpacity() {
        showTab(2);
        Color green = pick(R.id.colorPaletteId, 8);
        assertEquals(green.toHex(), entity.getFillColor().toHex());

        drag(R.id.fill_opacity_slider_id, 0.5f);
        // Half the opacity slider must set the fill alpha to about 0.5, within 0.02, while the
        // colour's red channel stays as picked; the field shows it as 50.
        assertEquals(0.5f, entity.getFillColor().alpha, 0.02f);
        assertEquals(green.red, entity.getFillColor().red, 0f);
        assertEquals("50", ((TextView) panel.findViewById(R.id.fill_opacity_text)).getText().toString());
    }
}
