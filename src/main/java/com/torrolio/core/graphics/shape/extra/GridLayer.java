package com.torrolio.core.graphics.shape.extra;

import com.torrolio.core.graphics.Palette;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.TextLabel;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Rectangle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GridLayer  {
	List<Polyline> lines = new ArrayList<Polyline>();
	List<TextLabel> labels = new ArrayList<TextLabel>();
	float minX = 0, minY = 0, maxX = 0, maxY = 0;
	
	public List<Polyline> getLines() { return lines; }
	public List<TextLabel> getLabels() { return labels;  }
	
	/**
	 * True only when the visible world rectangle lies strictly inside the bounds of the last built
	 * grid. Before any build those bounds are all 0, so it is false for any non-empty view.
	 */
	public boolean intersects(float trans_x, float trans_y, float scale, 
			float frame_w, float frame_h) {
		boolean result = false;
		float inv_scale = 1f / scale; // assume scale = scale_x = scale_y
		float minX = - trans_x;
		float maxX = - trans_x + frame_w * inv_scale;
		float minY = - trans_y;
		float maxY = - trans_y + frame_h * inv_scale;
		if (minX > this.minX && maxX < this.maxX &&
				minY > this.minY && maxY < this.maxY)
			result = true;
		return result;
	}
	
	/** 
	 * @param trans_x
	 * @param trans_y
	 * @param scale
	 * @param frame_w
	 * @param frame_h
	 * @return always true
	 * Builds grid lines and cell labels for the area around the
	 * current view, extended by a margin in horizontal and 
	 * vertical direction. 
	 */
	public boolean buildGrid(float trans_x, float trans_y, float scale, 
			float frame_w, float frame_h) {
		float inv_scale = 1f / scale; // assume scale = scale_x = scale_y
		// Cell size in world units: 1275 wide, 1650 high.
		float dx = 1275f; final float dy = 1650f;
		// bounds of the area covered by the grid
		List<Polyline> lines = new ArrayList<Polyline>();
		// These bounds are also stored for intersects. The left and top margins are two frames in
		// world units.
		float minX = - trans_x - 2 * frame_w * inv_scale;
		float maxX = - trans_x + (2 * inv_scale + 1) * frame_w;
		float minY = - trans_y - 2 * frame_h * inv_scale;
		float maxY = - trans_y + (2 * inv_scale + 1) * frame_h;
		this.minX = minX; this.maxX = maxX; this.minY = minY; this.maxY = maxY;
		// Snap down to the cell corner at or before the bound: minX -3000 gives -3825,
		// not -2550.
		float alwaysLeftX = (float)Math.floor(minX / dx) * dx;
		float alwaysTopY = (float)Math.floor(minY / dy) * dy;  
		for (float x = alwaysLeftX; x < maxX; x += dx) {
			Polyline line = new Polyline(Arrays.asList(new Point[] {
					new Point(x, minY), new Point(x, maxY)}));
			line.setStroke(Palette.BLUE_SOFT);
			lines.add(line);
		}
		for (float y = alwaysTopY; y < maxY; y += dy) {
			Polyline line = new Polyline(Arrays.asList(new Point[] {
					new Point(minX, y), new Point(maxX, y)}));
			line.setStroke(Palette.BLUE_SOFT);
			lines.add(line);
		}
		List<TextLabel> labels = new ArrayList<TextLabel>();
		for (float x = alwaysLeftX; x < maxX; x += dx) {
			for (float y = alwaysTopY; y < maxY; y += dy) {
				// Cell index from the snapped corner: x -2550 gives -2.
				int _x = (int)Math.floor(x / dx);
				int _y = (int)Math.floor(y / dy);
				TextLabel l = new TextLabel();
				l.setText(String.format("(%d,%d)", _x, _y)); 
				// A 100 by 40 box centred 50, 20 from the corner, so its top-left sits on the cell
				// corner.
				l.setOwner(new Rectangle(new Point(x + 50,y + 20), 100, 40));
				l.setColor(Palette.BLUE_SOFT);
				l.getFont().size = 20;
				labels.add(l);
			}
		}
		// New lists replace the old ones, so lists returned earlier by the getters are not
		// changed.
		this.lines = lines;
		this.labels = labels;
		return true;
	}
}
