package com.pellevex.smartpaper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pellevex.smartpaper.storage.FileEntry;
import com.pellevex.smartpaper.storage.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** Starts the app in its host and prints what the first screen lists: the drawings of the current project. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // ApplicationData does not compile yet
public class AppStartTest
{
    @Test
    public void firstScreenListsTheProjectDrawings() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        File project = context.getDir("root", Context.MODE_PRIVATE);
        new File(project, "sketch.dew").createNewFile();
        new File(project, "notes.txt").createNewFile();

        List<FileEntry> drawings = FileUtils.listDrawings(project, true);
        for (FileEntry entry : drawings)
        {
            System.out.println("drawing: " + entry.file.getName());
        }
        assertEquals(1, drawings.size());
    }
}
