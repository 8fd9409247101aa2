/*
 * Runs the drawing screen of the app: it builds the document model, a GL renderer and a touch
 * controller in onCreate, loads the most recent file, and wires up the floating menus, the options
 * menu, the pan seek bars, a text-editor overlay and a collaboration drawer. Touch events go from
 * the GL surface to the TouchInputController, and each one is followed by a render request. Edits
 * go through the controller's NetworkActionManager, whose action counter decides whether a pause,
 * a save, an exit or a session join writes the document to disk. Thumbnails, exports and page-turn
 * animation frames are queued onto the GL thread, and some callers block until that work finishes.
 * Collaboration messages arrive as local broadcasts and are shown as snackbars that can join a
 * session or accept an invite.
 */
package com.pellevex.smartpaper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.action.EntityCreationActionCallback;
import com.pellevex.smartpaper.action.GraphicalUnitDeleteActionCallback;
import com.pellevex.smartpaper.action.network.CustomImageMessage;
import com.pellevex.smartpaper.activity.tool.ExportDialogFragment;
import com.pellevex.smartpaper.activity.tool.HelpDialogFragment;
import com.pellevex.smartpaper.activity.tool.NetworkDrawerFragment;
import com.pellevex.smartpaper.activity.tool.NetworkContactDrawerFragment;
import com.pellevex.smartpaper.activity.tool.TutorialStartDialogFragment;
import com.pellevex.smartpaper.storage.ExportSettings;
import com.pellevex.smartpaper.storage.FileEntry;
import com.pellevex.smartpaper.storage.DocumentSerializer;
import com.pellevex.smartpaper.tool.TouchInputController;
import com.pellevex.smartpaper.util.DisplayUtil;
import com.pellevex.smartpaper.util.PostRequestTask;
import com.pellevex.smartpaper.util.ResultCallback;
import com.pellevex.smartpaper.network.SessionItem;
import com.pellevex.smartpaper.network.SessionJoinRequest;
import com.pellevex.smartpaper.network.UserAcceptRequest;
import com.pellevex.smartpaper.network.UserItem;
import com.pellevex.smartpaper.view.StyleToolView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.torrolio.engine.egl.EglConfigChooser;
import com.torrolio.path.PlainStroke;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Labeled;
import com.torrolio.core.graphics.LineStyle;
import com.torrolio.core.graphics.PageList;
import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.ShapeTemplate;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.graphics.shape.extra.ArrowShape;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.NetworkActionManager;
import com.torrolio.core.network.NetworkAuthMessage;
import com.torrolio.core.network.NetworkMessage;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * onCreate fills the fields below in a fixed order: canvas, then renderer, then texture store
 * hookup, then document load, then controller. Listeners and setup helpers that read these fields
 * run only after the fields they need are assigned.
 */
public class WhiteboardCanvasActivity extends ActionBarActivity {

    /**
     * Document model shared by the renderer, controller, style panel and export dialog. It is
     * assigned once in onCreate, and later loads, refreshes and session joins reset or refill it
     * in place.
     */
    private DrawingCanvas canvas;

    /**
     * GL renderer. Its texture store's file library is passed to every saveDocument and
     * loadDocument call here, so image textures are written and read together with the document.
     */
    private SmartPaperRenderer renderer;

    /**
     * Replaced in onCreate by the signed-in auth id when the auth message carries one, otherwise
     * by "0". getUsername returns this value.
     */
    private String userId = "robin";


    /**
     * GL surface hosting the renderer. queueEvent runs work on the GL thread, and requestRender is
     * the only way to get a new frame, because the render mode is set to when-dirty.
     */
    private GLSurfaceView drawingSurface;
    /**
     * Built only after the recent file is loaded, near the end of onCreate. Listeners that use it,
     * such as the drawer callbacks and menu clicks, fire only after that point.
     */
    private TouchInputController canvasController;

    private PlainStroke inputState = new PlainStroke();


    /**
     * Kept locked closed while drawing, unlocked only while open, and locked again when it closes.
     */
    private DrawerLayout drawerLayout;

    private Toolbar topToolbar;

    private ApplicationData appData;

    /**
     * Single overlay editor created by setupTextEditor and reused for every label edit by
     * showTextEditor.
     */
    EditText textEditor;
    /**
     * Full-screen layer that holds the OK button. It is shown and hidden together with textEditor.
     */
    RelativeLayout textInputContainer;

    /**
     * Progress dialog for exportDiagram. shareExportedFile dismisses it and sets it back to null;
     * the save and exit tasks keep their own dialogs.
     */
    ProgressDialog progressDialog;

    /**
     * Receives one screen-view hit in onCreate and one network event for each joinSession call.
     */
    private Tracker analyticsTracker;

    /**
     * Path of the image file the crop step writes and the final decode reads. createImageFile sets
     * it for camera captures, and the gallery branch of onActivityResult points it at a file in
     * the cache directory.
     */
    String pendingImagePath;

    public String getUsername() {
        return userId;
    }

    public TouchInputController getCanvasController() {
        return canvasController;
    }

    public DrawingCanvas getCanvas() {
        return canvas;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    private SessionManager sessionManager;

    /**
     * Most recent join task. It is also handed to sessionManager through attachJoinTask.
     */
    private SessionJoinTask joinTask;

    /**
     * Overlay views added through addNamedMenuView, keyed by name. A "style" entry means the style
     * panel is on screen, and both toggleStyleMenu and view mode remove that entry together with
     * the view.
     */
    private HashMap<String, View> menuViews = new HashMap<>();

    /**
     * Holds the cut and selection buttons. Their colours mark the active tool, and they are hidden
     * in view mode; setupDrawingModeMenu depends on this list already being filled.
     */
    private List<FloatingActionButton> modeButtons = new ArrayList<>();

    /**
     * The session callbacks are registered first but only touch fields when they fire later. The
     * canvas must exist before the renderer, the texture store is given to the canvas before any
     * load, and the launch intent is handled last so that a requested join runs on a fully wired
     * screen.
     */
    public void onCreate(Bundle savedState) {

        // Hardware volume keys on this screen adjust the voice-call stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        super.onCreate(savedState);

        sessionManager = new SessionManager();
        // Session saves go into a "Saved Session" folder inside the private app directory "root".
        // The document is written first and its PNG thumbnail after it.
        sessionManager.setSaver(new SessionManager.SaveCallback() {
            @Override
            public void onSave(String fileName) {
                File rootDir = WhiteboardCanvasActivity.this.getDir("root", Context.MODE_PRIVATE);
                if (!rootDir.exists()) {
                    Log.e("Project", "not root " + rootDir.getAbsolutePath());
                }
                File savedDirectory = new File(rootDir, "Saved Session");
                if (!savedDirectory.exists()) {
                    savedDirectory.mkdir();
                }
                File file = new File(savedDirectory, fileName);
                if (file != null) {
                    DocumentSerializer.saveDocument(file, canvas, renderer.getTextureStore().getFileLibrary());
                    // The thumbnail sits next to the document with a "_thumb.png" suffix, so a
                    // session file "abc" gets "abc_thumb.png".
                    File thFile = new File(file.getAbsolutePath() + "_thumb.png");
                    saveThumbnail(thFile);
                }
            }
        });
        // Clears the canvas and reloads the recent file. When no recent file is recorded, it goes
        // back to the project list and closes this screen.
        sessionManager.setRefreshCallback(new SessionManager.RefreshCallback() {
            @Override
            public void onRefresh() {

                canvas.reset();

                File file = appData.getRecentFile();

                if (file != null) {

                    DocumentSerializer.loadDocument(file, canvas, renderer.getTextureStore().getFileLibrary());

                    if (canvas.pageLimit == DrawingBoard.PageLimit.NOTEBOOK) {
                        // selectNotebookPage takes the store index plus one, so store index 0
                        // selects page 1.
                        renderer.selectNotebookPage(canvas.getStore().currentIndex + 1);
                    }

                    // Pointing canvas.file at the loaded file makes later pause, save and exit
                    // saves write back to it.
                    canvas.file = file;

                    renderer.selectNotebookPage(canvas.getStore().currentIndex + 1);
                    drawingSurface.requestRender();
                } else {

                    //launch project activity
                    Intent intent = new Intent(WhiteboardCanvasActivity.this, WhiteboardProjectActivity.class);

                    startActivity(intent);

                    finish();

                }

            }
        });

        // The application context is the app's ApplicationData, which holds the recent file, the
        // auth message, preferences and the colour cache.
        appData = (ApplicationData) getApplicationContext();
        NetworkAuthMessage authMsg = appData.getAuthMessage();
        // Both the message and its authId must be present before the id is used. Anything else
        // falls back to "0".
        if (authMsg != null && authMsg.authId != null) {
            userId = appData.getAuthMessage().authId.toString();
        } else {
            userId = "0";
        }

        canvas = new DrawingCanvas(userId, getCacheDir());
        // Read before the layout is inflated; the load itself waits until the renderer and texture
        // store exist.
        final File recentFile = appData.getRecentFile();

        setContentView(R.layout.wb_drawing_layout);

        drawingSurface = (GLSurfaceView) findViewById(R.id.drawing_surface);

        // GLSurfaceView needs the context version and config chooser set before setRenderer is
        // called further down.
        drawingSurface.setEGLContextClientVersion(2);
        drawingSurface.setEGLConfigChooser(new EglConfigChooser());

        // The cloud button opens the drawer in code. The lock mode blocks only user swipes, not
        // openDrawer.
        findViewById(R.id.drawing_menu_cloud).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                }
        );



        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed so that an edge swipe while drawing cannot pull the drawer out.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // A transparent scrim keeps the canvas fully visible behind the open drawer.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                R.drawable.ic_menu_white_24dp, 0, 0) {

            @Override
            public void onDrawerClosed(View drawerView) {

                // Any gesture left unfinished while the drawer covered the canvas is dropped
                // before input resumes.
                canvasController.resetInteraction();

                drawingSurface.requestRender();


                // force lock the drawer
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                super.onDrawerClosed(drawerView);


            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Unlocking while the drawer is open lets the user swipe it closed; onDrawerClosed
                // locks it again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                canvasController.resetInteraction();
                drawingSurface.requestRender();

                // Signed-in users get NetworkContactDrawerFragment and others get NetworkDrawerFragment.
                // A missing fragment or one of the other kind is replaced, and each replacement is
                // pushed onto the back stack.
                if (appData.getAuthMessage() != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentById(R.id.drawing_network_fragment);
                    if (fragment == null || fragment instanceof NetworkDrawerFragment) {
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        NetworkContactDrawerFragment fragment2 = new NetworkContactDrawerFragment();
                        fragment2.setSession(sessionManager);
                        ft.replace(R.id.drawing_network_fragment, fragment2);
                        ft.addToBackStack(null);
                        ft.commit();

                        Log.e("fragment", "replace");
                        if (fragment != null) {
                            Log.e("fragment", "replace");
                        }
                    } else if (fragment instanceof NetworkContactDrawerFragment) {
                        // An existing contact fragment is reused: it gets the current session
                        // manager again and refreshes its list instead of being replaced.
                        NetworkContactDrawerFragment networkFragment = (NetworkContactDrawerFragment) fragment;
                        networkFragment.setSession(sessionManager);
                        networkFragment.refreshList();
                    }

                } else {
                    // Signed-out users get the plain drawer fragment, which replaces a missing
                    // fragment or a leftover contact fragment.
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentById(R.id.drawing_network_fragment);
                    if (fragment == null || fragment instanceof NetworkContactDrawerFragment) {
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(R.id.drawing_network_fragment, new NetworkDrawerFragment());
                        ft.addToBackStack(null);
                        ft.commit();

                    }
                }

            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        topToolbar = (Toolbar) findViewById(R.id.drawing_top_menu);


        // Making the toolbar the action bar is what lets onCreateOptionsMenu inflate the drawing
        // menu into it.
        setSupportActionBar(topToolbar);
        //Action bar title could be managed here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        topToolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        // The navigation icon exits the canvas through exitCanvas; it does not toggle the drawer.
        topToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitCanvas();
            }
        });


        getFilesDir();

        new File(getFilesDir(), ".gestures");

        // Static scale set from display density, for example 2.0 on a 2x screen, before the
        // renderer and controller are built.
        DrawingCanvas.scaleFactor = getResources().getDisplayMetrics().density;
        Log.e("screen", " "+getResources().getDisplayMetrics().density);

        renderer = new SmartPaperRenderer(this, canvas);

        drawingSurface.setRenderer(renderer);
        // With when-dirty rendering, a frame is drawn only after requestRender, so every handler
        // that changes the canvas calls it.
        drawingSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // The canvas gets the same texture store the renderer draws from, so images loaded with
        // the document are found at draw time.
        canvas.setTextureCache(renderer.getTextureStore());


        // Every touch event goes to handleTouch and then triggers a redraw. Returning true claims
        // the gesture, so later move and up events keep arriving here.
        drawingSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleTouch(event);
                drawingSurface.requestRender();
                return true;
            }
        });

        // The overlay is built here, before the document loads, and left hidden until a label is
        // edited.
        setupTextEditor();

        // Loads the recent file, selects its current page in notebook mode, records the file again
        // as the most recent, and seeds the colour cache with every colour used plus the current
        // stroke colour.
        if (recentFile != null) {
            DocumentSerializer.loadDocument(recentFile, canvas, renderer.getTextureStore().getFileLibrary());

            if (canvas.pageLimit == DrawingBoard.PageLimit.NOTEBOOK) {
                renderer.selectNotebookPage(canvas.getStore().currentIndex + 1);
            }

            canvas.file = recentFile;
            appData.saveRecentFile(recentFile);

            cacheStyles();

            appData.cacheItem(canvas.strokeColor);
        }


        // Built after the load so that it starts from the loaded document's tool, pen and mode.
        canvasController = new TouchInputController(canvas, this);

        // this listener refreshes style menu if user interacted with the canvas
        canvas.getListeners().put("StyleView", new DrawingBoard.ChangeListener() {
            @Override
            public void onChanged() {
                // The style panel is optional, so the refresh runs only while it is on screen.
                if (menuViews.get("style") != null) {
                    ((StyleToolView) menuViews.get("style")).refreshCurrentFragment();
                }
            }
        });

        // The delete button is visible while at least one entity, connector or label is selected,
        // and gone otherwise.
        canvas.getListeners().put("DeletionWidget", new DrawingBoard.ChangeListener() {
            @Override
            public void onChanged() {
                if (canvas.getSelectedEntities().size() > 0
                        || canvas.getSelectedConnectors().size() > 0
                        || canvas.getSelectedLabels().size() > 0) {
                    ((FloatingActionButton) findViewById(R.id.drawing_deletion))
                            .setVisibility(View.VISIBLE);
                } else {
                    ((FloatingActionButton) findViewById(R.id.drawing_deletion))
                            .setVisibility(View.GONE);
                }
            }
        });
        // setupPenModeButtons fills modeButtons first; setupDrawingModeMenu then hides those
        // buttons when the document opens in view mode.
        setupPenModeButtons();

        setupDrawingModeMenu();

        setupPanSeekBars();



        // Listens for push messages relayed as local broadcasts. onDestroy unregisters the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("gcm-message-intent"));

        // Obtain the shared Tracker instance.
        ApplicationData application = (ApplicationData) getApplication();
        analyticsTracker = application.getTracker();

        analyticsTracker.setScreenName("Image~" + WhiteboardCanvasActivity.class.getSimpleName());
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The tutorial opens once per new version code. The stored version is updated before the
        // dialog is shown, so reopening the screen does not show it again.
        if (!ApplicationData.versionCode.equals(appData.getPreference("app.currentVersion"))) {
            //update app version code in preference
            appData.putPreference("app.currentVersion", ApplicationData.versionCode);

            TutorialStartDialogFragment fragment = new TutorialStartDialogFragment();
            fragment.show(getSupportFragmentManager(), "tutFragment");
        }

        Intent intent = getIntent();
        // A launch intent whose "data" bundle carries a session JSON under "jsonInfo" joins that
        // session as an existing member, with onCreate false.
        if (intent != null && intent.getBundleExtra("data") != null) {
            //need to start a collab session with given id
            Log.e("DrawingCanvasActivity", "launch startup intent");

            Gson gson = new Gson();
            Bundle bundle = intent.getBundleExtra("data");
            // Gson returns null for a missing JSON string, and the null check then skips the join.
            SessionItem item = gson.fromJson(bundle.getString("jsonInfo"), SessionItem.class);
            if (item != null) {
                NetworkAuthMessage authMessage = ((ApplicationData)getApplicationContext()).getAuthMessage();
                SessionJoinRequest joinRequest = new SessionJoinRequest();
                joinRequest.auth = authMessage;
                joinRequest.sessionId = item.sessionId;
                joinRequest.sessionKey = item.sessionKey;
                joinRequest.onCreate = false;
                joinSession(joinRequest, item, false);
            }
        }
    }

    /**
     * Adds every connector stroke colour, entity fill colour and stroke colour to the app's colour
     * cache. Unlimited documents use the canvas's flat lists, and any other page limit walks the
     * lists of each page in the store.
     */
    private void cacheStyles() {
        if (canvas.pageLimit == DrawingBoard.PageLimit.UNLIMITED) {
            for (GraphicalRelationship relationship : canvas.getConnectors()) {
                appData.cacheItem(relationship.getStrokeColor());
            }

            for (GraphicalEntity entity : canvas.getEntities()) {
                appData.cacheItem(entity.getFillColor());
            }

            for (Stroke stroke : canvas.getStorage().getStrokes()) {
                appData.cacheItem(stroke.getStrokeColor());
            }

        } else {
            for (PageList.Page page : canvas.getStore().pages) {
                for (GraphicalRelationship relationship : page.relationships) {
                    appData.cacheItem(relationship.getStrokeColor());
                }

                for (GraphicalEntity entity : page.shapes) {
                    appData.cacheItem(entity.getFillColor());
                }

                for (Stroke stroke : page.notes) {
                    appData.cacheItem(stroke.getStrokeColor());
                }
            }
        }
    }

    /**
     * Inside a session, a confirmation dialog handles leaving before the screen returns to the
     * project list. Otherwise ExitDiagramTask saves pending changes and the thumbnail in the
     * background and then navigates.
     */
    public void exitCanvas() {

        if (sessionManager.isInSession()) {
            sessionManager.createExitDialog(this, false, new SessionManager.ExitDialogCallback() {
                @Override
                public void onExit() {
                    //launch project activity
                    Intent intent = new Intent(WhiteboardCanvasActivity.this, WhiteboardProjectActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show();
        } else {
            new ExitDiagramTask(this).execute();
        }
    }


    /**
     * Active tool highlighting works like this: the chosen button gets the error colour, the other
     * mode buttons and the pen menu are dimmed, and the pen menu closes.
     */
    private void setupPenModeButtons() {
        final FloatingActionMenu penMenu = (FloatingActionMenu) findViewById(R.id.pen_mode_selected);
        FloatingActionButton cutMenu = (FloatingActionButton) findViewById(R.id.drawing_cut);
        FloatingActionButton selectMenu = (FloatingActionButton) findViewById(R.id.drawing_selection);
        FloatingActionButton deleteMenu = (FloatingActionButton) findViewById(R.id.drawing_deletion);
        modeButtons.add(cutMenu);
        modeButtons.add(selectMenu);

        setupPenModeMenu();

        penMenu.setMenuButtonColorNormal(getResources().getColor(R.color.error_color));

        // Every selected entity, connector and label is collected into one delete action, which
        // the network manager performs and saves. Handles are cleared afterwards because the items
        // they framed no longer exist.
        deleteMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //delete operation logic applied here

                NetworkActionManager networkActionManager = canvasController.getNetworkActions();

                GraphicalUnitDeleteActionCallback deleteAction = new GraphicalUnitDeleteActionCallback(canvas);

                for (GraphicalEntity entity : canvas.getSelectedEntities()) {
                    deleteAction.removeEntity(entity);
                }

                for (GraphicalRelationship relationship : canvas.getSelectedConnectors()) {
                    deleteAction.removeRelationship(relationship);
                }

                for (Stroke stroke : canvas.getSelectedLabels()) {
                    deleteAction.removeTextStroke(stroke);
                }

                penMenu.close(false);
                networkActionManager.performActionAndSave(deleteAction);
                canvasController.getHandleController().clearHandles();
                drawingSurface.requestRender();
            }
        });

        cutMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the eraser; the colour loop marks only the cut button as active.
                canvasController.setTool(DrawingBoard.Tool.ERASER);
                for (final FloatingActionButton fab : modeButtons) {
                    if (fab.getId() == R.id.drawing_cut) {
                        fab.setColorNormal(getResources().getColor(R.color.error_color));
                    } else {
                        fab.setColorNormal(getResources().getColor(R.color.dim_foreground_disabled_material_light));
                    }
                }
                penMenu.setMenuButtonColorNormal(getResources().getColor(R.color.dim_foreground_disabled_material_light));
                penMenu.close(false);
            }
        });

        selectMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to selection; the colour loop marks only the selection button as
                // active.
                canvasController.setTool(DrawingBoard.Tool.SELECTION);
                for (final FloatingActionButton fab : modeButtons) {
                    if (fab.getId() == R.id.drawing_selection) {
                        fab.setColorNormal(getResources().getColor(R.color.error_color));
                    } else {
                        fab.setColorNormal(getResources().getColor(R.color.dim_foreground_disabled_material_light));
                    }
                }
                penMenu.setMenuButtonColorNormal(getResources().getColor(R.color.dim_foreground_disabled_material_light));
                penMenu.close(false);
            }
        });
    }


    /**
     * The two seek bars work like spring-loaded joysticks. The pan is measured from the offset at
     * the start of the drag, and on release the bar snaps back to the middle position, step / 2 =
     * 5.
     */
    private void setupPanSeekBars() {
        SeekBar verticalSeekBar = (SeekBar) findViewById(R.id.pan_vertical);
        SeekBar horizontalSeekBar = (SeekBar) findViewById(R.id.pan_horizontal);
        final int step = 10;

        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // startY is the offset captured at drag start; allowed gates whether progress changes
            // move the canvas.
            float startY = 0;
            boolean allowed = true;
            float range = canvas.viewHeight;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (allowed) {
                    // offset = start + range * (progress - 5) / 10. Example: with viewHeight 1000 and
                    // zoom 2, range is 900; progress 10 gives start + 450 and progress 0 gives
                    // start - 450.
                    canvas.offsetY = startY + (range * (seekBar.getProgress() - step / 2)) / step;
                    drawingSurface.requestRender();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Range is recomputed at each drag start from the current zoom, so a full swing
                // covers 1.8 view heights divided by the scale.
                range = canvas.viewHeight * 1.8f / canvas.scale;
                startY = canvas.offsetY;
                allowed = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing allowed before setProgress means the progress callback fired by the
                // snap-back leaves the offset where the drag put it.
                allowed = false;
                seekBar.setProgress(step / 2);
            }
        });

        horizontalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            float startX = 0;
            boolean allowed = true;
            float range = canvas.viewWidth;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (allowed) {
                    // The horizontal sign is inverted. With viewWidth 800 and scale 1 the range is
                    // 1440, so progress 7 gives startX - 1440 * 2 / 10 = startX - 288.
                    canvas.offsetX = startX - (range * (seekBar.getProgress() - step / 2)) / step;
                    drawingSurface.requestRender();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Recomputed at drag start, just like the vertical range.
                range = canvas.viewWidth * 1.8f / canvas.scale;
                startX = canvas.offsetX;
                allowed = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Disabled before the snap-back for the same reason as on the vertical bar.
                allowed = false;
                seekBar.setProgress(step / 2);
            }
        });
    }

    /**
     * The pen menu button has three outcomes. It closes the menu if it is open; it switches to the
     * create tool and recolours the buttons if another tool is active; and it opens the menu if
     * create is already active.
     */
    private void setupPenModeMenu() {

        final FloatingActionMenu penMenu = (FloatingActionMenu) findViewById(R.id.pen_mode_selected);
        penMenu.setClosedOnTouchOutside(true);
        penMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (penMenu.isOpened()) {
                    penMenu.close(true);
                } else if (canvas.getTool() != DrawingBoard.Tool.CREATE) {
                    canvasController.setTool(DrawingBoard.Tool.CREATE);
                    penMenu.setMenuButtonColorNormal(getResources().getColor(R.color.error_color));
                    for (final FloatingActionButton fab : modeButtons) {
                        fab.setColorNormal(getResources().getColor(R.color.dim_foreground_disabled_material_light));
                    }
                } else {
                    penMenu.open(true);
                }
            }
        });

        // The menu icon reflects the loaded pen type. Any type without its own icon, SM included,
        // shows the standard pen.
        if (canvas != null) {
            if (canvas.penType.equals(LineStyle.BS)) {
                penMenu.getMenuIconView().setImageResource(R.drawable.ic_paint_brush_24dp);
            } else if (canvas.penType.equals(LineStyle.CP)) {
                penMenu.getMenuIconView().setImageResource(R.drawable.ic_calligraphy_pen_24dp);
            } else if (canvas.penType.equals(LineStyle.BP)) {
                penMenu.getMenuIconView().setImageResource(R.drawable.ic_brush_pen_24dp);
            } else if (canvas.penType.equals(LineStyle.FP)) {
                penMenu.getMenuIconView().setImageResource(R.drawable.ic_fountain_pen_24dp);
            } else {
                penMenu.getMenuIconView().setImageResource(R.drawable.ic_standard_pen_24dp);
            }
        }

        // Each pen button switches to the create tool, sets the canvas pen type, updates the menu
        // icon and closes the menu.
        FloatingActionButton standardPen = (FloatingActionButton) findViewById(R.id.pen_mode_none);
        standardPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canvasController.setTool(DrawingBoard.Tool.CREATE);

                canvas.penType = LineStyle.SM;
                penMenu.getMenuIconView().setImageResource(R.drawable.ic_standard_pen_24dp);
                penMenu.close(true);
            }
        });

        FloatingActionButton fountainPen = (FloatingActionButton) findViewById(R.id.pen_mode_fountain);
        fountainPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canvasController.setTool(DrawingBoard.Tool.CREATE);
                canvas.penType = LineStyle.FP;
                penMenu.getMenuIconView().setImageResource(R.drawable.ic_fountain_pen_24dp);
                penMenu.close(true);
            }
        });

        FloatingActionButton calligraphyPen = (FloatingActionButton) findViewById(R.id.pen_mode_calligraphy);
        calligraphyPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canvasController.setTool(DrawingBoard.Tool.CREATE);
                canvas.penType = LineStyle.CP;
                penMenu.getMenuIconView().setImageResource(R.drawable.ic_calligraphy_pen_24dp);
                penMenu.close(true);
            }
        });
        FloatingActionButton brush = (FloatingActionButton) findViewById(R.id.pen_mode_brush);
        brush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canvasController.setTool(DrawingBoard.Tool.CREATE);
                canvas.penType = LineStyle.BS;
                penMenu.getMenuIconView().setImageResource(R.drawable.ic_paint_brush_24dp);
                penMenu.close(true);
            }
        });

        FloatingActionButton brushPen = (FloatingActionButton) findViewById(R.id.pen_mode_brushpen);
        brushPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canvasController.setTool(DrawingBoard.Tool.CREATE);
                canvas.penType = LineStyle.BP;
                penMenu.getMenuIconView().setImageResource(R.drawable.ic_brush_pen_24dp);
                penMenu.close(true);
            }
        });

    }

    /**
     * Adds an untracked view to the drawing_canvas layout, unlike addNamedMenuView, which uses
     * menu_canvas and records the view by name.
     */
    public void addMenuView(View view) {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.drawing_canvas);
        container.addView(view);
    }

    public void addNamedMenuView(String name, View view, RelativeLayout.LayoutParams params) {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.menu_canvas);
        container.addView(view, params);
        menuViews.put(name, view);
    }

    /**
     * Does nothing when the view has no parent, so a view already removed can be passed again.
     */
    public void removeMenuView(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * Each open builds a new StyleToolView, pinned to the right edge with a 64dp bottom margin
     * (128 px at density 2). Closing removes the map entry and the view together.
     */
    private void toggleStyleMenu() {
        View view = menuViews.get("style");
        if (view != null) {
            menuViews.remove("style");
            removeMenuView(view);
        } else {
            StyleToolView styleView = new StyleToolView(this, canvas, canvasController.getNetworkActions());

            RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            frameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            frameParams.bottomMargin = (int) DisplayUtil.dpToPx(this, 64);
            addNamedMenuView("style", styleView, frameParams);
        }
    }

    /**
     * The export dialog edits a settings object over the canvas, and exportDiagram receives it
     * when the user confirms.
     */
    private void showExportDialog() {

        ExportDialogFragment dialogFragment = new ExportDialogFragment();
        dialogFragment.setDocument(canvas);
        dialogFragment.setListener(new ExportDialogFragment.ExportListener() {
            @Override
            public void onExport(ExportSettings settings) {
                exportDiagram(settings);
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "exportFragment");
    }

    /**
     * The writing and smart modes set the mode on both the canvas and the controller and bring
     * back the toolbar and mode buttons. View mode hides them and closes the style panel. The
     * final block syncs the menu icon and the controller with the mode the loaded canvas already
     * has, including EDIT, which has no button here.
     */
    private void setupDrawingModeMenu() {
        final FloatingActionMenu drawingModeSelectedMenu = (FloatingActionMenu) findViewById(R.id.drawing_mode_selected);
        drawingModeSelectedMenu.setClosedOnTouchOutside(true);
        FloatingActionButton writingMenu = (FloatingActionButton) findViewById(R.id.drawing_mode_writing);
        FloatingActionButton smartPaperMenu = (FloatingActionButton) findViewById(R.id.drawing_mode_smart);
        FloatingActionButton viewMenu = (FloatingActionButton) findViewById(R.id.drawing_mode_view);

        writingMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                drawingModeSelectedMenu.getMenuIconView().setImageResource(R.drawable.ic_gesture_white_24dp);
                drawingModeSelectedMenu.close(true);

                canvas.setInputMode(DrawingBoard.InputMode.WRITING);
                canvasController.setMode(DrawingBoard.InputMode.WRITING);
                drawingSurface.requestRender();
                if (topToolbar.getVisibility() != View.VISIBLE) {
                    topToolbar.setVisibility(View.VISIBLE);
                }
                for (FloatingActionButton modeBtn : modeButtons) {
                    modeBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        smartPaperMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingModeSelectedMenu.getMenuIconView().setImageResource(R.drawable.ic_change_history_white_24dp);
                drawingModeSelectedMenu.close(true);
                canvas.setInputMode(DrawingBoard.InputMode.SMART);
                canvasController.setMode(DrawingBoard.InputMode.SMART);
                drawingSurface.requestRender();
                if (topToolbar.getVisibility() != View.VISIBLE) {
                    topToolbar.setVisibility(View.VISIBLE);
                }
                for (FloatingActionButton modeBtn : modeButtons) {
                    modeBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        viewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawingModeSelectedMenu.getMenuIconView().setImageResource(R.drawable.ic_visibility_white_24dp);
                drawingModeSelectedMenu.close(true);
                canvas.setInputMode(DrawingBoard.InputMode.VIEW);
                canvasController.setMode(DrawingBoard.InputMode.VIEW);
                drawingSurface.requestRender();

                topToolbar.setVisibility(View.GONE);

                View styleView = menuViews.get("style");
                if (styleView != null) {
                    menuViews.remove("style");
                    removeMenuView(styleView);
                }
                for (FloatingActionButton modeBtn : modeButtons) {
                    modeBtn.setVisibility(View.GONE);
                }
            }
        });
        if (DrawingBoard.InputMode.SMART.equals(canvas.getInputMode())) {
            drawingModeSelectedMenu.getMenuIconView().setImageResource(R.drawable.ic_change_history_white_24dp);
            canvasController.setMode(DrawingBoard.InputMode.SMART);
        } else if (DrawingBoard.InputMode.WRITING.equals(canvas.getInputMode())) {
            drawingModeSelectedMenu.getMenuIconView().setImageResource(R.drawable.ic_gesture_white_24dp);
            canvasController.setMode(DrawingBoard.InputMode.WRITING);
        } else if (DrawingBoard.InputMode.EDIT.equals(canvas.getInputMode())) {
            drawingModeSelectedMenu.getMenuIconView().setImageResource(R.drawable.ic_build_white_24dp);
            canvasController.setMode(DrawingBoard.InputMode.EDIT);
        } else if (DrawingBoard.InputMode.VIEW.equals(canvas.getInputMode())) {
            drawingModeSelectedMenu.getMenuIconView().setImageResource(R.drawable.ic_visibility_white_24dp);
            drawingModeSelectedMenu.close(true);
            for (FloatingActionButton modeBtn : modeButtons) {
                modeBtn.setVisibility(View.GONE);
            }
            topToolbar.setVisibility(View.GONE);
            canvasController.setMode(DrawingBoard.InputMode.VIEW);
        }
    }


    /**
     * Inflates into the toolbar set as the action bar in onCreate.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wb_drawing_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handled items return true. Unknown ids go to the superclass, which returns its own result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_undo) {
            Log.i("CanvasActivity", "undo");
            // Undo and redo go through the network action manager, so both the local history and
            // collaborators are involved.
            canvasController.getNetworkActions().undo();
            drawingSurface.requestRender();
        } else if (item.getItemId() == R.id.menu_redo) {
            Log.i("CanvasActivity", "redo");
            canvasController.getNetworkActions().redo();
            drawingSurface.requestRender();
        } else if (item.getItemId() == R.id.menu_connect_collab_session) {
            drawerLayout.openDrawer(Gravity.START);
        } else if (item.getItemId() == R.id.menu_export) {
            showExportDialog();
        } else if (item.getItemId() == R.id.menu_style) {
            toggleStyleMenu();
        } else if (item.getItemId() == R.id.menu_camera) {
            launchCamera();
        } else if (item.getItemId() == R.id.menu_gallery) {
            launchGallery();
        } else if (item.getItemId() == R.id.menu_save) {
            // Saves in the background behind a progress dialog, and only when the action counter
            // shows pending changes.
            new SaveDiagramTask(this).execute();
        } else if (item.getItemId() == R.id.menu_help) {
            TutorialStartDialogFragment fragment = new TutorialStartDialogFragment();
            fragment.show(getSupportFragmentManager(), "tutFragment");
        } else if (item.getItemId() == R.id.menu_help_full) {
            HelpDialogFragment fragment = new HelpDialogFragment();
            fragment.show(getSupportFragmentManager(), "tutFullFragment");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Only plain down, move and up reach the controller. Cancel and secondary-pointer actions
     * match no case and are dropped.
     */
    private boolean handleTouch(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                canvasController.onPointerDown(e);
                break;
            case MotionEvent.ACTION_MOVE:
                canvasController.onPointerMove(e);
                break;
            case MotionEvent.ACTION_UP:
                canvasController.onPointerUp(e);
                break;
        }
        return true;
    }


    /**
     * Builds the label editor once. The EditText and the OK button are detached from their
     * inflated parent, because a view with a parent cannot be added again. The editor is placed
     * top-left at 300 px wide with 16 px text, the button sits bottom-right in a full-screen
     * layer, and both end hidden.
     */
    public void setupTextEditor() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.edittext_overlay, null);
        textEditor = (EditText) customView.findViewById(R.id.mapEditText);
        ((ViewGroup) textEditor.getParent()).removeView(textEditor);
        textEditor.setBackgroundColor(Palette.GREEN_FAINT.toArgb());
        textEditor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(300, FrameLayout.LayoutParams.WRAP_CONTENT);

        textEditor.measure(0, 0);
        int top = 0;
        int left = 0;
        params.topMargin = top;
        params.leftMargin = left;
        params.gravity = Gravity.TOP;
        textEditor.requestFocus();
        textEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
        textEditor.setLayoutParams(params);
        addContentView(textEditor, params);

        textInputContainer = new RelativeLayout(this);
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        Button _mapSaveButton = (Button) customView.findViewById(R.id.mapSaveButton);
        ((ViewGroup) _mapSaveButton.getParent()).removeView(_mapSaveButton);
        _mapSaveButton.setText("Ok");
        RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        containerLayout.setMargins(0, 0, 0, 0);

        RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayout.setMargins(0, 0, 0, 0);
        _mapSaveButton.setLayoutParams(buttonLayout);

        _mapSaveButton.setPadding(0, 0, 0, 0);


        // The button is added to the window here, which is why showTextEditor can find it later by
        // id.
        textInputContainer.addView(_mapSaveButton);
        addContentView(textInputContainer, containerLayout);
        hideTextEditor();
    }

    /**
     * Receives the editor's text when OK is pressed. Text is reported whether or not it changed.
     */
    public interface TextInputCallback {
        public void onTextEntered(String text);
    }

    /**
     * Places the editor over a label. Width is maxPixel times the canvas scale when that exceeds
     * 100 px: maxPixel 80 at scale 1.5 gives 120, while 50 at 1.5 gives 75 and keeps the previous
     * width. With above set, the editor moves up by its measured height. Font size is scale times
     * label size truncated, so 14 at 1.5 gives 21 dip.
     */
    public void showTextEditor(final Labeled labeled, int left, int top, int maxPixel, boolean above, final TextInputCallback callback) {
        final Button _mapSaveButton = (Button) findViewById(R.id.mapSaveButton);
        findViewById(R.id.drawing_top_menu).setVisibility(View.GONE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textEditor.getLayoutParams();


        if (labeled != null) {
            // Auto-sizing stays off while editing, and the OK handler turns it back on.
            labeled.getLabel().setAutoSize(false);
            String str = labeled.getLabel().getText();
            if (str != null) {
                textEditor.setText(str);
            } else {
                textEditor.setText("");
            }
            // Puts the cursor after existing text so typing appends.
            if (textEditor.getText() != null && textEditor.getText().length() > 0)
                textEditor.setSelection(textEditor.getText().length());
            int editorWidth = (int) (maxPixel * canvas.getScale());
            if (editorWidth > 100) {
                params.width = editorWidth;
            }

            textEditor.measure(0, 0);

            if (above) {
                top = top - textEditor.getMeasuredHeight();
            }
            params.topMargin = top;
            params.leftMargin = left;

            int fontSize = (int) (canvas.scale * labeled.getLabel().getFont().size);

            textEditor.setTextColor(labeled.getLabel().getColor().toArgb());
            textEditor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

            // The listener is replaced on each call, so OK reports to this call's callback and
            // restores this call's label.
            _mapSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (textEditor.getText() != null) {
                        if (callback != null) {
                            callback.onTextEntered(textEditor.getText().toString());
                        }
                    }
                    labeled.getLabel().setAutoSize(true);
                    hideTextEditor();
                    hideTextEditor();
                    // Closes the keyboard that was forced open when the editor appeared.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
                    drawingSurface.requestRender();
                }
            });
            textInputContainer.setVisibility(View.VISIBLE);

            textEditor.setVisibility(View.VISIBLE);
            textEditor.requestLayout();
            textEditor.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Forces the keyboard open because focus alone may not show it.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    /**
     * Also makes the toolbar visible again, since showTextEditor hides it.
     */
    public void hideTextEditor() {
        textEditor.setVisibility(View.GONE);
        textInputContainer.setVisibility(View.GONE);
        View v = findViewById(R.id.drawing_top_menu);
        v.setVisibility(View.VISIBLE);
        v.invalidate();
        v.requestLayout();
    }

    /**
     * Renders a square thumbnail of the document into file, but only while a recent file is
     * recorded. Bounds fall back to a 256 by 256 box at the origin when computeBounds returns
     * null. Notebooks use a fixed 850-wide region centred at 425,425, and other documents are
     * centred on their bounds.
     */
    public void saveThumbnail(final File file) {
        if (appData.getRecentFile() != null) {
            Bounds bnds = canvas.computeBounds(40);
            if (bnds == null) {
                bnds = new Bounds(new Point(0, 0), 256, 256);
            }
            final ExportSettings exportSet = new ExportSettings();
            float w = bnds.getWidth();
            if (canvas.pageLimit == DrawingBoard.PageLimit.NOTEBOOK) {
                exportSet.file = file;
                exportSet.centerX = 425;
                exportSet.centerY = 425;
                exportSet.compressed = false;
                w = 850f;
            } else {
                exportSet.file = file;
                exportSet.centerX = (int) bnds.getMidpoint().x;
                exportSet.centerY = (int) bnds.getMidpoint().y;
                exportSet.compressed = false;
            }

            // Widths above 2024 are clamped. A 1000-wide drawing gives scale 0.256 and a region
            // about 1000 square, while a 4000-wide drawing gives 256 / 2024 and exports the
            // central 2024 square. Height always equals width.
            exportSet.scale = 256 / (w > 2024 ? 2024 : w);
            // width and height come back to the clamped width. For example, 256 / (256 / 850f)
            // is about 850, and float rounding can truncate it to 849. An infinite scale gives 0
            // for both.
            exportSet.width = (int) (256 / exportSet.scale);
            exportSet.height = (int) (256 / exportSet.scale);
            Log.i("create thumbnail", "create thumbnail before exit " + exportSet.file.getPath() + " w: " + bnds.getWidth() + " h: " + bnds.getHeight());
            // exportPage needs the GL context, so it runs as a task queued to the GL thread, and
            // get blocks the caller until it finishes. Calling this method on the GL thread itself
            // would wait forever. Failures are only printed.
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    renderer.exportPage(exportSet, exportSet.centerX, exportSet.centerY, exportSet.width, exportSet.height, exportSet.compressed, exportSet.scale, false, false);
                    Log.e("create thumbnail", "create thumb completed!");
                    return true;
                }
            });


            drawingSurface.queueEvent(task);
            try {
                task.get();

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the store to the next page and animates the turn. At the end of the notebook it shows
     * a dialog and changes nothing. The history is cleared and the counter bumped so the next save
     * writes the document, and the previous-page handle is disabled on page 0.
     */
    public void showNextPage() {
        final int pageIndex = canvas.getStore().currentIndex;

        if (canvas.getStore().nextPage() == null) {

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);

            builder.setMessage("You have reach the end of this notebook");
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }


        canvas.restore();

        canvasController.getNetworkActions().clear();
        canvasController.getNetworkActions().addActionCounter();


        if (canvas.getStore().currentIndex == 0) {
            canvasController.getHandleController().prevPageHandle.setEnabled(false);

        } else {
            canvasController.getHandleController().prevPageHandle.setEnabled(true);

        }

        // animate the page turn in ten steps on the GL thread
        for (int i = 0; i < 10; i++) {
            // Offsets run 0, 10 and so on up to 90. Step 0 sends action code 0, steps 10 to 80
            // send code 1, and only 90 passes the check above 85, so it selects the new page and
            // sends code 2. From store index 3, the new page is index 4 and page pageIndex + 2 = 5
            // is selected.
            final float pageOffset = i * 10;
            final Callable<Boolean> rendererTask = new Callable<Boolean>() {
                @Override
                public Boolean call() {

                    if (pageOffset == 0) {
                        renderer.handleAction(0, pageIndex, pageOffset);
                    } else if (pageOffset > 85) {
                        renderer.selectNotebookPage(pageIndex + 2);
                        renderer.handleAction(2, pageIndex, pageOffset);
                    } else {
                        renderer.handleAction(1, pageIndex, pageOffset);
                    }
                    drawingSurface.requestRender();
                    return true;
                }
            };
            FutureTask<Boolean> task = new FutureTask<>(rendererTask);
            drawingSurface.queueEvent(task);
            try {

                // Each frame waits for the GL task and then sleeps 100 ms, so the turn takes about
                // a second on the calling thread.
                task.get();
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Animates the turn backwards with offsets 90 down to 0. The store steps back only in the
     * final frame, inside the GL task, so unlike showNextPage the page change happens on the GL
     * thread. If there is no previous page, the final frame still runs but the page stays put.
     */
    public void showPreviousPage() {

        // The target index is read before the store moves. Page pageIndex + 1 is selected in the
        // last frame, matching the index + 1 rule used when loading.
        final int pageIndex = canvas.getStore().getPreviousIndex();

        // animate the page turn backwards in ten steps on the GL thread
        for (int i = 9; i >= 0; i--) {
            final float pageOffset = i * 10;
            final Callable<Boolean> rendererTask = new Callable<Boolean>() {
                @Override
                public Boolean call() {

                    if (pageOffset > 85) {
                        renderer.handleAction(0, pageIndex, pageOffset);
                    } else if (pageOffset < 5) {
                        if (canvas.getStore().previousPage() != null) {

                            canvas.restore();
                            renderer.selectNotebookPage(pageIndex + 1);

                            if (canvas.getStore().currentIndex == 0) {
                                canvasController.getHandleController().prevPageHandle.setEnabled(false);

                            } else {
                                canvasController.getHandleController().prevPageHandle.setEnabled(true);

                            }
                        }

                        renderer.handleAction(2, pageIndex, pageOffset);
                    } else {
                        renderer.handleAction(1, pageIndex, pageOffset);
                    }
                    drawingSurface.requestRender();
                    return true;
                }
            };
            FutureTask<Boolean> task = new FutureTask<>(rendererTask);
            drawingSurface.queueEvent(task);
            try {

                task.get();
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        // As with a forward turn, the history is cleared and the counter bumped after the page
        // change.
        canvasController.getNetworkActions().clear();
        canvasController.getNetworkActions().addActionCounter();
        drawingSurface.requestRender();
    }


    /**
     * Shows the progress dialog, then renders the export on the GL thread. shareExportedFile runs
     * on that same GL thread once exportPage returns.
     */
    private void exportDiagram(final ExportSettings exportSet) {

        progressDialog = ProgressDialog.show(WhiteboardCanvasActivity.this, "Exporting Diagram", "Please wait ... ", true);
        drawingSurface.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.exportPage(exportSet, exportSet.centerX, exportSet.centerY, exportSet.width, exportSet.height, exportSet.compressed, exportSet.scale, true, false);
                shareExportedFile(exportSet);

            }
        });
    }

    private void shareExportedFile(final ExportSettings exportSet) {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (exportSet.shareTarget == ExportSettings.ShareTarget.EMAIL || exportSet.shareTarget == ExportSettings.ShareTarget.NETWORK) {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            if (exportSet.file.getName().endsWith(".dew")) {
                emailIntent.setType("application/dew");
            } else {
                emailIntent.setType("image/*");
            }
            if (exportSet.subject != null) {
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{exportSet.subject});
            }
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, exportSet.title);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, exportSet.footerText);
            if (exportSet.file != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportSet.file));
                Log.e("file export", exportSet.file.length() + "");

            }
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
    }


    /**
     * Saves on the UI thread when a file is attached and the counter shows unsaved actions, then
     * clears the counter so a pause with no edits writes nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        //save file
        File file = canvas.file;
        if (file != null && canvasController.getNetworkActions().getActionCounter() > 0) {
            DocumentSerializer.saveDocument(file, canvas, renderer.getTextureStore().getFileLibrary());
            canvasController.getNetworkActions().clearActionCounter();
        }

    }

    public void refreshCanvas() {
        drawingSurface.requestRender();
    }

    /**
     * Writes pending edits to the current file, then detaches it so that later pauses or saves
     * cannot write session content into the local file. The canvas is named after the auth id,
     * forced to unlimited pages and cleared unless onCreate is true, which keeps the current
     * content. The old session is left before the new join task starts.
     */
    public void joinSession(final SessionJoinRequest joinRequest, final SessionItem sessionInfo, boolean onCreate) {

        if (canvas.file != null) {
            //save existing file
            if (canvasController.getNetworkActions().getActionCounter() > 0) {
                DocumentSerializer.saveDocument(canvas.file, canvas, renderer.getTextureStore().getFileLibrary());
                canvasController.getNetworkActions().clearActionCounter();
            }
            canvas.file = null;
        }

        NetworkAuthMessage authMsg = appData.getAuthMessage();
        if (authMsg != null) {
            canvas.setName(authMsg.authId.toString());
        }
        canvas.pageLimit = DrawingBoard.PageLimit.UNLIMITED;
        if (!onCreate) {
            canvas.reset();
        }

        sessionManager.leaveSession();
        joinTask = new SessionJoinTask(this, this, joinRequest, sessionInfo, onCreate);
        joinTask.execute();
        sessionManager.attachJoinTask(joinTask);

        //send event
        analyticsTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Network")
                .setAction("Connect to cloud session")
                .build());
    }

    /**
     * Creates an empty JPEG in the public Pictures folder, named "JPEG_" plus a yyyyMMdd_HHmmss
     * stamp plus random digits added by createTempFile. Its path is remembered in pendingImagePath
     * for the crop and decode steps.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        pendingImagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Request codes 1, 2 and the crop library's code route results in onActivityResult, so they
     * must stay distinct.
     */
    public static final int REQUEST_TAKE_PHOTO = 1;

    private void launchCamera() {
        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Toast.makeText(this, "Could not create image file", Toast.LENGTH_LONG).show();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The camera writes the full picture to photoFile. Nothing happens if no
                    // camera app exists; if the file cannot be created, a message is shown.
                    takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    public static final int REQUEST_GALLERY_DATA = 2;
    public static final int CROP_IMAGE_DATA = Crop.REQUEST_CROP;

    /**
     * Asks a picker app for any image; the picked image comes back in the REQUEST_GALLERY_DATA
     * branch of onActivityResult.
     */
    private void launchGallery() {
        Intent imageChooseIntent = new Intent(Intent.ACTION_PICK);
        imageChooseIntent.setType("image/*");

        if (imageChooseIntent.resolveActivity(getPackageManager()) != null) {

            if (imageChooseIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Toast.makeText(this, "Could not create image file", Toast.LENGTH_LONG).show();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    imageChooseIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(imageChooseIntent, REQUEST_GALLERY_DATA);
                }
            }
        }
    }

    /**
     * Imports an image in stages: camera or gallery, then crop, then decode and insert. Results
     * other than RESULT_OK are ignored at every stage.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {

            File imageFile = new File(pendingImagePath);
            Uri imageUri = Uri.fromFile(imageFile);
            // Source and destination are the same URI, so the cropped image overwrites the
            // captured photo at pendingImagePath.
            Crop.of(imageUri, imageUri).start(this);

        } else if (requestCode == REQUEST_GALLERY_DATA && resultCode == RESULT_OK) {
            // A gallery pick is cropped into import_image.png in the cache directory, and
            // pendingImagePath is moved there so the decode step reads the crop.
            File imageFile = new File(getCacheDir(), "import_image.png");
            pendingImagePath = imageFile.getAbsolutePath();
            Uri imageUri = Uri.fromFile(imageFile);
            Crop.of(data.getData(), imageUri).start(this);
        } else if (resultCode == RESULT_OK && requestCode == CROP_IMAGE_DATA) {
            // create texture and import
            Bitmap bitmap;
            final int requiredSize = 512;

            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pendingImagePath, o);

            // Pick the sample size that brings the smaller side ratio near the required size
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // The sample size is the smaller rounded side ratio. For 3000 by 2000 the ratios round
            // to 6 and 4, so the image is decoded at 750 by 500. For 1500 by 600 they round to 3
            // and 1, so it keeps full size. The decoder rounds non-power-of-two sizes down, so 3
            // acts as 2.
            if (width_tmp > requiredSize || height_tmp > requiredSize) {

                int dph = Math.round(((float) height_tmp / requiredSize));
                int dpw = Math.round(((float) width_tmp / requiredSize));
                scale = dph < dpw ? dph : dpw;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inJustDecodeBounds = false;
            o2.inSampleSize = scale;

            // Decode bitmap with inSampleSize set
            bitmap = BitmapFactory.decodeFile(pendingImagePath, o2);

            if (bitmap != null) {
                // A null name means the texture store did not keep the bitmap, and no shape is
                // created.
                String imgName = renderer.getTextureStore().saveBitmap(bitmap);
                if (imgName != null) {

                    float w = bitmap.getWidth();
                    float h = bitmap.getHeight();
                    Point center = canvas.getViewCenter();
                    final ShapeTemplate template = new ShapeTemplate(imgName);

                    // The shape uses the decoded pixel size and sits at the centre of the current
                    // view.
                    final ArrowShape shape = new ArrowShape(template, center, w, h);

                    // The texture text is stored on the page and sent to peers when a network
                    // client exists, both before the creation action is performed.
                    String textureTxt = renderer.getTextureStore().getFileLibrary().read(imgName);
                    Log.e("CanvasActivity", "capture image w: " + bitmap.getWidth() + " h: " + bitmap.getHeight() + " size: " + bitmap.getByteCount() + " length: " + textureTxt.length());

                    //upload immediately
                    canvas.savePage(imgName, textureTxt);
                    NetworkActionManager manager = canvasController.getNetworkActions();
                    CustomImageMessage imgData = new CustomImageMessage(imgName, textureTxt);
                    if (manager.getClient() != null) {
                        manager.getClient().send(NetworkMessage.MessageType.data, imgData);
                    }

                    EntityCreationActionCallback creationAction = new EntityCreationActionCallback();
                    creationAction.setDrawingData(canvas);
                    creationAction.setShapeList(Arrays.asList(new Shape[]{shape}));
                    // Pushing the action onto the stack before performing it makes the insert
                    // undoable. The new entity is then selected with handles.
                    manager.addActionToStack(creationAction);
                    manager.performAction(creationAction);

                    canvasController.getHandleController().showMultiSelectHandles(Arrays.asList(new GraphicalEntity[]{creationAction.getEntity()}));
                }
                // The texture store already holds the image, so the bitmap's pixel memory is freed
                // here.
                bitmap.recycle();
            }
        }

    }


    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onDestroy() {

        // Pairs with the receiver registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

        if (sessionManager != null && sessionManager.isInSession()) {
            sessionManager.leaveSession();
        }

        super.onDestroy();
    }

    /**
     * Expects a "data" bundle with "message" and a numeric "messageType"; a non-numeric type makes
     * parseInt throw. Type 0 shows a long snackbar and any other type shows an indefinite one. For
     * signed-in users, type 1 adds a JOIN action for the session in "jsonInfo" and type 2 adds an
     * ACCEPT action for the user in it; anything else is a plain message.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Gson gson = new Gson();
            Bundle bundle = intent.getBundleExtra("data");
            final String msgStr = bundle.getString("message");
            int msgType = Integer.parseInt(bundle.getString("messageType"));

            Log.e("CanvasActivity", "receive message " + msgStr);

            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.drawing_canvas), msgStr, msgType == 0 ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE);


            final NetworkAuthMessage authMessage = ((ApplicationData)getApplicationContext()).getAuthMessage();
            if (msgType == 1 && authMessage != null) {
                Log.e("TEST", bundle.getString("jsonInfo"));
                final SessionItem sessionItem = gson.fromJson(bundle.getString("jsonInfo"), SessionItem.class);

                if (sessionItem != null) {
                    final SessionJoinRequest joinRequest = new SessionJoinRequest();
                    joinRequest.auth = authMessage;
                    joinRequest.sessionId = sessionItem.sessionId;
                    joinRequest.sessionKey = sessionItem.sessionKey;
                    joinRequest.onCreate = false;
                    // JOIN runs the same non-creating join as a launch intent does, which first
                    // saves and detaches the current file.
                    snackbar.setAction("JOIN", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            joinSession(joinRequest, sessionItem, false);
                        }
                    });
                }


            } else if (msgType == 2 && authMessage != null) {
                String jsonInfo = bundle.getString("jsonInfo");
                final UserItem userItem = gson.fromJson(bundle.getString("jsonInfo"), UserItem.class);

                if (userItem != null) {

                    // ACCEPT posts the auth message and the inviter's email to the server's
                    // acceptInvite endpoint and shows the raw response text as a toast.
                    snackbar.setAction("ACCEPT", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final UserAcceptRequest acceptRequest = new UserAcceptRequest();
                            acceptRequest.auth = authMessage;
                            acceptRequest.email = userItem.email;
                            String url = ApplicationData.serverUrl + "/acceptInvite";
                            PostRequestTask task = new PostRequestTask(url, gson.toJson(acceptRequest));
                            task.setListener(new ResultCallback() {
                                @Override
                                public void onResult(int responseCode, String response) {
                                    Toast.makeText(WhiteboardCanvasActivity.this, response, Toast.LENGTH_LONG).show();
                                }
                            });
                            task.execute();
                        }
                    });
                }
            }

            snackbar.show();

        }
    };

    /**
     * Saves from the menu. The dialog opens on the UI thread, saveDocument runs on a background
     * thread only when the action counter is above zero, and the dialog closes afterwards. It uses
     * its own dialog field, not the activity's.
     */
    private class SaveDiagramTask extends AsyncTask<Void, Void, Void> {

        Context context;

        ProgressDialog progressDialog;

        public SaveDiagramTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "Saving Diagram ...", "Saving file!  Please wait ... ", true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            //save file
            File file = canvas.file;
            if (file != null) {
                if (canvasController.getNetworkActions().getActionCounter() > 0) {
                    DocumentSerializer.saveDocument(file, canvas, renderer.getTextureStore().getFileLibrary());
                    canvasController.getNetworkActions().clearActionCounter();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
        }

    }


    /**
     * Exit path used outside sessions. It saves pending edits, then writes the thumbnail whether
     * or not anything changed, which blocks this background thread on the GL task. Afterwards it
     * opens the project list. Without an attached file it only navigates.
     */
    private class ExitDiagramTask extends AsyncTask<Void, Void, Void> {

        Context context;

        ProgressDialog progressDialog;

        public ExitDiagramTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "Exiting Diagram ...", "Saving file!  Please wait ... ", true);

        }

        @Override
        protected Void doInBackground(Void... params) {

            //save file
            File file = canvas.file;

            if (file != null) {
                if (canvasController.getNetworkActions().getActionCounter() > 0) {
                    DocumentSerializer.saveDocument(file, canvas, renderer.getTextureStore().getFileLibrary());
                    canvasController.getNetworkActions().clearActionCounter();
                }

                //save thumbnail
                FileEntry fileEntry = new FileEntry(file);
                // The thumbnail path comes from FileEntry, the same entry the project list builds
                // for this document file.
                File thumbnail = new File(fileEntry.thumbnailPath);
                saveThumbnail(thumbnail);


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //launch project activity
            Intent intent = new Intent(WhiteboardCanvasActivity.this, WhiteboardProjectActivity.class);

            startActivity(intent);

            finish();
            // Called right after finish so the next screen appears without animation while this
            // one plays the scale-down exit animation.
            overridePendingTransition(0, R.anim.scale_down);

            progressDialog.dismiss();
        }
    }

}
