/*
 * Runs the fill panel: a preview of the current fill, an opacity slider and a colour grid. Each of
 * them acts on the selected shapes and connectors or, when nothing is selected, on the document's
 * default fill and opacity. Changes to a selection are recorded in a StyleUnitActionCallback that
 * saves each item's old style first; that callback is then pushed to and performed by the
 * ActionHistory, and the activity redraws the canvas. Changes to the defaults go straight onto the
 * document with no history entry. refresh runs at the end of onCreateView and is also exposed
 * through Refreshable; it rereads the selection to set the preview and the slider.
 */
package com.pellevex.smartpaper.activity.tool;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.action.StyleUnitActionCallback;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.palette.PaletteData;
import com.pellevex.smartpaper.util.SliderMath;
import com.pellevex.smartpaper.view.ColorAdapter;
import com.pellevex.smartpaper.view.FillCanvasView;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;

import java.util.ArrayList;
import java.util.Map;

public class FillToolFragment extends Fragment implements Refreshable {

    /**
     * document, actionManager and activity must be assigned before the view is created, since
     * onCreateView and refresh read them straight away.
     */
    public DrawingCanvas document;
    public ActionHistory actionManager;
    public WhiteboardCanvasActivity activity;
    /**
     * Preview of the fill; its colour, border and width are brought back in step with the document
     * or selection after every change.
     */
    private FillCanvasView canvas;
    private TextView opacityText;
    private SeekBar opacitySlider;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.wb_widget_fill_tool, container, false);
        // The grid colours come from the palette stored under the "style" key in the application's
        // resource map.
        Map<String,PaletteData> resourceMap = ((ApplicationData)getActivity().getApplicationContext()).getResourceMap();
        ArrayList<Color> colorArray =new ArrayList<Color>();
        PaletteData palette = resourceMap.get("style");
        colorArray = palette.getColors();

        canvas = (FillCanvasView)rootView.findViewById(R.id.fill_canvas_id);
        // The preview starts from the document defaults; refresh at the end of this method then
        // swaps in the selection's fill if anything is selected.
        canvas.fillColor = document.fillColor;
        canvas.borderColor = document.strokeColor;
        canvas.strokeWidth = document.strokeWidth;

        opacityText = (TextView)rootView.findViewById(R.id.fill_opacity_text);
        opacityText.setText("" + document.opacity);

        opacitySlider = (SeekBar)rootView.findViewById(R.id.fill_opacity_slider_id);
        // The slider's range and position go through SliderMath over 0 to 100 in steps of 1. The
        // label maps progress back with fromProgress.
        opacitySlider.setMax(SliderMath.toProgress(100, 0, 100, 1));
        opacitySlider.setProgress(SliderMath.toProgress(document.opacity, 0, 100, 1));
        opacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // set only while the user drags the slider
            StyleUnitActionCallback callback = null;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                if (callback != null) {
                    int selectedNumber = 0;
                    Log.e("Update style", "update silder");
                    // Progress becomes alpha by dividing by 100, so progress 40 gives alpha 0.4 on
                    // top of the preview's current fill.
                    Color adjustedColor = canvas.fillColor.copy();
                    adjustedColor.alpha = ((float)progress / (float)100);
                    // Each selected shape gets the new fill while the drag is still going; its old
                    // style was already saved in onStartTrackingTouch.
                    if (document.getSelectedEntities().size() > 0) {
                        selectedNumber = 1;
                        for (GraphicalEntity e : document.getSelectedEntities()) {
                            e.setFillColor(adjustedColor);
                        }
                    }
                    // A selected connector counts as a selection, which keeps the document
                    // defaults unchanged, but this handler does not set a connector's fill.
                    if (document.getSelectedConnectors().size()>0) {
                        selectedNumber = 1;
                    }
                    // With nothing selected, the drag edits the document's default opacity and
                    // fill instead, and no history entry is made.
                    if (selectedNumber ==0) {

                        Log.e("Update style", "update silder with selection");
                        document.opacity = SliderMath.fromProgress(progress, 0, 100,1);
                        adjustedColor.alpha = ((float)progress / (float)100);
                        document.fillColor = adjustedColor;
                    }else{
                        // Shapes changed above need the canvas redrawn to show the new alpha.
                        activity.refreshCanvas();
                    }
                    canvas.fillColor = adjustedColor;
                    canvas.invalidate();
                    opacityText.setText("" + (SliderMath.fromProgress(progress, 0, 100, 1)));

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A new callback for each drag snapshots the style of every selected shape and
                // connector before any change, so the whole drag is recorded as a single action.
                callback = new StyleUnitActionCallback();
                callback.preAction();
                if (document.getSelectedEntities().size() > 0) {
                    for (GraphicalEntity e : document.getSelectedEntities()) {
                        callback.saveCurrentStyle(e);
                    }
                }
                if (document.getSelectedConnectors().size()>0) {
                    for (GraphicalRelationship r : document.getSelectedConnectors()) {
                        callback.saveCurrentStyle(r);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The action is stacked, performed and then closed when something was selected.
                // Clearing the callback makes later programmatic progress changes no-ops.
                if (callback.getPreUnitStates().size() > 0) {
                    actionManager.addActionToStack(callback);

                    actionManager.performAction(callback);
                    callback.postAction();
                }

                callback = null;
            }
        });

        ColorAdapter adapter = new ColorAdapter(colorArray);
        adapter.setOnColorSelectedListener(new ColorAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(Color color) {
                // Picking a colour applies it to every selected shape and connector at once,
                // saving each old style in the callback just before changing it.
                StyleUnitActionCallback callback = new StyleUnitActionCallback();
                boolean selected = false;
                callback.preAction();
                if (document.getSelectedEntities().size() > 0) {
                    for (GraphicalEntity e : document.getSelectedEntities()) {
                        callback.saveCurrentStyle(e);
                        e.setFillColor(color);

                    }
                    selected = true;
                }
                if (document.getSelectedConnectors().size()>0) {
                    for (GraphicalRelationship r : document.getSelectedConnectors()) {
                        callback.saveCurrentStyle(r);
                        r.setFillColor(color);
                    }
                    selected = true;

                }
                // Without a selection the colour becomes the new default; opacity is the alpha as
                // a whole percent, so alpha 0.5 gives 50.
                if (!selected) {
                    document.opacity = (int) (color.alpha * 100);
                    document.fillColor = color;
                }else{
                    // A change to the selection goes into the history and is performed, then the
                    // canvas is redrawn.
                    actionManager.addActionToStack(callback);
                    actionManager.performAction(callback);
                    callback.postAction();
                    activity.refreshCanvas();
                }
                canvas.fillColor = color;
                canvas.borderColor = document.strokeColor;
                canvas.strokeWidth = document.strokeWidth;
                canvas.invalidate();
                // The slider and label follow the picked colour's alpha, truncated to a whole
                // percent.
                opacitySlider.setProgress(SliderMath.toProgress((int)(color.alpha * 100 ), 0, 100, 1));
                opacityText.setText("" + (int)(color.alpha * 100 ));
            }
        });

        RecyclerView result = (RecyclerView)rootView.findViewById(R.id.colorPaletteId);
        result.setAdapter(adapter);
        // With HORIZONTAL orientation the span count of 5 counts rows, so the colours fill five
        // rows and scroll sideways.
        GridLayoutManager lm = new GridLayoutManager(getActivity(), 5, GridLayoutManager.HORIZONTAL, false);
        result.setLayoutManager(lm);

        // Called last, once canvas, slider and label exist, because refresh writes to all three.
        refresh();
        return rootView;
    }

    /**
     * Picks the colour to show: the last selected connector's fill if any connectors are selected,
     * otherwise the last selected shape's fill, otherwise the document default. Because the loops
     * keep overwriting, selecting shapes A then B shows B's fill.
     */
    @Override
    public void refresh() {
        Color targetFillColor = document.fillColor;
        Log.e("Update style", "update fill still");
        boolean selected = false;
        if (document.getSelectedEntities().size() > 0) {
            selected = true;
            for (GraphicalEntity e : document.getSelectedEntities()) {
                targetFillColor = e.getFillColor();
            }
        }
        if (document.getSelectedConnectors().size()>0) {
            selected = true;
            for (GraphicalRelationship r : document.getSelectedConnectors()) {
                targetFillColor = r.getFillColor();
            }
        }
        if (!selected) {
            targetFillColor =  document.fillColor;
        }
        // A selected item with no fill of its own falls back to the document default, so the alpha
        // reads below use that colour.
        if (targetFillColor ==null) {
            targetFillColor = document.fillColor;
        }
        canvas.fillColor = targetFillColor;
        canvas.borderColor = document.strokeColor;
        canvas.strokeWidth = document.strokeWidth;
        canvas.invalidate();
        // Same truncation as a colour pick: alpha 0.5 shows 50.
        opacitySlider.setProgress(SliderMath.toProgress((int)(targetFillColor.alpha * 100 ), 0, 100, 1));
        opacityText.setText("" + (int)(targetFillColor.alpha * 100 ));
    }
}
