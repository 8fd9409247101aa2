/*
 * Shows a grid of drawing files from the app's private storage and lets the user open, create,
 * copy, move, rename or delete them. Opening or creating a file records it as the recent file on
 * ApplicationData and hands off to WhiteboardCanvasActivity, which finishes this screen. The
 * folder in view is held in currentDir, and the entry whose footer was tapped is held in
 * selectedEntry; the context-menu dialogs read both. A side drawer shows either the local project
 * list or, in cloud mode, a network panel whose content depends on whether an auth message exists.
 * A local broadcast receiver turns incoming push messages into snackbars, some with JOIN or ACCEPT
 * actions.
 */
package com.pellevex.smartpaper.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.tool.NetworkDrawerFragment;
import com.pellevex.smartpaper.activity.tool.NetworkContactDrawerFragment;
import com.pellevex.smartpaper.activity.tool.NewFileDialogFragment;
import com.pellevex.smartpaper.activity.tool.NewFolderDialogFragment;
import com.pellevex.smartpaper.activity.tool.ProjectDrawerFragment;
import com.pellevex.smartpaper.activity.dialog.CopyFileDialog;
import com.pellevex.smartpaper.activity.dialog.DeleteFileDialog;
import com.pellevex.smartpaper.activity.dialog.MoveFileDialog;
import com.pellevex.smartpaper.network.SessionItem;
import com.pellevex.smartpaper.network.SessionJoinRequest;
import com.pellevex.smartpaper.network.UserAcceptRequest;
import com.pellevex.smartpaper.network.UserItem;
import com.pellevex.smartpaper.service.RegistrationIntentService;
import com.pellevex.smartpaper.storage.FileEntry;
import com.pellevex.smartpaper.storage.FileUtils;
import com.pellevex.smartpaper.util.DisplayUtil;
import com.pellevex.smartpaper.util.PostRequestTask;
import com.pellevex.smartpaper.util.ResultCallback;
import com.pellevex.smartpaper.view.AutoSpanLayoutManager;
import com.pellevex.smartpaper.view.FileListAdapter;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.network.NetworkAuthMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WhiteboardProjectActivity extends ActionBarActivity {
    Toolbar topToolbar;
    private DrawerLayout drawerLayout;
    FloatingActionMenu newMenu;

    /**
     * Folder whose drawings are listed; new files are created here, and the grid is rebuilt from
     * it after each copy, move or delete.
     */
    File currentDir;
    /**
     * Private "root" directory from getDir, which creates it when it is missing; copy and move
     * targets and new folders are resolved against it.
     */
    File rootDir;
    ApplicationData appData;
    /**
     * Chosen by the options menu just before the drawer opens, and read in onDrawerOpened to pick
     * the drawer fragment.
     */
    boolean cloudMode = false;

    /**
     * Entry whose footer was tapped last; it must be set before the context menu opens, because
     * the copy, rename and delete dialogs all act on it.
     */
    FileEntry selectedEntry = null;

    /**
     * Expects a "data" bundle whose "messageType" is a numeric string; a missing bundle or a
     * non-numeric type throws before any snackbar is shown.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Gson gson = new Gson();
            final Bundle extras = intent.getBundleExtra("data");
            String msg = extras.getString("message");
            final int messageType = Integer.parseInt(extras.getString("messageType"));

            // Type 0 is an informational message and dismisses itself; every other type stays
            // until the user dismisses it or acts on it.
            Snackbar snackbar = Snackbar.make(findViewById(R.id.project_canvas), msg, messageType==0 ? Snackbar.LENGTH_LONG:Snackbar.LENGTH_INDEFINITE);

            final NetworkAuthMessage message = ((ApplicationData) WhiteboardProjectActivity.this.getApplicationContext()).getAuthMessage();
            // The JOIN and ACCEPT actions are only attached while signed in; otherwise the message
            // still shows, but with no action.
            if (messageType==1 && message!=null) {//join request
                String jsonInfo = extras.getString("jsonInfo");
                // A missing or empty jsonInfo gives a null item, and then no action is attached.
                final SessionItem item = gson.fromJson(extras.getString("jsonInfo"), SessionItem.class);
                if (item != null) {
                    final SessionJoinRequest join = new SessionJoinRequest();
                    join.auth = message;
                    join.sessionId = item.sessionId;
                    join.sessionKey = item.sessionKey;
                    join.onCreate = false;

                    snackbar.setAction("JOIN", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The whole received bundle is forwarded to the canvas activity, which
                            // reads the session details from it; this screen then finishes.
                            Intent intent = new Intent(WhiteboardProjectActivity.this, WhiteboardCanvasActivity.class);
                            intent.putExtra("data", extras);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            } else if (messageType==2 && message!=null) {//accept request

                String jsonInfo = extras.getString("jsonInfo");
                // Uses the same jsonInfo key as the join case, but parsed as the user who asked to
                // join.
                final UserItem userItem = gson.fromJson(extras.getString("jsonInfo"), UserItem.class);
                if (userItem != null) {
                    snackbar.setAction("ACCEPT", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserAcceptRequest acceptRequest = new UserAcceptRequest();
                            acceptRequest.auth = message;
                            acceptRequest.email = userItem.email;

                            // Posts the acceptance, with the current auth message and the
                            // requester's email, as JSON to the server's /acceptInvite endpoint;
                            // the server's reply text is shown as a toast.
                            PostRequestTask task = new PostRequestTask(ApplicationData.serverUrl + "/acceptInvite", gson.toJson(acceptRequest));
                            final Activity activity = WhiteboardProjectActivity.this;
                            task.setListener(new ResultCallback() {
                                @Override
                                public void onResult(int errorCode, String message) {
                                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                                }
                            });
                            // No URL arguments are passed, because the endpoint and body were
                            // already given to the constructor.
                            task.execute(new String[0]);
                        }
                    });
                }
            }

            snackbar.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        appData = (ApplicationData) getApplicationContext();
        // Auto-open happens only when a recent file exists and the launch flag is set. The flag is
        // cleared in both branches, so later creations of this screen show the list instead of
        // jumping to the canvas. openCanvas calls finish, but the rest of onCreate still runs.
        if (appData.getRecentFile() != null && ApplicationData.openRecentOnLaunch) {
            openCanvas();
            ApplicationData.openRecentOnLaunch = false;
        }else{
            ApplicationData.openRecentOnLaunch = false;
        }
        setContentView(R.layout.wb_project_layout);

        rootDir = getDir("root", Context.MODE_PRIVATE);
        if (!rootDir.exists()) {
            Log.e("Project", "not root " + rootDir.getAbsolutePath());
        }

        // Resumes in the last project folder when one is recorded; otherwise it falls back to
        // root/General and creates that folder on first use.
        currentDir = appData.getRecentProject();
        if (currentDir == null) {
            currentDir = new File(rootDir, "General");
            if(!currentDir.exists()){
                currentDir.mkdir();
            }
        }

        topToolbar = (Toolbar) findViewById(R.id.project_top_menu);
        setSupportActionBar(topToolbar);
        // The toolbar carries only the navigation arrow and the menu actions, so the title is
        // hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawerLayout = (DrawerLayout) findViewById(R.id.project_drawer_layout);
        // A transparent scrim keeps the file grid undimmed while the drawer is open.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_menu_white_24dp, 0, 0) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Drawer content is chosen on every open, from the mode that onOptionsItemSelected
                // set just before calling openDrawer.
                if (cloudMode) {

                    if (appData.getAuthMessage() != null) {

                        // Being signed in (an auth message exists) selects NetworkContactDrawerFragment.
                        // Otherwise NetworkDrawerFragment is shown.
                        FragmentManager fm = getSupportFragmentManager();
                        Fragment fragment = fm.findFragmentById(R.id.project_drawer_fragment);
                        // An existing contact fragment is reused and only refreshed; any other
                        // fragment in the slot is replaced by a new one with no session and
                        // drawing mode off.
                        if (fragment == null || !(fragment instanceof NetworkContactDrawerFragment)) {
                            // Create a new Fragment to be placed in the activity layout
                            FragmentTransaction transaction = fm.beginTransaction();
                            NetworkContactDrawerFragment drawerFragment = new NetworkContactDrawerFragment();
                            drawerFragment.setSession(null);
                            drawerFragment.drawingMode = false;

                            // Replace the content of 'project_drawer_fragment' with the fragment
                            transaction.replace(R.id.project_drawer_fragment, drawerFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else if (fragment instanceof NetworkContactDrawerFragment) {
                            ((NetworkContactDrawerFragment) fragment).drawingMode = false;
                            ((NetworkContactDrawerFragment) fragment).refreshList();
                        }

                    } else {
                        FragmentManager fm = getSupportFragmentManager();
                        Fragment fragment = fm.findFragmentById(R.id.project_drawer_fragment);
                        // The sign-in panel is swapped in only when a different fragment occupies
                        // the slot; an existing one is left as it is.
                        if (fragment == null || !(fragment instanceof NetworkDrawerFragment)) {
                            // Create a new Fragment to be placed in the activity layout
                            FragmentTransaction transaction = fm.beginTransaction();
                            NetworkDrawerFragment firstFragment = new NetworkDrawerFragment();
                            firstFragment.isCanvas = false;

                            // Replace the content of 'project_drawer_fragment' with the fragment
                            transaction.replace(R.id.project_drawer_fragment, firstFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    }
                } else {
                    // Project mode always builds a fresh ProjectDrawerFragment, so its folder list
                    // is rebuilt on each open. It gets this activity so it can call back into
                    // showFolder.
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentById(R.id.project_drawer_fragment);
                    // Create a new Fragment to be placed in the activity layout
                    FragmentTransaction transaction = fm.beginTransaction();
                    ProjectDrawerFragment firstFragment = new ProjectDrawerFragment();
                    firstFragment.setActivity(WhiteboardProjectActivity.this);
                    transaction.replace(R.id.project_drawer_fragment, firstFragment);
                    // Each replacement is pushed on the back stack, so Back steps through the
                    // earlier drawer fragments before leaving the screen.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        };


        drawerLayout.setDrawerListener(drawerToggle);

        // Looks up the same toolbar view that the field holds; the back arrow returns to the
        // canvas only when a recent file exists, and otherwise the tap does nothing.
        Toolbar topToolbar = (Toolbar) findViewById(R.id.project_top_menu);
        topToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        topToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCanvas();
            }
        });
        newMenu = (FloatingActionMenu) findViewById(R.id.project_new_menu);
        // Each floating-menu button closes the menu at once, without animation, before its dialog
        // appears. Plain files get an unlimited page limit and notebooks get the NOTEBOOK limit.
        findViewById(R.id.project_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newMenu.close(false);
                showCreateFileDialog(DrawingBoard.PageLimit.UNLIMITED);

            }
        });

        findViewById(R.id.project_notebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newMenu.close(false);
                showCreateFileDialog(DrawingBoard.PageLimit.NOTEBOOK);
            }
        });

        findViewById(R.id.project_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newMenu.close(false);
                showCreateFolderDialog();
            }
        });

        loadFileList();

        // The receiver is registered for the lifetime of the activity and matched by the
        // unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("gcm-message-intent"));
    }
    /**
     * Needs a recent file to be set first. Callers set one through appData.setRecentFile before
     * calling, and with none set this method does nothing. On success this screen is finished.
     */
    private void openCanvas() {
        if (appData.getRecentFile() != null) {
            // Intent to canvas activity
            Intent i = new Intent(this, WhiteboardCanvasActivity.class);
            startActivity(i);
            finish();
        }
    }
    /**
     * First-time set-up of the grid: it installs the adapter, the click handlers and a layout
     * manager whose column count adapts to a 160dp minimum cell width. Later refreshes go through
     * showFolder, which keeps the layout manager.
     */
    private void loadFileList() {
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.project_file_list);

        List<FileEntry> entryList = FileUtils.listDrawings(currentDir, false);
        FileListAdapter adapter = new FileListAdapter(entryList);

        int pad = (int) DisplayUtil.dpToPx(this, 20);
        adapter.setSelectedPosition(pad);
        recyclerView.setAdapter(adapter);

        // A tap on a thumbnail opens the drawing; a tap on the footer selects the entry and opens
        // the file context menu.
        adapter.setOnThumbClickListener(new FileListAdapter.OnFileClickListener() {
            @Override
            public void onFileClicked(FileEntry entry) {
                appData.setRecentFile(entry.file);
                openCanvas();
            }
        });

        adapter.setOnFooterClickListener(new FileListAdapter.OnFileFooterClickListener() {
            @Override
            public void onFileFooterClicked(FileEntry entry) {
                selectedEntry = entry;
                // The context menu is anchored to the RecyclerView, which registerForContextMenu
                // has registered; selectedEntry is assigned first so the menu handlers see the
                // right file.
                WhiteboardProjectActivity.this.openContextMenu(recyclerView);
            }
        });
        recyclerView.setLayoutManager(new AutoSpanLayoutManager(this, (int) DisplayUtil.dpToPx(this, 160)));
        registerForContextMenu(recyclerView);
    }



    /**
     * Called after every copy, move and delete, and by the project drawer, to show a folder. It
     * updates currentDir, so new files go into the folder being shown.
     */
    public void showFolder(File file) {

        currentDir = file;

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.project_file_list);

        List<FileEntry> entryList = FileUtils.listDrawings(file, false);
        FileListAdapter adapter = new FileListAdapter(entryList);

        int pad = (int) DisplayUtil.dpToPx(this, 20);
        adapter.setSelectedPosition(pad);
        // swapAdapter with true removes and recycles the old item views, so thumbnails from the
        // previous folder are not reused.
        recyclerView.swapAdapter(adapter, true);

        adapter.setOnThumbClickListener(new FileListAdapter.OnFileClickListener() {
            @Override
            public void onFileClicked(FileEntry entry) {
                appData.setRecentFile(entry.file);
                openCanvas();
            }
        });
        adapter.setOnFooterClickListener(new FileListAdapter.OnFileFooterClickListener() {
            @Override
            public void onFileFooterClicked(FileEntry entry) {
                selectedEntry = entry;
                WhiteboardProjectActivity.this.openContextMenu(recyclerView);
            }
        });
        registerForContextMenu(recyclerView);
    }

    /**
     * The dialog creates the file in currentDir. Once created, the file and its page limit are
     * stored as the recent ones, and the canvas opens on it.
     */
    public void showCreateFileDialog(DrawingBoard.PageLimit paperType) {
        final NewFileDialogFragment fileDialogFragment = new NewFileDialogFragment();
        fileDialogFragment.setDirectory(currentDir);
        fileDialogFragment.setPaperType(paperType);
        fileDialogFragment.setListener(new NewFileDialogFragment.NewFileListener() {
            @Override
            public void onFileCreated(File file, DrawingBoard.PageLimit paperType) {
                appData.setRecentFile(file);
                appData.setPaperType(paperType);
                openCanvas();
            }
        });

        fileDialogFragment.show(getSupportFragmentManager(), "file_creation_dialog");
    }

    public void showCreateFolderDialog() {
        final NewFolderDialogFragment folderDialog = new NewFolderDialogFragment();
        // New folders always go directly under rootDir, whatever folder is currently shown.
        folderDialog.setDirectory(rootDir);

        folderDialog.setListener(new NewFolderDialogFragment.NewFolderListener() {

            @Override
            public void onFolderCreated(File newDir) {

            }
        });

        folderDialog.show(getSupportFragmentManager(), "folder_creation_dialog");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wb_project_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private File childFile(String name) {
        return new File(rootDir, name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.project_menu_cloud) {
            cloudMode = true;
            drawerLayout.openDrawer(Gravity.LEFT);

        } else if (item.getItemId() == R.id.project_menu_project) {
            cloudMode = false;
            drawerLayout.openDrawer(Gravity.LEFT);

        }

        // Both items fall through to the default handling after opening the drawer, so other
        // items, such as the home toggle, keep their normal behavior.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater= getMenuInflater();
        inflater.inflate(R.menu.filemenu, menu);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.menu_delete){
            showDeleteDialog();
        }else if(item.getItemId()==R.id.menu_copy){
            showCopyDialog();
        }else if(item.getItemId()==R.id.menu_rename) {
            showRenameDialog();
        }
        // Reports every item as handled, including ones none of the branches match.
        return true;
    }

    /**
     * The dialog lets the user pick a target folder and a name, so one dialog covers both moving
     * and renaming.
     */
    private void showRenameDialog(){
        MoveFileDialog moveFileDialog = new MoveFileDialog();
        moveFileDialog.setFile(selectedEntry);

        moveFileDialog.setListener(new MoveFileDialog.MoveListener() {
            @Override
            public void onMoveConfirmed(String folderName, String fileName, String fileExt) {
                // The extension is joined back on, e.g. folder "General", name "sketch" and
                // extension "dat" give root/General/sketch.dat.
                fileName = fileName + "." + fileExt;
                if (fileName != null) {
                    File folder = childFile(folderName);
                    File moveFile = new File(folder.getAbsolutePath() + File.separator + fileName);
                    // An existing target is never overwritten; the user is told, and nothing
                    // moves.
                    if (moveFile.exists()) {
                        Toast toast = Toast.makeText(WhiteboardProjectActivity.this, "file is already existed!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();
                    } else {
                        try {
                            boolean flag = FileUtils.moveFile(selectedEntry.file, moveFile);
                            if (flag) {
                                // Thumbnails sit next to the drawing as its path plus "_thumb.png"
                                // (for example sketch.dat_thumb.png), so the thumbnail is moved
                                // under the new name as well. Its result does not change the
                                // success toast.
                                File srcThumb = new File(selectedEntry.file.getPath() + "_thumb.png");
                                File desThumb = new File(moveFile.getPath() + "_thumb.png");
                                FileUtils.moveFile(srcThumb, desThumb);
                                if(ApplicationData.debugMode){
                                    // In debug mode, both the new and the old paths are passed to
                                    // the media scanner so that file browsers pick up the change.
                                    FileUtils.scanMedia(appData, moveFile.getAbsolutePath(), desThumb.getAbsolutePath(), selectedEntry.file.getAbsolutePath(), srcThumb.getAbsolutePath());
                                }

                                // The old path must stop being the recent file, or the canvas
                                // would try to open a file that no longer exists; if it is still
                                // recorded after clearing, the record is reset and the selection
                                // dropped.
                                appData.clearRecentFile(selectedEntry.file);
                                if(appData.getRecentFile()!=null && appData.getRecentFile().equals(selectedEntry.file)){
                                    appData.setRecentFile(null);
                                    selectedEntry=null;
                                }

                                Toast toast = Toast.makeText(WhiteboardProjectActivity.this, "move success!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();
                                // Reloads the shown folder, so a file moved elsewhere disappears
                                // and a rename in place shows its new name.
                                showFolder(currentDir);
                            } else {
                                Toast toast = Toast.makeText(WhiteboardProjectActivity.this, "invalid file name!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        moveFileDialog.show(getSupportFragmentManager(), "file_move_dialog");
    }

    /**
     * Mirrors the rename flow but leaves the source in place; recent-file state is not touched,
     * because the original still exists.
     */
    private void showCopyDialog(){

        CopyFileDialog copyFileDialog = new CopyFileDialog();
        copyFileDialog.setFile(selectedEntry);
        copyFileDialog.setListener(new CopyFileDialog.CopyListener() {
            @Override
            public void onCopyConfirmed(String folderName, String fileName, String fileExt) {
                fileName = fileName + "." + fileExt;
                if (fileName != null) {
                    File folder = childFile(folderName);
                    // For example, folder "General" and name "copy" with extension "dat" resolve
                    // to root/General/copy.dat; an existing file there stops the copy.
                    File copyFile = new File(folder.getAbsolutePath() + File.separator + fileName);
                    Log.e("ProjectActivity", "copy: "+copyFile.getAbsolutePath());
                    if (copyFile.exists()) {
                        Toast toast = Toast.makeText(WhiteboardProjectActivity.this, "file is already existed!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();
                    } else {
                        try {
                            boolean flag = FileUtils.copyFile(selectedEntry.file, copyFile);
                            if (flag) {
                                File srcThumb = new File(selectedEntry.file.getPath() + "_thumb.png");
                                File desThumb = new File(copyFile.getPath() + "_thumb.png");
                                // The thumbnail is copied alongside, following the same
                                // path-plus-"_thumb.png" convention; only the drawing's own copy
                                // decides the toast.
                                FileUtils.copyFile(srcThumb, desThumb);
                                if(ApplicationData.debugMode){
                                    // Only the new paths are scanned, since the source files are
                                    // unchanged.
                                    FileUtils.scanMedia(appData, copyFile.getAbsolutePath(), desThumb.getAbsolutePath());
                                }

                                Toast toast = Toast.makeText(WhiteboardProjectActivity.this, "copy success!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();
                                showFolder(currentDir);
                            } else {
                                Toast toast = Toast.makeText(WhiteboardProjectActivity.this, "invalid file name!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        copyFileDialog.show(getSupportFragmentManager(), "file_copy_dialog");
    }

    /**
     * The dialog confirms before removeFile runs. The grid is reloaded only when the deletion
     * succeeded; otherwise an error toast appears.
     */
    private void showDeleteDialog(){

        final DeleteFileDialog deleteFileDialog = new DeleteFileDialog();
        deleteFileDialog.setFile(selectedEntry);

        deleteFileDialog.setListener(new DeleteFileDialog.DeleteListener() {
            @Override
            public void onDeleteConfirmed(File file) {
                if (removeFile(file)){
                    Toast toast = Toast.makeText(WhiteboardProjectActivity.this, "delete success!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                    showFolder(currentDir);
                }else {
                    Toast toast = Toast.makeText(WhiteboardProjectActivity.this, "invalid file name!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
            }
        });
        deleteFileDialog.show(getSupportFragmentManager(), "file_delete_dialog");

    }

    /**
     * Returns true only when the drawing itself was deleted; any exception is logged and reported
     * as false. The thumbnail and recent-file clean-up run only after a successful delete.
     */
    private boolean removeFile(File file){
        boolean flag=false;
        try {
            flag=FileUtils.deleteFile(file);

            if(flag){

                appData.clearRecentFile(file);

                File thumbFile = new File(file.getPath() + "_thumb.png");
                // Deletes the thumbnail next to the drawing; its result does not affect the
                // returned flag.
                FileUtils.deleteFile(thumbFile);
                if(ApplicationData.debugMode){
                    List<String> paths=new ArrayList<>();
                    paths.add(file.getAbsolutePath());
                    paths.add(thumbFile.getAbsolutePath());

                    // In debug mode, the deleted drawing and thumbnail paths are passed to the
                    // media scanner so that file browsers stop listing them.
                    FileUtils.scanMedia(appData, file.getAbsolutePath(), thumbFile.getAbsolutePath());
                }


                appData.clearRecentFile(file);
                // If the deleted file is still the recorded recent file after clearing, the record
                // is reset so the back arrow and auto-open cannot target a missing file.
                if(appData.getRecentFile()!=null && appData.getRecentFile().equals(file)){
                    appData.setRecentFile(null);
                    selectedEntry=null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag=false;
        }
        return flag;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The registration service is started on every resume, not just once.
        startService(new Intent(this, RegistrationIntentService.class));
    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // Unregistering before super.onDestroy stops the receiver from outliving the activity and
        // showing snackbars on a destroyed view.
        super.onDestroy();

    }
}
