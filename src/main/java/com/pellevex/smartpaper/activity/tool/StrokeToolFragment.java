/*
 * Builds the stroke-style panel: a preview of the current stroke, a width text field and slider
 * limited to 1–20, an opacity slider over 0–100, and two color grids, one from the "style" palette
 * and one from recently used colors. Each control writes to the stroke of every selected entity,
 * connector and label when something is selected, and otherwise to the model's default stroke
 * width, color or opacity. Edits to selected items are snapshotted into a StyleUnitActionCallback
 * and handed to actionManager so they can be undone. The public model, canvasActivity and
 * actionManager fields are read inside onCreateView, so they must be assigned before the view is
 * created, and refresh() re-reads the selection into every control.
 */
package com.pellevex.smartpaper.activity.tool;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.action.StyleUnitActionCallback;
import com.pellevex.smartpaper.action.StyleUnitState;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.palette.PaletteData;
import com.pellevex.smartpaper.util.SliderMath;
import com.pellevex.smartpaper.view.ColorAdapter;
import com.pellevex.smartpaper.view.StrokeCanvasView;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.layout.flow.Stroke;

import java.util.ArrayList;
import java.util.Map;

public class StrokeToolFragment extends Fragment implements Refreshable {
	
	/**
	 * Source of the current selection and of the default stroke values used when nothing is
	 * selected; it must be set before onCreateView runs, because the preview is filled from it
	 * there.
	 */
	public DrawingCanvas model;
	
	/**
	 * Its refreshCanvas() is called after each change to selected items so the board redraws.
	 */
	public WhiteboardCanvasActivity canvasActivity;
	/**
	 * Receives every undoable style change; nothing here writes to it when no item is selected.
	 */
	public ActionHistory actionManager;
	
	/**
	 * Preview that mirrors the width and color the controls last applied; invalidate() redraws it
	 * after each change.
	 */
	private StrokeCanvasView strokeCanvas;
	private EditText strokeSizeText;
	private SeekBar strokeSizeSlider;
	private SeekBar strokeOpacitySlider;
	private TextView strokeOpacityText;

	/**
	 * Grid of recently used colors; rebuildColorPalette() replaces its adapter wholesale whenever
	 * that list may have changed.
	 */
	private RecyclerView recentPalette;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup w = ( ViewGroup ) inflater.inflate( R.layout.wb_widget_stroke_tool, container, false ); 
		
		strokeCanvas = ( StrokeCanvasView ) w.findViewById( R.id.stroke_canvas_id );
		// Seeds the preview with the defaults; the refresh() call at the end of this method
		// replaces them with the selection's values if anything is selected.
		strokeCanvas.strokeColor = model.strokeColor;
		strokeCanvas.strokeWidth = model.strokeWidth;
		
		// Held in a final local so the anonymous listeners below can use it for the recent-color
		// cache.
		final ApplicationData appData = (ApplicationData) getActivity().getApplicationContext();
		
		recentPalette = (RecyclerView) w.findViewById(R.id.recentPaletteId);
		// This first adapter has no selection listener; the refresh() call below swaps in one that
		// has, through rebuildColorPalette().
		ColorAdapter recentAdapter = new ColorAdapter(appData.getRecentItems());
		recentPalette.setAdapter(recentAdapter);
		// A span of 1 with horizontal orientation lays the recent colors out as a single row that
		// scrolls sideways.
		recentPalette.setLayoutManager(new GridLayoutManager(getActivity(), 1, RecyclerView.HORIZONTAL, false));
		
		RecyclerView colorPaletteView = (RecyclerView) w.findViewById(R.id.colorPaletteId);
		Map<String, PaletteData> resources = appData.getResourceMap();
		ArrayList<Color> palette = new ArrayList<Color>();
		// Map.get returns null for a missing "style" key, so that entry must exist or getColors()
		// throws.
		palette = resources.get("style").getColors();
		ColorAdapter colorAdapter = new ColorAdapter(palette);
			
		// Picking a palette color recolors every selected item, or sets the default color when
		// there is no selection.
		colorAdapter.setOnColorSelectedListener(new ColorAdapter.OnColorSelectedListener() {

			@Override
			public void onColorSelected(Color color) {
				
				boolean has = false;
				// Each saveCurrentStyle call records an element's style before it is changed, so
				// the callback can restore it on undo.
				StyleUnitActionCallback callback = new StyleUnitActionCallback();
				
				if (model.getSelectedEntities().size() > 0) {
					has = true;
					for (GraphicalEntity element : model.getSelectedEntities()) {		
						callback.saveCurrentStyle(element);
						element.setStrokeColor(color);
					}
				}
				
				if (model.getSelectedConnectors().size() > 0) {
					has = true;
					for (GraphicalRelationship element : model.getSelectedConnectors()) {
						callback.saveCurrentStyle(element);
						element.setStrokeColor(color);
					}
				}
				
				if (model.getSelectedLabels().size() > 0) {
					has = true;
					for (Stroke element : model.getSelectedLabels()) {
						callback.saveCurrentStyle(element);
						element.setStrokeColor(color);
					}
				}
				
				// With no selection the color only becomes the default and is not added to the
				// recent colors; with a selection the change is applied through actionManager,
				// pushed onto its undo stack and cached as a recent color.
				if (!has) {
					model.strokeColor = color;
					rebuildColorPalette();
				}else {
					actionManager.performAction(callback);
					callback.postAction();
					actionManager.addActionToStack(callback);
					
					canvasActivity.refreshCanvas();
					
					appData.cacheItem(color);
					rebuildColorPalette();
				}
				
				strokeCanvas.strokeColor = color;
				strokeCanvas.invalidate();
				
				// The opacity controls follow the picked color's alpha, e.g. alpha 0.5 shows 50;
				// the opacity listener does nothing with this setProgress because its callback is
				// null outside a drag.
				strokeOpacitySlider.setProgress(
						SliderMath.toProgress((int) (color.alpha * 100),  0, 100, 1));
				strokeOpacityText.setText(((int) (color.alpha * 100)) + "");
			}
		});
		
		colorPaletteView.setAdapter(colorAdapter);
		// Span 5 with horizontal orientation gives five rows of swatches that scroll sideways.
		colorPaletteView.setLayoutManager(new GridLayoutManager(getActivity(), 5, RecyclerView.HORIZONTAL, false));
		
		strokeSizeText = ( EditText ) w.findViewById(R.id.stroke_size_text);
		strokeSizeText.setText("" + model.strokeWidth);
		strokeSizeText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
	
			@Override
	        public boolean onEditorAction( TextView txtView, int actionId, KeyEvent event ) {
	            // && binds tighter than ||, so this fires on an Enter key event, or on the
	            // keyboard's Done action even when event is null.
	            if ( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE ) {
	                String text = txtView.getText().toString();
	                try {
	                	// Non-numeric input such as "abc" throws here; the catch below only prints
	                	// it, so nothing changes and the keyboard stays open.
	                	int newSize = Integer.parseInt(text);
	                	
	                	// ensure size >= 1
	                	if (newSize < 1) {
	                		// Out-of-range input is clamped and written back to the field: 0
	                		// becomes 1 and 35 becomes 20.
	                		newSize = 1;
	                		txtView.setText("" + 1);
	                	}
	                	
	                	// ensure size <= 20
	                	if (newSize > 20) {
	                		newSize = 20;
	                		txtView.setText("" + 20);
	                	}
	                	
	                	boolean has = false;
	                	// changed stays false when every selected item already has this width, so
	                	// retyping the current value adds no undo entry.
	                	boolean changed = false;
	                	
	                	StyleUnitActionCallback callback = new StyleUnitActionCallback();
	                	if (model.getSelectedEntities().size() > 0) {
	        				has = true;
	        				for (GraphicalEntity element : model.getSelectedEntities()) {
	        					// The style is saved for every selected item, even those whose
	        					// width already matches, so the undo entry restores all of them
	        					// together.
	        					callback.saveCurrentStyle(element);
	        					if (element.getStrokeWidth() != newSize) {
	        						element.setStrokeWidth( newSize );
	        						changed = true;
	        					}
	        				}
	        			}
	                	
	                	if (model.getSelectedConnectors().size() > 0) {
	        				has = true;
	        				for (GraphicalRelationship element : model.getSelectedConnectors()) {
	        					callback.saveCurrentStyle(element);
	        					if (element.getStrokeWidth() != newSize) {
	        						element.setStrokeWidth( newSize );
	        						changed = true;
	        					}
	        				}
	        			}
	                	
	                	if (model.getSelectedLabels().size() > 0) {
	        				has = true;
	        				for (Stroke element : model.getSelectedLabels()) {
	        					callback.saveCurrentStyle(element);
	        					if (element.getStrokeWidth() != newSize) {
	        						element.setStrokeWidth(newSize);
	        						changed = true;
	        					}
	        				}
	        			}
	                	
	                	// The default width changes only when nothing is selected; a selection
	                	// whose widths already match changes neither the items nor the default.
	                	if (!has) {
	                		model.strokeWidth = newSize;
	                	}else if (changed) {
	                		
	                		actionManager.performAction(callback);
		                	callback.postAction();
		                	actionManager.addActionToStack(callback);
		                		
	                		canvasActivity.refreshCanvas();

	                	}
	                	
	                	// update the views
	                	strokeCanvas.strokeWidth = newSize;
	    				strokeCanvas.invalidate();
	    				
	    				// The size slider uses the (1, 20, 1) range here, in setMax and when
	    				// reading back with fromProgress. All of them must change together.
	    				strokeSizeSlider.setProgress(SliderMath.toProgress(newSize, 1, 20, 1));
	    				strokeSizeText.setText(Integer.toString( newSize));
	                	
	                	// Dropping focus and hiding the soft keyboard ends editing once a value is
	                	// accepted.
	                	txtView.clearFocus();
	                	InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                    inputManager.hideSoftInputFromWindow(txtView.getWindowToken(), 0);
	                }
	                catch( Exception e ) {
	                	e.printStackTrace();
	                }
	            }
	            
	            // Returning false leaves the action unconsumed, so the widget's default handling
	            // for it still runs.
	            return false;
	        }
		});
		
		strokeSizeSlider = (SeekBar) w.findViewById( R.id.stroke_slider_id );
		// The maximum is the position of the top width, 20, so the slider spans exactly the
		// allowed widths.
		strokeSizeSlider.setMax(SliderMath.toProgress( 20, 1, 20, 1 ));
		// The (int) cast drops any fraction of the default width, e.g. 2.7 is placed at 2.
		strokeSizeSlider.setProgress(SliderMath.toProgress( (int) model.strokeWidth, 1, 20, 1));
		strokeSizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// callback is non-null only during a drag, because stop resets it. Progress changes from
			// setProgress calls leave the selection and model alone.
			StyleUnitActionCallback callback = null;
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				boolean change = false;
				
				// During a drag the new width is applied live to every selected item without
				// recording anything; the single undo entry is made when the touch stops.
				if (callback != null) {
				
					float newSize = SliderMath.fromProgress(progress, 1, 20, 1);
					
					if (model.getSelectedEntities().size() > 0) {
						for (GraphicalEntity element : model.getSelectedEntities()) {
							
							element.setStrokeWidth(newSize);
						}
						
						change = true;
					}
					
					if (model.getSelectedConnectors().size() > 0) {
						for (GraphicalRelationship element : model.getSelectedConnectors()) {
							element.setStrokeWidth(newSize);
						}
						
						change = true;
					}
					
					if (model.getSelectedLabels().size() > 0) {
						for (Stroke element : model.getSelectedLabels()) {
							element.setStrokeWidth( newSize );
						}
						
						change = true;
					}
					
					// With nothing selected, the default width follows the slider while it moves.
					if (!change) {
						model.strokeWidth = newSize;
					}else{
						canvasActivity.refreshCanvas();
					}
					
					strokeCanvas.strokeWidth = newSize;
					strokeCanvas.invalidate();
					
					// The text field shows the width truncated to an int.
					strokeSizeText.setText("" + (int) (newSize));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				// Snapshots the style of every selected item before the drag changes any width.
				callback = new StyleUnitActionCallback();
				
				if (model.getSelectedEntities().size() > 0) {
					for (GraphicalEntity element : model.getSelectedEntities()) {
						callback.saveCurrentStyle(element);
					}
				}
				
				if (model.getSelectedConnectors().size() > 0) {
					for (GraphicalRelationship element : model.getSelectedConnectors()) {
						callback.saveCurrentStyle(element);
					}
				}
				
				if (model.getSelectedLabels().size() > 0) {
					for (Stroke element : model.getSelectedLabels()) {
						callback.saveCurrentStyle(element);
					}
				}
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// An undo entry is pushed only when some item was snapshotted at drag start; a
				// drag with no selection changes only the default width and records nothing.
				if (callback != null && callback.getPreUnitStates().size() > 0) {
					callback.postAction();
					actionManager.addActionToStack(callback);
					
					actionManager.performAction(callback);
				}
				callback = null;
			}
		});
		
		strokeOpacityText = (TextView) w.findViewById(R.id.stroke_opacity_text);
		strokeOpacityText.setText(model.strokeOpacity + "");
		
		strokeOpacitySlider = (SeekBar) w.findViewById( R.id.stroke_opacity_slider_id );
		// Opacity uses the 0–100 range with step 1, matching the alpha × 100 values written by
		// refresh() and the color listeners.
		strokeOpacitySlider.setMax(SliderMath.toProgress( 100,  0, 100, 1));
		strokeOpacitySlider.setProgress(SliderMath.toProgress(model.strokeOpacity,  0, 100, 1));
		
		strokeOpacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Non-null only between the start and the stop of a drag, as with the size slider.
			StyleUnitActionCallback callback = null;
			
			// Last color applied to selected items during the current drag; it is added to the
			// recent colors when the drag ends.
			Color saveColor = null;
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				if (callback != null) {
				
					// Starts from the preview's color and sets only its alpha, e.g. progress 40
					// gives alpha 0.4.
					Color newColor = strokeCanvas.strokeColor.copy();
					newColor.alpha = (progress / 100.0f);
					
					boolean has = false;
					// The items changed are the ones snapshotted at drag start, not the selection
					// as it is now.
					if (callback.getPreUnitStates().size() > 0) {
						has = true;
						
						for (StyleUnitState s : callback.getPreUnitStates()) {
							s.getStyleUnit().setStrokeColor(newColor);
						}
					}
					
					// With nothing snapshotted, the default opacity and the default color both
					// take the new alpha.
					if (!has) {
						model.strokeOpacity = SliderMath.fromProgress(progress,  0, 100, 1);
						newColor.alpha = (progress / 100.0f);
						model.strokeColor = newColor;
					}else{
						canvasActivity.refreshCanvas();

						saveColor = newColor;
					}
					
					strokeCanvas.strokeColor = newColor;
					strokeCanvas.invalidate();
					
					strokeOpacityText.setText(SliderMath.fromProgress(progress,  0, 100, 1) + "");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				saveColor = null;
				
				callback = new StyleUnitActionCallback();
				// Unlike the size slider, this callback gets preAction() before any state is
				// saved.
				callback.preAction();
				
				if (model.getSelectedEntities().size() > 0) {
					for (GraphicalEntity element : model.getSelectedEntities()) {
						callback.saveCurrentStyle(element);
					}
				}
				
				if (model.getSelectedConnectors().size() > 0) {
					for (GraphicalRelationship element : model.getSelectedConnectors()) {
						callback.saveCurrentStyle(element);
					}
				}
				
				if (model.getSelectedLabels().size() > 0) {
					for (Stroke element : model.getSelectedLabels()) {
						callback.saveCurrentStyle(element);
					}
				}
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Pushes one undo entry for the whole drag when any item was snapshotted.
				if (callback.getPreUnitStates().size() > 0) {
					actionManager.addActionToStack(callback);
					actionManager.performAction(callback);
					callback.postAction();
				}
				callback = null;
				
				// saveColor is null when nothing was selected, so only an opacity change to
				// selected items adds to the recent colors.
				if (saveColor != null) {
					appData.cacheItem(saveColor);
					rebuildColorPalette();
				}
			}
		});
		
		// Loads the selection's values into all controls and attaches the recent-color listener
		// through rebuildColorPalette().
		refresh();

		return w;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("StrokeFragment", "on resume");
	}

	/**
	 * Copies the selection's stroke into the controls. When several items are selected, the last
	 * one iterated wins, and labels take precedence over connectors, which take precedence over
	 * entities, because later loops overwrite earlier values; with no selection the model defaults
	 * are shown.
	 */
	@Override
	public void refresh() {
		
		boolean has = false;
		
		Color color = model.strokeColor;
		float size = model.strokeWidth;
		
		if (model.getSelectedEntities().size() > 0) {
			has = true;
			for (GraphicalEntity element : model.getSelectedEntities()) {		
				color = element.getStrokeColor();
				size = element.getStrokeWidth();
			}
		}
		
		if (model.getSelectedConnectors().size() > 0) {
			has = true;
			for (GraphicalRelationship element : model.getSelectedConnectors()) {
				color = element.getStrokeColor();
				size = element.getStrokeWidth();
			}
		}
		
		if (model.getSelectedLabels().size() > 0) {
			has = true;
			for (Stroke element : model.getSelectedLabels()) {
				color = element.getStrokeColor();
				size = element.getStrokeWidth();
			}
		}
		
		if (!has) {
			color = model.strokeColor;
			size = model.strokeWidth;
		}
		
		// The (int) cast truncates fractional widths, e.g. 2.7 shows as 2 on both the slider and
		// the text field.
		int progress = SliderMath.toProgress((int) size, 1, 20, 1);
		
		strokeSizeText.setText(((int) size) + "");
		strokeSizeSlider.setProgress(progress);
		
		strokeCanvas.strokeWidth = size;
		strokeCanvas.strokeColor = color;
		strokeCanvas.invalidate();
		// requestLayout() follows each invalidate() so the preview, slider and field are measured
		// again as well as redrawn.
		strokeCanvas.requestLayout();
		
		strokeSizeSlider.invalidate();
		strokeSizeSlider.requestLayout();
		
		strokeSizeText.invalidate();
		strokeSizeText.requestLayout();
		
		// Sets opacity from the shown color's alpha, e.g. 0.25 gives 25; the opacity listener
		// ignores this outside a drag.
		strokeOpacitySlider.setProgress(
				SliderMath.toProgress((int) (color.alpha * 100),  0, 100, 1));
		strokeOpacityText.setText(((int) (color.alpha * 100)) + "");
		
		Log.e("StrokeStyleFragment", "update style");
		
		// Rebuilt on every refresh so the grid reflects the current recent-color list.
		rebuildColorPalette();

	}
	
	/**
	 * Replaces the recent-color adapter with a new one built from the current recent list. Its
	 * listener behaves like the style palette's: it recolors the selection with an undo entry and
	 * caches the color, or sets the default color when nothing is selected, then rebuilds this
	 * grid again.
	 */
	private void rebuildColorPalette() {
		
		final ApplicationData appData = (ApplicationData) getActivity().getApplicationContext();
		ColorAdapter recentAdapter = new ColorAdapter(appData.getRecentItems());
		
		recentAdapter.setOnColorSelectedListener(new ColorAdapter.OnColorSelectedListener() {

			@Override
			public void onColorSelected(Color color) {
				
				boolean has = false;
				StyleUnitActionCallback callback = new StyleUnitActionCallback();
				
				if (model.getSelectedEntities().size() > 0) {
					has = true;
					for (GraphicalEntity element : model.getSelectedEntities()) {		
						callback.saveCurrentStyle(element);
						element.setStrokeColor(color);
					}
				}
				
				if (model.getSelectedConnectors().size() > 0) {
					has = true;
					for (GraphicalRelationship element : model.getSelectedConnectors()) {
						callback.saveCurrentStyle(element);
						element.setStrokeColor(color);
					}
				}
				
				if (model.getSelectedLabels().size() > 0) {
					has = true;
					for (Stroke element : model.getSelectedLabels()) {
						callback.saveCurrentStyle(element);
						element.setStrokeColor(color);
					}
				}
				
				if (!has) {
					model.strokeColor = color;
					rebuildColorPalette();
				}else {
					actionManager.performAction(callback);
					callback.postAction();
					actionManager.addActionToStack(callback);
					
					canvasActivity.refreshCanvas();
					
					appData.cacheItem(color);
					rebuildColorPalette();
				}
				
				strokeCanvas.strokeColor = color;
				strokeCanvas.invalidate();
				
				strokeOpacitySlider.setProgress(
						SliderMath.toProgress((int) (color.alpha * 100),  0, 100, 1));
				strokeOpacityText.setText(((int) (color.alpha * 100)) + "");
			}
		});
		
		// Passing true to swapAdapter recycles the old adapter's views instead of reusing them
		// with the new adapter.
		recentPalette.swapAdapter(recentAdapter, true);
	}
}
