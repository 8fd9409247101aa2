/*
 * Drives one WhiteboardCanvasActivity through its own views and options menu and checks the board
 * it exposes. Each test writes an empty document as the new-file dialog would, makes it the recent
 * file and builds the activity, then sends synthetic touches to the drawing surface. Helpers turn
 * shapes into finger paths: line, box, lasso and ink build point lists, draw turns them into down,
 * move and up events, and touch dispatches each one. setUp runs the background part of AsyncTasks
 * inline, so a test only needs to idle the main looper to see a save or exit finish. The page-turn
 * test also draws renderer frames from a background thread through the GL queue.
 */
package com.pellevex.smartpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.storage.DocumentSerializer;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.layout.flow.Stroke;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The canvas screen (jobs C1-C8, C10, C11, C14) driven through its views and menu as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardCanvasActivityTest {
    private ApplicationData app;
    private ActivityController<WhiteboardCanvasActivity> controller;
    private WhiteboardCanvasActivity activity;
    private DrawingCanvas board;

    @Before
    public void setUp() {
        app = (ApplicationData) RuntimeEnvironment.getApplication();
        // Storing the current version code keeps the tutorial from opening over the canvas; the
        // tutorial test stores an old value to bring it back.
        app.putPreference("app.currentVersion", ApplicationData.versionCode);
        // Save and exit tasks run their background part at once; their result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** An empty document, as the new-file dialog writes it. */
    private File newDrawing(String name, DrawingBoard.PageLimit limit) {
        // The document goes into the General folder of the app's private root directory; mkdirs
        // creates it the first time.
        File dir = new File(app.getDir("root", Context.MODE_PRIVATE), "General");
        dir.mkdirs();
        File file = new File(dir, name);
        DrawingCanvas doc = new DrawingCanvas("new", null);
        // Only the page limit is set on the empty document; NOTEBOOK gives the paged document the
        // page-turn test needs.
        doc.pageLimit = limit;
        DocumentSerializer.saveDocument(file, doc, null);
        return file;
    }

    /** Opens the file in the canvas, as the project screen does. */
    private void start(File file) {
        // The recent file is set before the activity is built, so the new activity opens it.
        app.setRecentFile(file);
        controller = Robolectric.buildActivity(WhiteboardCanvasActivity.class).setup();
        activity = controller.get();
        // board is the activity's own canvas instance, so tests read strokes and entities from it
        // directly.
        board = activity.getCanvas();
    }

    private SmartPaperRenderer renderer() {
        // renderer is a private field of the activity, read by reflection.
        return ReflectionHelpers.getField(activity, "renderer");
    }

    /** The GL surface gets its size, as GLSurfaceView reports it to the renderer on a device. */
    private void surfaceSized() {
        // The GL arguments are null; the renderer is told of a 480 by 800 surface.
        renderer().onSurfaceCreated(null, null);
        renderer().onSurfaceChanged(null, 480, 800);
    }

    /**
     * Draws frames on the GL thread between its queued events, as GLSurfaceView does on a device, while the
     * main thread waits on them. Errors are collected; interrupt the thread to stop.
     */
    private Thread framesOnGlThread(final List<Throwable> errors) {
        surfaceSized();
        final GLSurfaceView view = (GLSurfaceView) activity.findViewById(R.id.drawing_surface);
        final SmartPaperRenderer renderer = renderer();
        // Posts one frame to the view's GL event queue every 20 ms until interrupted; an interrupt
        // during sleep also returns, so interrupt followed by join always ends it.
        Thread frames = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                view.queueEvent(() -> {
                    try {
                        // A runtime error is collected rather than left on the GL thread; the test
                        // rethrows the first one after stopping the thread.
                        renderer.onDrawFrame(null);
                    } catch (RuntimeException e) {
                        errors.add(e);
                    }
                });
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        frames.start();
        return frames;
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        activity.findViewById(R.id.drawing_surface).dispatchTouchEvent(e);
        // The event is recycled once dispatched, returning it to MotionEvent's pool.
        e.recycle();
    }

    /** One finger: down at the first point, moves through the others, up at the last. */
    private void draw(float... xy) {
        // Coordinates come as x, y pairs: draw(a, b, c, d) goes down at (a, b), moves to (c, d)
        // and lifts there; a single pair is a tap with no moves.
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /** A straight stroke in ten moves. */
    private void line(float x0, float y0, float x1, float y1) {
        // Eleven points, i from 0 to 10, so 22 values; line(200, 150, 600, 150) steps 40 units in
        // x at a fixed y of 150.
        float[] xy = new float[22];
        for (int i = 0; i <= 10; i++) {
            xy[2 * i] = x0 + (x1 - x0) * i / 10;
            xy[2 * i + 1] = y0 + (y1 - y0) * i / 10;
        }
        draw(xy);
    }

    /** The outline of a box drawn from its top-left corner, a point every 5 units. */
    private void box(float x, float y, float w, float h) {
        // The fifth corner is (x, y + 2), just below the start, so the outline closes near its
        // first point but not on it.
        float[][] c = {{x, y}, {x + w, y}, {x + w, y + h}, {x, y + h}, {x, y + 2}};
        // 2000 values hold up to 1000 points, room for an outline of about 5000 units.
        float[] xy = new float[2000];
        int n = 0;
        for (int k = 0; k < 4; k++) {
            // Points per edge are the edge length over 5, truncated, and each edge stops short of
            // its end corner; box(100, 100, 200, 100) gives 40, 20, 40 and 19 points, then the
            // closing point.
            int steps = (int) (Math.hypot(c[k + 1][0] - c[k][0], c[k + 1][1] - c[k][1]) / 5);
            for (int i = 0; i < steps; i++) {
                xy[n++] = c[k][0] + (c[k + 1][0] - c[k][0]) * i / steps;
                xy[n++] = c[k][1] + (c[k + 1][1] - c[k][1]) * i / steps;
            }
        }
        xy[n++] = x;
        xy[n++] = y + 2;
        draw(Arrays.copyOf(xy, n));
    }

    /** A loop of radius r round (cx, cy). */
    private void lasso(float cx, float cy, float r) {
        // Only 23 of 24 steps round the circle are drawn, so the loop ends one step short of its
        // start and stays open.
        float[] xy = new float[2 * 23];
        for (int i = 0; i < 23; i++) {
            double a = 2 * Math.PI * i / 24;
            xy[2 * i] = cx + (float) (r * Math.cos(a));
            xy[2 * i + 1] = cy + (float) (r * Math.sin(a));
        }
        draw(xy);
    }

    /** A short pen stroke from (100, 100) to (140, 116). */
    private void ink() {
        // Five points on one line with centre (120, 108); the centre checks and the lassos in
        // other tests use these numbers.
        draw(100, 100, 110, 104, 120, 108, 130, 112, 140, 116);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void menu(int id) {
        // The menu handler is called directly with a RoboMenuItem that carries only the id.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, such as the result of a save or exit
        // task.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DrawingCanvas load(File file) {
        // A fresh canvas with a null image library reads the file back, apart from the activity's
        // board.
        DrawingCanvas loaded = new DrawingCanvas("user", RuntimeEnvironment.getApplication().getCacheDir());
        DocumentSerializer.loadDocument(file, loaded, null);
        return loaded;
    }

    @Test
    public void penStrokeInWritingModeAddsAStrokeWithThePenType() {
        start(newDrawing("ink.dew", DrawingBoard.PageLimit.UNLIMITED));
        click(R.id.drawing_mode_writing);
        // The calligraphy pen is picked after writing mode; the stroke must carry LineStyle.CP and
        // ink's centre x of 120.
        click(R.id.pen_mode_calligraphy);
        ink();
        assertEquals(1, board.getStorage().getStrokes().size());
        Stroke stroke = board.getStorage().getStrokes().get(0);
        assertEquals(LineStyle.CP, stroke.getLineStyle());
        assertEquals(120f, stroke.getCenter().x, 1f);
    }

    @Test
    public void smartModeTurnsABoxIntoAnEntityAndALineBetweenTwoIntoAConnector() {
        start(newDrawing("smart.dew", DrawingBoard.PageLimit.UNLIMITED));
        click(R.id.drawing_mode_smart);
        // Two box outlines of 200 by 100 with centres (200, 150) and (600, 150); the line between
        // these centres becomes a connector from the first to the second and leaves no stroke.
        box(100, 100, 200, 100);
        box(500, 100, 200, 100);
        assertEquals(2, board.getEntities().size());
        line(200, 150, 600, 150);
        assertEquals(1, board.getConnectors().size());
        assertSame(board.getEntities().get(0), board.getConnectors().get(0).getStart());
        assertSame(board.getEntities().get(1), board.getConnectors().get(0).getEnd());
        assertEquals(0, board.getStorage().getStrokes().size());
    }

    @Test
    public void holdingStillOnAShapeInWritingModeWritesNothing() throws Exception {
        start(newDrawing("hold.dew", DrawingBoard.PageLimit.UNLIMITED));
        click(R.id.drawing_mode_smart);
        box(100, 100, 200, 100);
        click(R.id.drawing_mode_writing);
        // The finger rests on the box's centre for 1.1 s with no move; neither a stroke nor a new
        // entity may result.
        touch(MotionEvent.ACTION_DOWN, 200, 150);
        Thread.sleep(1100);
        touch(MotionEvent.ACTION_UP, 200, 150);
        assertEquals(1, board.getEntities().size());
        assertEquals(0, board.getStorage().getStrokes().size());
    }

    @Test
    public void doubleTapOpensTheEditorAndTheTextLandsInALabel() {
        start(newDrawing("text.dew", DrawingBoard.PageLimit.UNLIMITED));
        click(R.id.drawing_mode_smart);
        // Two single-pair draws at one point make a double tap in smart mode.
        draw(300, 300, 300, 300);
        draw(300, 300, 300, 300);
        EditText editor = (EditText) activity.findViewById(R.id.mapEditText);
        assertEquals(View.VISIBLE, editor.getVisibility());
        editor.setText("hello");
        click(R.id.mapSaveButton);
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals(1, board.getEntities().size());
        assertEquals("hello", board.getEntities().get(0).getLabel().getText());
    }

    @Test
    public void lassoSelectsAndADragMovesTheSelection() {
        start(newDrawing("lasso.dew", DrawingBoard.PageLimit.UNLIMITED));
        ink();
        // A second stroke starting at (400, 400) lies outside the lasso of radius 60 round ink's
        // centre (120, 108), so only the ink stroke is selected.
        draw(400, 400, 420, 408, 440, 416);
        Stroke stroke = board.getStorage().getStrokes().get(0);
        click(R.id.drawing_selection);
        lasso(120, 108, 60);
        assertEquals(Arrays.asList(stroke), board.getSelectedLabels());
        // The first move starts the drag, so it is made where the finger went down.
        draw(120, 108, 120, 108, 170, 158, 220, 208);
        // The drag from (120, 108) to (220, 208) shifts the stroke by (100, 100), moving its
        // centre to (220, 208).
        assertEquals(220f, stroke.getCenter().x, 1f);
        assertEquals(208f, stroke.getCenter().y, 1f);
    }

    @Test
    public void aLassoClosedOnItsStartPointSelects() {
        start(newDrawing("closed.dew", DrawingBoard.PageLimit.UNLIMITED));
        ink();
        click(R.id.drawing_selection);
        // Unlike lasso, this path ends exactly at its start, and its square from (60, 50) to (180,
        // 170) encloses the ink stroke.
        draw(60, 50, 180, 50, 180, 170, 60, 170, 60, 50);
        assertEquals(board.getStorage().getStrokes(), board.getSelectedLabels());
    }

    @Test
    public void aCrossOverTheSelectionDeletesIt() {
        start(newDrawing("cross.dew", DrawingBoard.PageLimit.UNLIMITED));
        ink();
        click(R.id.drawing_selection);
        lasso(120, 108, 60);
        // The first diagonal over the selection deletes nothing; the stroke goes only once the
        // second diagonal crosses it.
        line(60, 50, 180, 170);
        assertEquals(1, board.getStorage().getStrokes().size());
        line(180, 50, 60, 170);
        assertEquals(0, board.getStorage().getStrokes().size());
    }

    @Test
    public void eraseRemovesTheStrokeItCrosses() {
        start(newDrawing("erase.dew", DrawingBoard.PageLimit.UNLIMITED));
        surfaceSized();
        ink();
        // A second stroke along y = 300 lies off the cut line at x = 120, which spans y 60 to 160,
        // so it alone remains.
        draw(300, 300, 340, 300, 380, 300);
        click(R.id.drawing_cut);
        line(120, 60, 120, 160);
        assertEquals(1, board.getStorage().getStrokes().size());
        assertEquals(300f, board.getStorage().getStrokes().get(0).getCenter().y, 1f);
    }

    @Test
    public void undoAndRedoRestoreTheBoard() {
        start(newDrawing("undo.dew", DrawingBoard.PageLimit.UNLIMITED));
        ink();
        // Undo and redo go through the options menu handler.
        menu(R.id.menu_undo);
        assertEquals(0, board.getStorage().getStrokes().size());
        menu(R.id.menu_redo);
        assertEquals(1, board.getStorage().getStrokes().size());
    }

    @Test
    public void viewModeHidesTheToolbarAndADragPansInsteadOfDrawing() {
        start(newDrawing("modes.dew", DrawingBoard.PageLimit.UNLIMITED));
        click(R.id.drawing_mode_view);
        assertEquals(View.GONE, activity.findViewById(R.id.drawing_top_menu).getVisibility());
        // In view mode the drag from (100, 600) to (200, 650) moves the board offset by its delta,
        // (100, 50), instead of drawing.
        line(100, 600, 200, 650);
        assertEquals(100f, board.offsetX, 1f);
        assertEquals(50f, board.offsetY, 1f);
        assertEquals(0, board.getStorage().getStrokes().size());
    }

    @Test
    public void saveWritesTheDocumentAndLoadingItGivesTheSameBoardAlsoAfterPause() {
        File file = newDrawing("save.dew", DrawingBoard.PageLimit.UNLIMITED);
        start(file);
        ink();
        click(R.id.drawing_mode_smart);
        box(300, 300, 200, 100);
        menu(R.id.menu_save);
        // The save result is posted to the main looper, so idle must run before the file is read.
        idle();
        DrawingCanvas loaded = load(file);
        assertEquals(1, loaded.getStorage().getStrokes().size());
        assertEquals(120f, loaded.getStorage().getStrokes().get(0).getCenter().x, 1f);
        assertEquals(1, loaded.getEntities().size());
        // Entity centres are compared within 0.5 rather than exactly.
        assertEquals(board.getEntities().get(0).getBounds().getCenter().x,
                loaded.getEntities().get(0).getBounds().getCenter().x, 0.5f);

        box(300, 600, 200, 100);
        // The second box is never saved from the menu; the reopened board has two entities and
        // smart mode, so the pause, stop and destroy path stores them.
        controller.pause().stop().destroy();
        start(file);
        assertEquals(2, board.getEntities().size());
        assertEquals(1, board.getStorage().getStrokes().size());
        assertEquals(DrawingBoard.InputMode.SMART, board.getInputMode());
    }

    @Test
    public void tappingThePageHandlesTurnsNotebookPages() throws Exception {
        start(newDrawing("notes.den", DrawingBoard.PageLimit.NOTEBOOK));
        List<Throwable> frameErrors = new CopyOnWriteArrayList<>();
        // Frames run on the GL thread during the turns, as the main thread waits on them.
        Thread frames = framesOnGlThread(frameErrors);
        ink();
        // A tap at (800, 1150) turns to page 1, which has no strokes; a tap at (50, 1150) turns
        // back to page 0 with the ink.
        draw(800, 1150, 800, 1150);
        assertEquals(1, board.getStore().currentIndex);
        assertEquals(0, board.getStorage().getStrokes().size());
        draw(50, 1150, 50, 1150);
        assertEquals(0, board.getStore().currentIndex);
        assertEquals(1, board.getStorage().getStrokes().size());
        // Interrupt and join stop the frame thread before renderer state is read.
        frames.interrupt();
        frames.join();
        // The turn animation ran to its end and released its page image.
        assertNull(ReflectionHelpers.getField(renderer(), "cachePageShape"));
        if (!frameErrors.isEmpty()) throw new AssertionError("a frame failed", frameErrors.get(0));
    }

    @Test
    public void exitSavesWritesTheThumbnailAndLeaves() {
        File file = newDrawing("exit.dew", DrawingBoard.PageLimit.UNLIMITED);
        start(file);
        ink();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.drawing_top_menu);
        // Every ImageButton child of the toolbar is clicked; this is how the test reaches the exit
        // control.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(WhiteboardProjectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size of the thumbnail, written beside the document
        // with _thumb.png appended to its path.
        BitmapFactory.decodeFile(file.getPath() + "_thumb.png", size);
        // 256 px wide, less what truncating the box to whole units loses.
        assertEquals(256f, size.outWidth, 4f);
        assertEquals(1, load(file).getStorage().getStrokes().size());
    }

    @Test
    public void tutorialShowsOnceForANewVersionAndHelpLoadsTheBundledPage() throws Exception {
        // With an old version stored, the activity shows the tutorial once and stores the current
        // version code.
        app.putPreference("app.currentVersion", "old");
        start(newDrawing("tut.dew", DrawingBoard.PageLimit.UNLIMITED));
        idle();
        DialogFragment tutorial = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tutFragment");
        assertTrue(tutorial.getDialog().isShowing());
        assertEquals(ApplicationData.versionCode, app.getPreference("app.currentVersion"));
        controller.pause().stop().destroy();
        // Reopening the same file with the new version stored shows no tutorial fragment.
        start(app.getRecentFile());
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tutFragment"));

        menu(R.id.menu_help_full);
        idle();
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tutFullFragment");
        WebView web = (WebView) help.getDialog().findViewById(R.id.help_web);
        // The help dialog's WebView must have loaded the bundled asset page, as its shadow
        // recorded.
        assertEquals("file:///android_asset/tut/help.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void undoPutsBackAMovedAndADeletedEntity() {
        start(newDrawing("undo2.dew", DrawingBoard.PageLimit.UNLIMITED));
        click(R.id.drawing_mode_smart);
        box(100, 100, 200, 100);
        GraphicalEntity entity = board.getEntities().get(0);
        click(R.id.drawing_selection);
        // A lasso of radius 180 round the box centre (200, 150) encloses all four corners, each
        // about 112 units away.
        lasso(200, 150, 180);
        // The drag shifts the box by (100, 100), so its centre x goes from 200 to 300.
        draw(200, 150, 200, 150, 250, 200, 300, 250);
        assertEquals(300f, entity.getBounds().getCenter().x, 1f);
        menu(R.id.menu_undo);
        assertEquals(200f, entity.getBounds().getCenter().x, 1f);

        // Selecting again shows the deletion button; after the deletion, undo must restore the
        // same entity instance.
        lasso(200, 150, 180);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawing_deletion).getVisibility());
        click(R.id.drawing_deletion);
        assertEquals(0, board.getEntities().size());
        menu(R.id.menu_undo);
        assertEquals(Arrays.asList(entity), board.getEntities());
    }
}
