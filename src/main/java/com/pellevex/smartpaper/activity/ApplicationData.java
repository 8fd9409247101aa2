/*
 * Holds app-wide state for the process: palettes loaded at startup, a recent-colour cache, recent
 * file and project paths, and the signed-in auth and profile objects, with most of it persisted in
 * the "MY_PREFS" preferences. onCreate loads palettes, records the version code, and restores
 * recent paths only while those files still exist. It then starts the registration service and
 * registers the instance for activity lifecycle callbacks, which flip the static inForeground
 * flag. The auth and profile getters read stored JSON lazily on first use and cache it in public
 * fields, and their savers keep field and preference in step. A crash handler set in the
 * constructor clears the stored recent paths before passing the exception to the previous default
 * handler.
 */
package com.pellevex.smartpaper.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.palette.PaletteData;
import com.pellevex.smartpaper.palette.PaletteLoader;
import com.pellevex.smartpaper.network.UserItem;
import com.pellevex.smartpaper.service.RegistrationIntentService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.network.NetworkAuthMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ApplicationData extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Null until onCreate copies the loader's palette map into it.
     */
    private Map<String, PaletteData> resourceMap;
    private Tracker tracker;
    private File recentFile;
    private File recentProject;
    /**
     * Starts as UNLIMITED and is only changed through setPaperType.
     */
    private DrawingBoard.PageLimit paperType = DrawingBoard.PageLimit.UNLIMITED;

    public static String serverUrl = "https://live.sample-host.example";
    public static String socketUrl = "wss://live.sample-host.example";
    public static boolean debugMode = false;

    // Keeps at most 15 entries, dropping the oldest one first
    private LinkedHashMap<String, Color> recentCache = new LinkedHashMap<String, Color>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest)
        {
            // Runs after every put. The map keeps insertion order, so with 15 entries a 16th put
            // gives size 16, returns true and evicts the first-inserted colour.
            return size() > 15;
        }
    };

    /**
     * Builds the tracker on first call only; synchronized so concurrent first calls cannot create
     * two trackers.
     */
    public synchronized Tracker getTracker() {
        if(tracker==null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker =  analytics.newTracker(R.xml.global_tracker);
            tracker.enableExceptionReporting(true);
        }
        return tracker;
    }

    /**
     * Returns a reversed copy, so the newest colour comes first and callers cannot change the
     * cache through the list.
     */
    public List<Color> getRecentItems() {
        List<Color> values = new ArrayList<Color>(recentCache.values());
        Collections.reverse(values);
        return values;
    }

    public synchronized void cacheItem(Color color) {
        final String hex = color.toHex();
        // Putting an existing key keeps its old slot in insertion order, so the entry is removed
        // first to move it to the newest end. Example: cache A,B,C; caching A gives B,C,A, and
        // getRecentItems returns A,C,B.
        if(recentCache.containsKey(hex)) {
            recentCache.remove(hex);
        }
        recentCache.put(hex, color);
    }

    // Forgets the recent file on a crash, then hands over to the previous handler
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            saveRecentFile(null);
            defaultCrashHandler.uncaughtException(t, e);
        }
    };
    private Thread.UncaughtExceptionHandler defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Installs the crash handler for every thread in the process as soon as the application object
     * is built.
     */
    public ApplicationData() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    @Override
    public void onCreate() {
        // Palettes load synchronously here, before any activity can call getResourceMap.
        PaletteLoader loader = new PaletteLoader(this);
        loader.loadPalettes();
        resourceMap = loader.palettes;

        try {
            // If the lookup fails, versionCode stays "0".
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = String.valueOf(pinfo.versionCode);
            Log.i("Package", "" + pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences pref =  getSharedPreferences("MY_PREFS", MODE_PRIVATE);
        // A stored path is kept only if the file still exists; otherwise its key is deleted so the
        // stale path is not checked again on the next launch.
        if(pref.contains("recent.file")) {
            String absFile = pref.getString("recent.file", null);
            if (absFile != null) {
                File fm = new File(absFile);
                if (fm.exists()) {
                    recentFile = fm;
                } else {
                    pref.edit().remove("recent.file").commit();
                }
            }
        }
        if(pref.contains("recent.project")) {
            String absFile = pref.getString("recent.project", null);
            if (absFile != null) {
                File fm = new File(absFile);
                if (fm.exists()) {
                    recentProject = fm;
                } else {
                    pref.edit().remove("recent.project").commit();
                }
            }
        }

        // Starts the registration service on every process launch.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
        ApplicationData.this.registerActivityLifecycleCallbacks(this);
    }

    public File getRecentFile() {
        return recentFile;
    }

    public File getRecentProject() {
        return recentProject;
    }

    /**
     * Changes only the in-memory field and returns this for chaining; saveRecentFile does the
     * persisting.
     */
    public ApplicationData setRecentFile(File recentFile) {
        this.recentFile = recentFile;
        return this;
    }

    public void setPaperType(DrawingBoard.PageLimit paperType) {
        this.paperType = paperType;
    }

    public void setRecentProject(File recentProject) {
        this.recentProject = recentProject;
    }

    /**
     * Null removes both recent keys but leaves the list. Otherwise the file, its parent directory
     * as the project, and an entry in the path list are all written in one commit.
     */
    public void saveRecentFile(File recentFile) {
        SharedPreferences pref =  getSharedPreferences("MY_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (recentFile == null) {
            editor.remove("recent.file");
            editor.remove("recent.project");
        } else {
            editor.putString("recent.file", recentFile.getAbsolutePath());
            editor.putString("recent.project", recentFile.getParentFile().getAbsolutePath());

            Set<String> recentFiles = pref.getStringSet("recent.file.list", null);
            if(recentFiles!=null) {
                // The set from getStringSet must not be modified, so it is copied before adding;
                // adding a path already present leaves the set unchanged.
                recentFiles = new CopyOnWriteArraySet<String>(recentFiles);
                recentFiles.add(recentFile.getAbsolutePath());
            } else {
                recentFiles = new CopyOnWriteArraySet<String>();
                recentFiles.add(recentFile.getAbsolutePath());
            }
            editor.putStringSet("recent.file.list", recentFiles);
        }
        // commit writes synchronously, so the crash handler's call finishes before the previous
        // handler runs.
        editor.commit();
    }

    /**
     * The current recent keys are cleared only when they point at this exact path, but the path is
     * always dropped from the list. A null argument commits an empty edit.
     */
    public void clearRecentFile(File recentFile) {
        SharedPreferences pref =  getSharedPreferences("MY_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (recentFile != null) {
            String currentRecentFile = pref.getString("recent.file", null);
            if(recentFile.getAbsolutePath().equals(currentRecentFile)) {
                editor.remove("recent.file");
                editor.remove("recent.project");
            }

            Set<String> recentFiles = pref.getStringSet("recent.file.list", null);
            if(recentFiles!=null) {
                recentFiles = new CopyOnWriteArraySet<String>(recentFiles);
                recentFiles.remove(recentFile.getAbsolutePath());
            }
            // If no list was stored, recentFiles is null here, and SharedPreferences treats putting
            // null as removing the key.
            editor.putStringSet("recent.file.list", recentFiles);
        }
        editor.commit();
    }

    /**
     * In-memory copy of the stored auth, filled by saveAuthMessage or lazily by getAuthMessage.
     */
    public NetworkAuthMessage authMessage;
    public void saveAuthMessage(NetworkAuthMessage auth) {
        String json = null;
        // An auth without authId counts as signing out: json stays null, so the field and the
        // "my.auth" key are both cleared.
        if(auth!=null && auth.authId!=null) {
            Gson converter = new Gson();
            json = converter.toJson(auth, NetworkAuthMessage.class);
            authMessage = auth;
        }

        SharedPreferences pref =  getSharedPreferences("MY_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (json == null) {
            authMessage = null;
            editor.remove("my.auth");
        } else {
            editor.putString("my.auth", json);
        }
        editor.commit();
    }

    /**
     * Returns the cached object, otherwise parses "my.auth" once and caches it; returns null when
     * nothing is stored.
     */
    public NetworkAuthMessage getAuthMessage() {
        if (authMessage != null) {
            return authMessage;
        } else {
            SharedPreferences pref = getSharedPreferences("MY_PREFS", MODE_PRIVATE);
            String data = pref.getString("my.auth", null);
            if (data != null) {
                Gson converter = new Gson();
                authMessage = converter.fromJson(data, NetworkAuthMessage.class);
                return authMessage;
            }
        }
        return null;
    }

    public UserItem userProfile;
    /**
     * Null signs the profile out: the field is cleared and "my.profile" is removed.
     */
    public void saveUserProfile(UserItem user) {
        String json = null;
        if(user!=null) {
            Gson converter = new Gson();
            json = converter.toJson(user, UserItem.class);

            userProfile = user;
        }
        SharedPreferences pref =  getSharedPreferences("MY_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (json == null) {
            userProfile = null;
            editor.remove("my.profile");
        } else {
            editor.putString("my.profile", json);
        }
        editor.commit();
    }

    /**
     * Same lazy pattern as getAuthMessage, using the "my.profile" key.
     */
    public UserItem getUserProfile() {
        if (userProfile != null) {
            return userProfile;
        } else {
            SharedPreferences pref = getSharedPreferences("MY_PREFS", MODE_PRIVATE);
            String data = pref.getString("my.profile", null);
            if (data != null) {
                Gson converter = new Gson();
                userProfile = converter.fromJson(data, UserItem.class);
                return userProfile;
            }
        }
        return null;
    }

    /**
     * Writes into the same preferences file as the recent and auth keys, so callers must pick keys
     * that do not collide with them.
     */
    public void putPreference(String key, String value) {
        SharedPreferences pref =  getSharedPreferences("MY_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the key is absent.
     */
    public String getPreference(String key) {
        SharedPreferences pref =  getSharedPreferences("MY_PREFS", MODE_PRIVATE);
        return pref.getString(key, null);
    }

    /**
     * Set from the package version code in onCreate.
     */
    public static String versionCode = "0";

    public Map<String, PaletteData> getResourceMap() {
        return resourceMap;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.e("Application", "Activity Resume");
        // Android pauses the old activity before resuming the next one, so switching activities
        // ends with the flag true; it stays false only while no activity is resumed.
        inForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.e("Application", "Activity Paused");
        inForeground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Defaults to true.
     */
    public static boolean openRecentOnLaunch = true;

    /**
     * Static so it can be read without a reference to the application instance.
     */
    public static boolean inForeground = false;
}
