/*
 * Builds the text-style panel: a preview of label text, a size slider limited to 14–50 with a
 * matching number, and a grid of "style" palette colors. Changes go to the label of each selected
 * entity and connector, or to the model's default text size and color when neither is selected.
 * Edits to selected labels are snapshotted into a LabelAttributePropertyActionCallback and
 * recorded with performActionAndSave for undo. model, canvasActivity and actionManager must be set
 * before the view is created, and refresh() re-reads the selection into the controls.
 */
package com.pellevex.smartpaper.activity.tool;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.action.LabelAttributePropertyActionCallback;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.palette.PaletteData;
import com.pellevex.smartpaper.util.SliderMath;
import com.pellevex.smartpaper.view.ColorAdapter;
import com.pellevex.smartpaper.view.TextCanvasView;
import com.torrolio.core.action.ActionHistory;
import com.torrolio.core.graphics.Color;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;

import java.util.ArrayList;
import java.util.Map;

public class TextToolFragment extends Fragment implements Refreshable {
	
	/**
	 * Holds the selection and the default text size and color; it is read in onCreateView.
	 */
	public DrawingCanvas model;
	
	public WhiteboardCanvasActivity canvasActivity;
	public ActionHistory actionManager;
	
	private TextCanvasView textCanvas;
	private TextView textSizeText;
	private SeekBar textSizeSlider;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup w = ( ViewGroup ) inflater.inflate( R.layout.wb_widget_text_tool, container, false ); 
		
		Map<String, PaletteData> resources = ((ApplicationData) getActivity().getApplicationContext()).getResourceMap();
		ArrayList<Color> palette = new ArrayList<Color>();
		// A missing "style" key makes Map.get return null, and getColors() then throws.
		palette = resources.get("style").getColors();
		
		textCanvas = (TextCanvasView) w.findViewById(R.id.text_canvas_id);
		textCanvas.textColor = model.textColor;
		// The preview scales the stored size by DrawingCanvas.scaleFactor, e.g. size 20 with a
		// factor of 1.5 previews at 30.
		textCanvas.textSize = (int) (model.textSize * DrawingCanvas.scaleFactor);
		
		textSizeText = (TextView) w.findViewById(R.id.text_size_text);
		textSizeText.setText("" + model.textSize);
		
		textSizeSlider = (SeekBar) w.findViewById( R.id.text_slider_id );
		// The text slider uses the (14, 50, 1) range here, in setProgress and in fromProgress.
		// All of them must change together.
		textSizeSlider.setMax(SliderMath.toProgress( 50, 14, 50, 1 ));
		textSizeSlider.setProgress(SliderMath.toProgress( model.textSize, 14, 50, 1));
		textSizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// Set at each drag start and not cleared on stop, so each new drag replaces it.
			LabelAttributePropertyActionCallback callback;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				// Progress changes from setProgress calls in refresh() leave the selection and
				// model alone.
				if (!fromUser) {
					return;
				}
				float newSize = SliderMath.fromProgress(progress, 14, 50, 1);
				boolean change = false;
				
				// Each selected label's font size changes live during the drag, and the label's
				// refresh() follows each change; the (int) cast drops any fraction of the slider
				// value.
				if (model.getSelectedEntities().size() > 0) {
					
					change = true;
					
					for (GraphicalEntity element : model.getSelectedEntities()) {
						element.getLabel().getFont().size = (int) newSize;
						element.getLabel().refresh();
					}
				}
				
				if (model.getSelectedConnectors().size() > 0) {
					
					change = true;
					
					for (GraphicalRelationship element : model.getSelectedConnectors()) {
						element.getLabel().getFont().size = (int) newSize;
						element.getLabel().refresh();
					}
				}
				
				// With nothing selected, the default text size follows the slider during the drag.
				if (!change) {
					model.textSize = (int) newSize;
				}else{
					canvasActivity.refreshCanvas();
				}
				
				textCanvas.textSize = (int) (newSize * DrawingCanvas.scaleFactor);
				textCanvas.invalidate();
				
				textSizeText.setText("" + (int) newSize);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				// Snapshots each selected element's label state before the drag changes it.
				callback = new LabelAttributePropertyActionCallback();
				callback.preAction();
				
				if (model.getSelectedEntities().size() > 0) {
					for (GraphicalEntity element : model.getSelectedEntities()) {
						
						callback.saveState( element );
					}
				}
				
				if (model.getSelectedConnectors().size() > 0) {
					for (GraphicalRelationship element : model.getSelectedConnectors()) {
						
						callback.saveState( element );
					}
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				// Records one undo entry for the whole drag when anything was snapshotted; with no
				// selection only the default size changed and nothing is recorded.
				if (callback != null && callback.getPreStates().size() > 0) {
					actionManager.performActionAndSave( callback );
					
					callback.postAction();
				}
				
			}
		});
		
		ColorAdapter colorAdapter = new ColorAdapter(palette);
		// Picking a color recolors the label of every selected element with one undo entry, or
		// sets the default text color when nothing is selected; unlike the stroke panel, no recent
		// color is cached.
		colorAdapter.setOnColorSelectedListener(new ColorAdapter.OnColorSelectedListener() {
			
			@Override
			public void onColorSelected(Color color) {
				
				boolean change = false;
				
				LabelAttributePropertyActionCallback callback = new LabelAttributePropertyActionCallback();
				callback.preAction();
				
				if (model.getSelectedEntities().size() > 0) {
					change = true;
					
					for (GraphicalEntity element : model.getSelectedEntities()) {
						callback.saveState( element );
						
						element.getLabel().setColor(color);
						element.getLabel().refresh();
					}
				}
				
				if (model.getSelectedConnectors().size() > 0) {
					change = true;
					
					for (GraphicalRelationship element : model.getSelectedConnectors()) {
						callback.saveState( element );
						
						element.getLabel().setColor(color);
						element.getLabel().refresh();
					}
				}
				
				if (!change) {
					model.textColor = color;
				}else {
					
					actionManager.performActionAndSave( callback );
					callback.postAction();
					
					canvasActivity.refreshCanvas();
				}
				
				textCanvas.textColor = color;
				textCanvas.invalidate();
			}
		});
		
		RecyclerView colorPaletteView = (RecyclerView) w.findViewById(R.id.colorPaletteId);
		colorPaletteView.setAdapter(colorAdapter);
		// Span 5 with horizontal orientation gives five rows of swatches that scroll sideways.
		colorPaletteView.setLayoutManager(new GridLayoutManager(getActivity(), 5, RecyclerView.HORIZONTAL, false));
		
		// Replaces the defaults loaded above with the selection's values when something is
		// selected.
		refresh();

		return w;
	}
	

	/**
	 * Copies the selection's label size and color into the preview, slider and number. With
	 * several elements the last connector wins, otherwise the last entity, and with none the model
	 * defaults are used; the slider listener ignores the setProgress here because it does not come
	 * from the user.
	 */
	@Override
	public void refresh() {
		
		boolean has = false;
		
		int textSize = model.textSize;
		Color textColor = null;
		
		if (model.getSelectedEntities().size() > 0) {
			
			has = true;
			
			for (GraphicalEntity element : model.getSelectedEntities()) {

				textSize = element.getLabel().getFont().size;
				textColor = element.getLabel().getColor();
				
			}
		}
		
		if (model.getSelectedConnectors().size() > 0) {
			
			has = true;
			
			for (GraphicalRelationship element : model.getSelectedConnectors()) {

				textSize = element.getLabel().getFont().size;
				textColor = element.getLabel().getColor();
			}
		}
		
		if (!has) {
			textSize = model.textSize;
			textColor = model.textColor;
		}
		
		textCanvas.textSize = (int) (DrawingCanvas.scaleFactor * textSize);
		textCanvas.textColor = textColor;
		textCanvas.invalidate();
		
		textSizeSlider.setProgress(SliderMath.toProgress( textSize, 14, 50, 1));
		textSizeText.setText("" + textSize);
	}
}
