/*
 * Lists the project folders under the app-private "root" directory and lets the user pick one as
 * the recent project. onCreateView takes the current folder from ApplicationData's recent project,
 * or else creates a "General" folder. It then builds one FileItem for each subdirectory and marks
 * the current one as selected. A tap stores the chosen folder as the recent project and, if
 * setActivity supplied an activity, asks it to show that folder.
 */
package com.pellevex.smartpaper.activity.tool;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.WhiteboardProjectActivity;
import com.pellevex.smartpaper.activity.adapter.FileAdapter;
import com.pellevex.smartpaper.network.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectDrawerFragment extends Fragment {

    WhiteboardProjectActivity activity;

    public void setActivity(WhiteboardProjectActivity activity) {
        this.activity = activity;
    }
    File rootDir;
    File currentDir;

    ApplicationData appData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.wb_project_drawer, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.project_toolbar);
        toolbar.setTitle("Project");
        RecyclerView projectList = (RecyclerView) rootView.findViewById(R.id.projectList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        projectList.setLayoutManager(linearLayoutManager);

        appData = (ApplicationData) getActivity().getApplicationContext();

        // getDir creates the directory when missing, so the log below fires only if it still does
        // not exist.
        rootDir = getActivity().getDir("root", Context.MODE_PRIVATE);
        if (!rootDir.exists()) Log.e("Project", "not root " + rootDir.getAbsolutePath());

        currentDir = appData.getRecentProject();
        if (currentDir == null) {
            // With no recent project, the default "General" folder is created on demand, so it
            // also appears in the listing below.
            currentDir = new File(rootDir, "General");
            if (!currentDir.exists()) {
                currentDir.mkdir();
            }
        }

        List<FileItem> fileItems = new ArrayList<FileItem>();
        FileItem currentItem = null;
        // Only directories become items, and they appear in the order listFiles returns them.
        for (File file:rootDir.listFiles()) {
            FileItem item;
            if(file.isDirectory()) {
                item = new FileItem();
                item.name = file.getName();
                item.path = file.getAbsolutePath();
                item.isFile = false;
                fileItems.add(item);
                // File.equals compares paths, so the recent project is highlighted only when its
                // stored path has the same form as the listed one; without a match no item is
                // selected.
                if (file.equals(currentDir)) currentItem = item;
            }
        }
        final FileAdapter adapter = new FileAdapter(fileItems);
        adapter.selectedFile = currentItem;
        adapter.setListener(
                new FileAdapter.FileSelectListener() {
                    @Override
                    public void onFileSelected(FileItem item) {
                        File selectedFile = new File(item.path);
                        appData.setRecentProject(selectedFile);
                        Log.e("ProjectList", "select project: " + item.name);
                        // With no activity set, the choice is only remembered for the next time
                        // the drawer is built.
                        if (activity != null) activity.showFolder(selectedFile);
                    }
                }
        );
        projectList.setAdapter(adapter);

        return rootView;
    }
}
