package com.pellevex.smartpaper.view;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.activity.tool.FillToolFragment;
import com.pellevex.smartpaper.activity.tool.Refreshable;
import com.pellevex.smartpaper.activity.tool.StrokeToolFragment;
import com.pellevex.smartpaper.activity.tool.TextToolFragment;
import com.torrolio.core.network.NetworkActionManager;

/**
 * The style panel: tabs for the stroke, text and fill tools, with the chosen tool's fragment
 * shown below them through the activity's fragment manager. The fragments are given the canvas,
 * the activity and the action manager before their views are created.
 */
public class StyleToolView extends LinearLayout {

    private WhiteboardCanvasActivity activity;
    private FrameLayout container;
    private TabLayout tabs;
    private Fragment[] fragments;
    private Fragment current;

    public StyleToolView(WhiteboardCanvasActivity activity, DrawingCanvas canvas, NetworkActionManager actionManager) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));

        StrokeToolFragment stroke = new StrokeToolFragment();
        stroke.model = canvas;
        stroke.canvasActivity = activity;
        stroke.actionManager = actionManager;

        TextToolFragment text = new TextToolFragment();
        text.model = canvas;
        text.canvasActivity = activity;
        text.actionManager = actionManager;

        FillToolFragment fill = new FillToolFragment();
        fill.document = canvas;
        fill.actionManager = actionManager;
        fill.activity = activity;

        fragments = new Fragment[]{stroke, text, fill};

        tabs = new TabLayout(activity);
        tabs.addTab(tabs.newTab().setText("Stroke"));
        tabs.addTab(tabs.newTab().setText("Text"));
        tabs.addTab(tabs.newTab().setText("Fill"));
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        container = new FrameLayout(activity);
        container.setId(generateViewId());
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces the shown tool with the one at the tab position. The container must be on screen,
     * since the fragment manager looks it up in the activity.
     */
    private void showFragment(int position) {
        FragmentManager fm = activity.getSupportFragmentManager();
        current = fragments[position];
        fm.beginTransaction().replace(container.getId(), current).commitAllowingStateLoss();
    }

    /**
     * Re-reads the canvas state into the visible tool.
     */
    public void refreshCurrentFragment() {
        if (current != null && current.getView() != null) {
            ((Refreshable) current).refresh();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showFragment(tabs.getSelectedTabPosition());
    }

    @Override
    protected void onDetachedFromWindow() {
        // The activity only detaches this view, so the fragment it hosts is removed here.
        FragmentManager fm = activity.getSupportFragmentManager();
        if (current != null && !fm.isDestroyed()) {
            fm.beginTransaction().remove(current).commitAllowingStateLoss();
        }
        current = null;
        super.onDetachedFromWindow();
    }
}
