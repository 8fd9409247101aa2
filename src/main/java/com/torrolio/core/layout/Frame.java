/*
 * Finds free rectangles inside a viewport, band by band, while avoiding obstacle entities.
 * layoutLines chooses a line spacing and count, places the first band by vertical alignment, then
 * calls createItem across each band. createItem scans columns with isClear, which tests points
 * against the viewport and the obstacles set by loadObstacles. Results collect in items, which
 * subclasses may overwrite in place and then thin out with pruneItems.
 */
package com.torrolio.core.layout;

import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.NamedElement;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.RelationType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * Assumes origin of (0,0) is the top left corner of the screen
 * 
 */
public abstract class Frame {

	private GraphicalEntity viewport = null;
	private Set<NamedElement> obstacles = new HashSet<NamedElement>();

	/**
	 * layoutLines returns this very list, so edits made through the returned list change the
	 * frame's items.
	 */
	protected List<Box> items = new CopyOnWriteArrayList<Box>();
	private int lineCount = 0;
	private VerticalAlign verticalAlign = VerticalAlign.TOP;
	private HorizontalAlign horizontalAlign = HorizontalAlign.LEFT;

	protected Frame(GraphicalEntity viewport) {
		this.viewport = viewport;
	}

	public void setVerticalAlign (VerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
	}
	
	public void setHorizontalAlign (HorizontalAlign horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}
	
	public void translate(float moveX, float moveY) {
		for (Box item : items)
			item.move(moveX, moveY);
	}

	public Bounds getBounds() {
		return this.viewport.getBounds();
	}

	protected void reset() {
		items.clear();
		lineCount = 0;
	}

	/**
	 * Swaps in a new list, so lists returned earlier keep their old contents, gaps included.
	 */
	protected List<Box> pruneItems() {
		List<Box> toKeep = new CopyOnWriteArrayList<Box>();

		for (Box possibleGap : items)
			if (possibleGap.isGap() != true)
				toKeep.add (possibleGap);

		this.items = toKeep;
		return this.items;
	}


	/**
	 * Call before layoutLines; until then the set is empty and isClear tests only the viewport.
	 */
	protected void loadObstacles() {
		obstacles = viewport.getSources(RelationType.CONTAINED_WITHIN);
	}

	protected List<Box> layoutLines (int maxLineCount, float suggestedLineSpacing) {
		Bounds topBounds = this.viewport.getBounds();
		float lineTop = topBounds.getMinY() + LayoutConstants.padding;
		float lineBottom = topBounds.getMaxY() - LayoutConstants.padding;
		float lineSpacing = 0.0f;

		if (maxLineCount > 0) {
			// Example: 100 units of padded height and 4 lines give 25; a suggested 30 then fails,
			// while a suggested 20 is used instead.
			float lineSpacingByMaxLineCount = (lineBottom - lineTop) / maxLineCount;

			if (lineSpacingByMaxLineCount < suggestedLineSpacing)
				return null;

			lineSpacing = 
					(suggestedLineSpacing <= 0.0f) ?
							lineSpacingByMaxLineCount : suggestedLineSpacing;
		}
		else if (suggestedLineSpacing > 0.0f) {
			lineSpacing = suggestedLineSpacing;
			// Without a count, as many whole lines are used as the division allows: 100 / 30 gives
			// 3.
			maxLineCount = (int) ((lineBottom - lineTop) / lineSpacing);
		}
		else if (maxLineCount <= 0 && suggestedLineSpacing <= 0.0f)
			return null;

		// Reset comes after the null returns, so a failed call leaves the previous items intact.
		reset();

		if (this.verticalAlign == VerticalAlign.CENTER) {
			// Integer division halves the count and an odd count moves up another half line;
			// example: 3 lines of 10 around center 100 span 85 to 115.
			lineTop = 
					this.viewport.getCenter().getY() - (maxLineCount / 2 * lineSpacing);

			lineTop = 
					(maxLineCount % 2 == 1) ?
							lineTop - lineSpacing/2 : lineTop;
		}
		else if (this.verticalAlign == VerticalAlign.BOTTOM)
			lineTop = 
					lineBottom - (maxLineCount * lineSpacing);

		// Serves as margin, as column scan step and as gap between boxes.
		float paddingX = topBounds.getWidth() * LayoutConstants.paddingRatio;
		float totalRight = topBounds.getMaxX() - paddingX;
		float lineLeft;

		for (int currentLine = 0; currentLine < maxLineCount; currentLine++) {
			lineLeft = topBounds.getMinX() + paddingX;
			boolean createdItem = false;

			while (lineLeft < totalRight) {
				Box newBlock =
						createItem(lineLeft, totalRight, paddingX, 
								lineTop + (currentLine * lineSpacing), lineSpacing);

				if (newBlock == null)
					break;

				lineLeft = newBlock.getRight() + paddingX;
				items.add(newBlock);
				createdItem = true;
			}

			if (createdItem == true)
				lineCount++;
		}
		return this.items;
	}

	/**
	 * @return null on failure and a Box on success.
	 */
	public Box createItem (float startX, float endX, float paddingX, float currentTop, float lineSpacing) {
		// Scans in paddingX steps. It first finds the leftmost column whose top and bottom points
		// are clear, then extends right while columns stay clear. Example: start 10, step 5, with
		// columns 15 to 40 clear and 45 blocked, this gives a box at 15 of width 25. A lone clear
		// column is skipped and the scan goes on to its right.
		Point blockStartPos = null;
		float blockX = startX;
		boolean foundStart = false;

		// Advance to the first clear column for the left edge
		while (foundStart == false && blockX < endX) {
			Point candidate = new Point(blockX, currentTop);
			foundStart = isClear(candidate, new Point(blockX, currentTop + lineSpacing));

			if (foundStart == true)
				blockStartPos = candidate;
			else
				blockX += paddingX;
		}

		// Left edge used for the width; when no clear column exists it is at or past endX and
		// foundStart stays false.
		float blockLeft = blockX;
		blockX = blockX + paddingX;
		boolean foundEnd = false;

		while (blockX <= endX) {
			if (isClear (new Point(blockX, currentTop), new Point(blockX, currentTop + lineSpacing))) {
				blockX += paddingX;
				foundEnd = true;
			}
			else {
				blockX -= paddingX;
				break;
			}
		}

		// A run that stays clear past endX is pulled back one step, so the box does not extend
		// beyond endX.
		if (blockX > endX)
			blockX -= paddingX;

		Box newBlock = null;

		// foundEnd needs at least one clear column after the start; with no start at all, null is
		// returned.
		if (foundStart == true && foundEnd == true) {
			newBlock = new GapItem(blockStartPos, blockX - blockLeft, lineSpacing);
			newBlock.setAlignment(this.horizontalAlign);
		}
		else if (foundStart == true)
			newBlock = createItem(blockLeft + 2 * paddingX, endX, paddingX, currentTop, lineSpacing);

		return newBlock;
	}

	/**
	 * Both points must be in the viewport and outside every obstacle that is a GraphicalEntity;
	 * other obstacle kinds are ignored.
	 */
	protected boolean isClear(Point start, Point end) {
		if (this.viewport.containsPoint(start) && this.viewport.containsPoint(end)) {

			for (NamedElement e : obstacles) {

				if (e instanceof GraphicalEntity) {
					GraphicalEntity anotherGE = (GraphicalEntity) e;

					if (anotherGE.containsPoint(start) || anotherGE.containsPoint(end))
						return false;
				}
			}
			return true;
		}
		return false;
	}
}
