/*
 * Extends the drawing board with screen-to-world mapping, a notebook page bound check, and
 * tap-selection state for connectors and entities. Touch code calls selectAt when the pointer goes
 * down, then takeSelectedItem or takeSelectedGroup on release. The take methods return the hit
 * only if the pointer barely moved and still lies on it, and they clear the stored selection
 * either way. The stroke being drawn is paired with a PointBatch that tracks it, and pending
 * strokes sit in a concurrent queue that is handed out by reference.
 */
package com.pellevex.smartpaper.activity;

import com.pellevex.smartpaper.network.SessionItem;
import com.pellevex.smartpaper.tool.PointerTracker;
import com.pellevex.smartpaper.touch.AnchorController;
import com.torrolio.core.graphics.DrawingBoard;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.PointBatch;
import com.torrolio.core.graphics.shape.Polyline;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.scene.text.FontManager;
import com.torrolio.a.texture.TextureCache;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DrawingCanvas extends DrawingBoard
{
	public FontManager                                     fontManager = new FontManager();
	public float                                              viewWidth = 0;
	public float                                              viewHeight = 0;
	
	public float                                              width       = 0;
	public float                                              height      = 0;
	
	public boolean                                            modified    = false;
	// gestural
	public PointerTracker                                     gesture     = null;
	
	private TextureCache                                      textureCache;
	
	// touch interaction
	private List<AnchorController>                items       = null;
	private List<AnchorController>                backItems   = null;
	private Polyline                                           currentStroke       = null;
	/**
	 * Kept in step with currentStroke by setCurrentStroke, so it is non-null exactly when a stroke
	 * is set.
	 */
	private PointBatch                                            selectedInfo         = null;
	private GraphicalRelationship                          selectedItem              = null;
	private GraphicalEntity                              selectedGroup = null;
	/**
	 * getPendingStrokes returns this queue itself, so callers add to and poll the same instance.
	 * ConcurrentLinkedQueue allows that from several threads without outside locking.
	 */
	private ConcurrentLinkedQueue<Polyline> commandStrokes = new ConcurrentLinkedQueue<Polyline>();
	public File file;
	public ConcurrentHashMap<String, Shape> shapeMap = new ConcurrentHashMap<String, Shape>();
	public SessionItem sessionItem;
	
	public DrawingCanvas(String title, File file)
	{
		super(title, file);
		
		
	}
	
	/**
	 * Maps the middle of the width-by-height area, not viewWidth and viewHeight, through
	 * screenToWorld, so the result follows the current scale and offsets.
	 */
	public Point getViewCenter()
	{
		Point pos = new Point(width / 2, height / 2);
		return screenToWorld(pos.x, pos.y);
	}
	
	/**
	 * Uses only the inherited zoom and leaves out scaleFactor, unlike getScale; at scale 2 this
	 * returns 0.5.
	 */
	public float getBrushScale()
	{
		return 1 / scale;
	}

	public DrawingCanvas setTextureCache(TextureCache textureCache)
	{
		this.textureCache = textureCache;
		return this;
	}
	
	/**
	 * Only the NOTEBOOK page limit restricts points, and any other limit accepts every point.
	 * Bounds are inclusive, so (850, 1100) is inside while (851, 10) or (10, -1) is outside.
	 */
	public boolean isInsideCanvas(Point p)
	{
		boolean reflow = true;
		
		if (pageLimit == PageLimit.NOTEBOOK)
		{
			if (p.x < 0 || p.x > 850)
				reflow = false;
			
			if (p.y < 0 || p.y > 1100)
				reflow = false;
		}
		
		return reflow;
	}
	
	public ConcurrentLinkedQueue<Polyline> getPendingStrokes()
	{
		return commandStrokes;
	}
	
	public List<AnchorController> getItems()
	{
		return items;
	}
	
	public void setItems(List<AnchorController> value)
	{
		this.items = value;
	}
	
	public List<AnchorController> getBackItems()
	{
		return this.backItems;
	}
	
	public void setBackItems(List<AnchorController> backItems)
	{
		this.backItems = backItems;
	}
	

	
	public Polyline getCurrentStroke()
	{
		return this.currentStroke;
	}
	
	/**
	 * A non-null stroke gets a fresh PointBatch that points at it, indexed by the stroke's hash
	 * code. Null drops both, so getSelectedInfo never refers to an earlier stroke.
	 */
	public void setCurrentStroke(Polyline value)
	{
		this.currentStroke = value;
		
		if (value != null)
		{
			selectedInfo = new PointBatch();
			selectedInfo.source = value;
			selectedInfo.index = value.hashCode();
		}
		else
		{
			selectedInfo = null;
		}
	}
	
	public PointBatch getSelectedInfo()
	{
		return selectedInfo;
	}
	
	@Override
	public void savePage(String pageContent, String pagePath)
	{
		super.savePage(pageContent, pagePath);
		
		if (textureCache != null)
			textureCache.getFileLibrary().exists(pageContent);
	}
	
	/**
	 * Connectors take priority: the first one hit goes to selectedItem, and entities are tested
	 * only while selectedItem is null, with the first containing entity going to selectedGroup.
	 * Nothing is cleared on a miss, so an earlier selection stays until a take method consumes it.
	 */
	public void selectAt(Point touch)
	{
		for (GraphicalRelationship connector : getConnectors())
		{
			if (connector.isHit(touch))
			{
				selectedItem = connector;
				break;
			}
		}
		
		// check if we hit any entity
		if (selectedItem == null)
		{
			
			for (GraphicalEntity ie : iterateEntities())
			{
				if (ie.containsPoint(touch))
				{
					selectedGroup  = ie;
					break;
				}
			}
		}
	}
	
	/**
	 * One-shot: selectedItem is cleared on every call. The connector is returned only if the
	 * gesture's total travel is under the slop and its current point still hits the connector; a
	 * travel of 30 gives null even on a hit.
	 */
	public GraphicalRelationship takeSelectedItem(PointerTracker gesture)
	{
		GraphicalRelationship selectedConnector = null;
		// 21 is the touch slop radius
		boolean selected = (selectedItem != null)
				&& gesture.getTotalDistance() < 21f;
				
		if (selected && selectedItem.isHit(gesture.getPoint()))
		{
			selectedConnector = selectedItem;
			selectedItem = null;
		}
		else
		{
			selectedConnector = null;
			selectedItem = null;
		}
		
		return selectedConnector;
	}
	
	/**
	 * Follows the same one-shot rule as takeSelectedItem, using containsPoint for the final check
	 * on the entity chosen by selectAt.
	 */
	public GraphicalEntity takeSelectedGroup(PointerTracker gesture)
	{
		GraphicalEntity selectedShape = null;
		boolean selected = (selectedGroup != null)
				&& gesture.getTotalDistance() < 21f;

		if (selected && selectedGroup.containsPoint(gesture.getPoint()))
		{
			selectedShape = selectedGroup;
			selectedGroup = null;
		}
		else
		{
			selectedShape = null;
			selectedGroup = null;
		}

		return selectedShape;
	}

	public boolean isWithinTouchSlop(PointerTracker gesture)
	{
		return gesture.getTotalDistance() < 21f;
	}
	
	/**
	 * Static, so changing it changes the mapping of every canvas at once.
	 */
	public static float scaleFactor = 2f;

	/**
	 * Divides by the full on-screen scale, then removes the pan offset. With scale 1, scaleFactor
	 * 2 and offsetX 10, screen x 100 gives 100 / 2 - 10 = 40.
	 */
	public Point screenToWorld(float X, float Y)
	{
		float x = (X / (scaleFactor * scale)) - offsetX ;
		float y = (Y / (scaleFactor * scale)) - offsetY ;
		return new Point(x, y);
		
	}
	
	/**
	 * Exact inverse of screenToWorld: world x 40 with offsetX 10, scale 1 and scaleFactor 2 gives
	 * (40 + 10) * 2 = 100.
	 */
	public Point worldToScreen(float X, float Y)
	{
		float x = (X + offsetX) * scale * scaleFactor;
		float y = (Y + offsetY) * scale * scaleFactor;
		return new Point(x, y);
		
	}
	
	public float getScale()
	{
		// Effective on-screen scale. Unlike getBrushScale, it includes scaleFactor.
		return this.scaleFactor * this.scale;
	}
}
