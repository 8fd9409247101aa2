/*
 * Drives the project screen through Robolectric the way Android starts it, checking the files on
 * disk and the recent state kept by ApplicationData. Each test lays out drawings and folders under
 * the app's private "root" directory, then starts WhiteboardProjectActivity with setup(). It then
 * clicks views or menu items and checks files, the recent file or project, and which activity was
 * started next. The helpers share one pattern: the main looper is idled so posted dialogs attach,
 * and RecyclerViews are measured and laid out by hand so their children exist to read or click.
 * setUp must run first: it turns off opening the recent file on launch and creates the General
 * folder that new files land in when no project is chosen.
 */
package com.pellevex.smartpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellevex.smartpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The project screen (jobs S1, P1-P7) as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardProjectActivityTest {
    /**
     * Application instance Robolectric created for this test; the screen reads the recent project
     * and file from it, so tests set them here before calling start().
     */
    private ApplicationData app;
    private File root;
    private File general;

    @Before
    public void setUp() {
        app = (ApplicationData) RuntimeEnvironment.getApplication();
        // The flag is static and would otherwise carry over from
        // withARecentFileTheAppOpensTheCanvas, which sets it true and expects start() to jump to
        // the canvas.
        ApplicationData.openRecentOnLaunch = false;
        // Projects are folders under this app-private directory, as every new File(root, ...) in
        // these tests shows.
        root = app.getDir("root", Context.MODE_PRIVATE);
        general = new File(root, "General");
        // mkdirs does nothing if the folder already exists; tests with no recent project expect
        // new drawings to be written here.
        general.mkdirs();
    }

    private WhiteboardProjectActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity has
        // its layout and any launch-time navigation has already happened.
        return Robolectric.buildActivity(WhiteboardProjectActivity.class).setup().get();
    }

    private static void idle() {
        // Runs every task already posted to the paused main looper, such as the transaction a
        // DialogFragment.show queues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the frames of the drawer's slide animation (it settles as it is drawn). */
    private static void drawFrames(WhiteboardProjectActivity activity) {
        // The 480x800 bitmap gives draw() a real target; 60 steps of 16 ms advance the clock by
        // 960 ms, drawing a frame each time so the animation can run to its end.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static RecyclerView layOut(RecyclerView list) {
        // Nothing lays the list out on its own here, so it is measured and placed at 480x2000 by
        // hand; the tall height lets the few rows these tests create all be bound as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static RecyclerView grid(WhiteboardProjectActivity activity) {
        return layOut((RecyclerView) activity.findViewById(R.id.project_file_list));
    }

    /**
     * Reads the view textId from each bound child in child order, so the result follows the
     * adapter's order, not the file system's.
     */
    private static List<String> names(RecyclerView list, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return names;
    }

    /**
     * createNewFile leaves an existing file untouched; the timestamp is set afterwards because
     * grid order is checked against it, e.g. plan.dew at 2000000000000 ms is listed before
     * book.den at 1000000000000 ms.
     */
    private static File touch(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    private static View dialogView(WhiteboardProjectActivity activity, String tag) {
        // Idling first lets the pending show() transaction commit; before that findFragmentByTag
        // finds nothing and getView() on the null result would throw.
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static String startedActivity(WhiteboardProjectActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each test can read it once;
        // null means nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Footer click on the grid item, then the chosen item of the file context menu. */
    private static View fileMenu(WhiteboardProjectActivity activity, int itemId, String tag) {
        // Only the first grid cell is used, so a test either has one drawing or relies on sort
        // order to put its target first.
        grid(activity).getChildAt(0).findViewById(R.id.file_footer).performClick();
        // No menu is shown; the item goes straight to onContextItemSelected, which relies on the
        // footer click having picked the file.
        activity.onContextItemSelected(new RoboMenuItem(itemId));
        return dialogView(activity, tag);
    }

    @Test
    public void gridListsTheDrawingsOfTheProjectFolder() throws Exception {
        File work = new File(root, "Work");
        work.mkdir();
        touch(work, "plan.dew", 2000000000000L);
        touch(work, "book.den", 1000000000000L);
        // notes.txt is the newest file yet must not appear: the grid takes only .dew and .den
        // files, newest first.
        touch(work, "notes.txt", 3000000000000L);
        // Makes Work the project the screen opens on, instead of General.
        app.setRecentProject(work);

        WhiteboardProjectActivity activity = start();
        RecyclerView grid = grid(activity);

        assertEquals(Arrays.asList("plan.dew", "book.den"), names(grid, R.id.file_name));
        // Tapping a thumbnail opens that drawing: it becomes the recent file and the canvas is
        // started.
        grid.getChildAt(1).findViewById(R.id.file_thumb).performClick();
        assertEquals(new File(work, "book.den"), app.getRecentFile());
        assertEquals(WhiteboardCanvasActivity.class.getName(), startedActivity(activity));
    }

    @Test
    public void aProjectFolderThatIsGoneListsNoDrawings() {
        // The folder is never created, so the screen must cope with a missing directory and show
        // an empty grid instead of failing.
        app.setRecentProject(new File(root, "Gone"));
        assertEquals(0, grid(start()).getChildCount());
    }

    @Test
    public void creatingADrawingWritesDewAndOpensTheCanvas() {
        WhiteboardProjectActivity activity = start();
        activity.findViewById(R.id.project_file).performClick();
        View dialog = dialogView(activity, "file_creation_dialog");
        ((TextView) dialog.findViewById(R.id.fileName)).setText("plan");
        dialog.findViewById(R.id.fileCommit).performClick();

        // No recent project is set, so the new drawing is expected in General with the .dew
        // extension added to the typed name.
        File file = new File(general, "plan.dew");
        // A non-zero length shows the screen wrote initial content, not just an empty file.
        assertTrue(file.length() > 0);
        assertEquals(file, app.getRecentFile());
        assertEquals(WhiteboardCanvasActivity.class.getName(), startedActivity(activity));
        // The project screen finishes itself after handing over to the canvas.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void creatingANotebookWritesDen() {
        WhiteboardProjectActivity activity = start();
        activity.findViewById(R.id.project_notebook).performClick();
        View dialog = dialogView(activity, "file_creation_dialog");
        ((TextView) dialog.findViewById(R.id.fileName)).setText("book");
        dialog.findViewById(R.id.fileCommit).performClick();

        assertTrue(new File(general, "book.den").length() > 0);
        // The notebook button picks .den; no .dew file is written under the same name.
        assertFalse(new File(general, "book.dew").exists());
    }

    @Test
    public void creatingAFolderAddsIt() {
        WhiteboardProjectActivity activity = start();
        activity.findViewById(R.id.project_folder).performClick();
        View dialog = dialogView(activity, "folder_creation_dialog");
        ((TextView) dialog.findViewById(R.id.folderName)).setText("Trips");
        dialog.findViewById(R.id.folderCommit).performClick();

        // New folders are created at root level beside General, not inside the current project.
        assertTrue(new File(root, "Trips").isDirectory());
    }

    @Test
    public void switchingProjectReloadsTheList() throws Exception {
        File work = new File(root, "Work");
        work.mkdir();
        touch(work, "plan.dew", 1000000000000L);
        touch(general, "sketch.dew", 1000000000000L);
        WhiteboardProjectActivity activity = start();
        assertEquals(Arrays.asList("sketch.dew"), names(grid(activity), R.id.file_name));

        // The project menu item opens the drawer that holds projectList; drawing frames lets its
        // slide run so the list can be laid out and clicked.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.project_menu_project));
        drawFrames(activity);
        RecyclerView projects = layOut((RecyclerView) activity.findViewById(R.id.projectList));
        // The row is looked up by name, since this test does not fix the order in which projects
        // are listed.
        int row = names(projects, R.id.project_name_item).indexOf("Work");
        projects.getChildAt(row).performClick();

        // Picking a project both stores it as recent and reloads the grid in place, so sketch.dew
        // gives way to plan.dew.
        assertEquals(work, app.getRecentProject());
        assertEquals(Arrays.asList("plan.dew"), names(grid(activity), R.id.file_name));
    }

    @Test
    public void renameMovesTheFileAndItsThumbnail() throws Exception {
        touch(general, "a.dew", 1000000000000L);
        // A thumbnail sits beside its drawing, named as the full file name plus _thumb.png, and
        // has to follow the drawing on rename.
        touch(general, "a.dew_thumb.png", 1000000000000L);
        WhiteboardProjectActivity activity = start();
        View dialog = fileMenu(activity, R.id.menu_rename, "file_move_dialog");
        ((TextView) dialog.findViewById(R.id.fileNameMoveText)).setText("b");
        dialog.findViewById(R.id.fileMoveOk).performClick();

        // Only the base name "b" was typed; the .dew extension is kept, so a.dew becomes b.dew and
        // its thumbnail b.dew_thumb.png.
        assertFalse(new File(general, "a.dew").exists());
        assertFalse(new File(general, "a.dew_thumb.png").exists());
        assertTrue(new File(general, "b.dew").exists());
        assertTrue(new File(general, "b.dew_thumb.png").exists());
        assertEquals(Arrays.asList("b.dew"), names(grid(activity), R.id.file_name));
    }

    @Test
    public void copyDuplicatesTheFileAndItsThumbnailUnderItsOwnName() throws Exception {
        File work = new File(root, "Work");
        work.mkdir();
        touch(general, "book.den", 1000000000000L);
        touch(general, "book.den_thumb.png", 1000000000000L);
        WhiteboardProjectActivity activity = start();
        View dialog = fileMenu(activity, R.id.menu_copy, "file_copy_dialog");
        Spinner projects = (Spinner) dialog.findViewById(R.id.copyProjectSpinner);
        // The spinner lists project folder names; selecting Work by its adapter position picks the
        // copy target.
        projects.setSelection(((ArrayAdapter<String>) projects.getAdapter()).getPosition("Work"));
        dialog.findViewById(R.id.fileCopyOk).performClick();

        // Copy leaves the source in place and writes the same name, book.den, plus its thumbnail
        // into the target.
        assertTrue(new File(general, "book.den").exists());
        assertTrue(new File(work, "book.den").exists());
        assertTrue(new File(work, "book.den_thumb.png").exists());
    }

    @Test
    public void deleteRemovesTheFileAndItsThumbnail() throws Exception {
        touch(general, "a.dew", 1000000000000L);
        touch(general, "a.dew_thumb.png", 1000000000000L);
        WhiteboardProjectActivity activity = start();
        fileMenu(activity, R.id.menu_delete, "file_delete_dialog").findViewById(R.id.fileDeleteOk).performClick();

        assertFalse(new File(general, "a.dew").exists());
        assertFalse(new File(general, "a.dew_thumb.png").exists());
        // The grid reloads after delete, so with its only drawing gone it has no children.
        assertEquals(0, grid(activity).getChildCount());
    }

    @Test
    public void aFileDialogOpenWhenTheScreenIsRecreatedClosesAndLeavesTheFile() throws Exception {
        touch(general, "a.dew", 1000000000000L);
        // items and tags are parallel arrays: each menu item opens the dialog whose tag sits at
        // the same index.
        int[] items = {R.id.menu_copy, R.id.menu_rename, R.id.menu_delete};
        String[] tags = {"file_copy_dialog", "file_move_dialog", "file_delete_dialog"};
        for (int i = 0; i < items.length; i++) {
            // A fresh activity each round keeps dialogs from earlier rounds out of the fragment
            // manager.
            ActivityController<WhiteboardProjectActivity> screen = Robolectric.buildActivity(WhiteboardProjectActivity.class).setup();
            fileMenu(screen.get(), items[i], tags[i]);
            // recreate() tears down and rebuilds the activity; the rebuilt screen must not keep
            // the dialog, and nothing may be copied, moved or deleted along the way.
            screen.recreate();
            idle();
            assertNull(screen.get().getSupportFragmentManager().findFragmentByTag(tags[i]));
            assertTrue(new File(general, "a.dew").exists());
        }
    }

    @Test
    public void renameToATakenNameIsRefused() throws Exception {
        // a.dew is the newer file, so it is the first cell fileMenu opens; b.dew is the name
        // already taken.
        touch(general, "a.dew", 2000000000000L);
        touch(general, "b.dew", 1000000000000L);
        WhiteboardProjectActivity activity = start();
        View dialog = fileMenu(activity, R.id.menu_rename, "file_move_dialog");
        ((TextView) dialog.findViewById(R.id.fileNameMoveText)).setText("b");
        dialog.findViewById(R.id.fileMoveOk).performClick();

        // The toast text is matched exactly, so changing its wording means changing this test.
        assertEquals("file is already existed!", ShadowToast.getTextOfLatestToast());
        // The refused rename leaves the source file in place.
        assertTrue(new File(general, "a.dew").exists());
    }

    @Test
    public void withARecentFileTheAppOpensTheCanvas() throws Exception {
        // touch returns the file, so it can be created and stored as the recent file in one step.
        app.setRecentFile(touch(general, "last.dew", 1000000000000L));
        // Set after setUp turned it off, so only this test sees the screen go straight to the
        // canvas and finish.
        ApplicationData.openRecentOnLaunch = true;

        WhiteboardProjectActivity activity = start();

        assertEquals(WhiteboardCanvasActivity.class.getName(), startedActivity(activity));
        assertTrue(activity.isFinishing());
    }
}
