/*
 * Starts a CollabServer and points ApplicationData's static server and socket URLs at it. Then
 * creates one empty drawing file in the "General" project under the app's private "root" directory
 * and builds WhiteboardProjectActivity through Robolectric. Finally lays out its file grid at 480
 * x 800, prints what the screen lists and expects exactly one item.
 */
package com.pellevex.smartpaper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.WhiteboardProjectActivity;
import com.pellevex.smartpaper.server.CollabServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start: the replacement server on this machine, then ApplicationData and the launcher as Android
 * creates them; prints what the first screen shows (the drawings of the current project).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launcherShowsTheProjectDrawings() throws Exception
    {
        CollabServer server = new CollabServer();
        server.start(0);
        try
        {
            // These are set before the activity is built, so they are already in place during its
            // setup.
            ApplicationData.serverUrl = server.getServerUrl();
            ApplicationData.socketUrl = server.getSocketUrl();
            Context app = RuntimeEnvironment.getApplication();
            File project = new File(app.getDir("root", Context.MODE_PRIVATE), "General");
            project.mkdirs();
            // An empty file is all this needs; the assertion below expects this single file to be
            // the only item listed.
            new File(project, "sketch.dew").createNewFile();

            WhiteboardProjectActivity activity = Robolectric.buildActivity(WhiteboardProjectActivity.class).setup().get();
            RecyclerView grid = (RecyclerView) activity.findViewById(R.id.project_file_list);
            // Measuring and laying out at a fixed 480 x 800 makes the RecyclerView bind its items
            // before its children are counted.
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);

            System.out.println("server: " + ApplicationData.serverUrl + " " + ApplicationData.socketUrl);
            System.out.println("screen: " + activity.getClass().getSimpleName() + ", project " + project.getName());
            for (int i = 0; i < grid.getChildCount(); i++)
            {
                System.out.println("drawing: " + ((TextView) grid.getChildAt(i).findViewById(R.id.file_name)).getText());
            }
            assertEquals(1, grid.getChildCount());
        }
        finally
        {
            // The server is stopped even when an assertion above fails.
            server.stop();
        }
    }
}
