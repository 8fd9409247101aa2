/*
 * Groups strokes into lines. A histogram counts, for each integer y, how many stroke extents cover
 * it, and detectLines turns dense runs of bins into Zones, then into Line objects that take the
 * strokes lying in them. A stroke leaves elements when a line claims it, so after detection
 * elements and the histogram describe only unclaimed strokes. updateBounds later re-flows the
 * words of all lines into free boxes from the Page, and the query and edit methods locate lines by
 * point.
 */
package com.torrolio.core.layout.flow;

import com.torrolio.core.Log2;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.layout.Box;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *
 * Groups strokes into lines of words using a histogram of their vertical extents.
 *
 */
class Block {

	private Page layout = null;

	private List<Stroke> elements = new CopyOnWriteArrayList<Stroke>();
	private List<Line> lineGroups = new CopyOnWriteArrayList<Line>();
	private List<Line> spareGroups = new CopyOnWriteArrayList<Line>();

	/**
	 * Bin i counts the strokes whose rounded getMinY..getMaxY extent covers histogramOffset + i.
	 */
	private int histogram[] = null;
	/**
	 * The y value of bin 0; a bin index is a rounded y minus this offset.
	 */
	private int histogramOffset = 0;

	private boolean invalidated = true;
	private float unitScale = 1.0f;

	private float minX = Float.MAX_VALUE;
	private float minY = Float.MAX_VALUE;
	private float maxX = Float.MIN_VALUE;
	private float maxY = Float.MIN_VALUE;

	Block (Page layout, List<Stroke> elements) {
		this.layout = layout;

		Bounds pageBounds = this.layout.getBounds();
		// The first range covers the page height; example: minY 0 and maxY 99.5 give offset 0 and
		// 101 bins.
		this.histogramOffset = (int) pageBounds.getMinY();
		int len = ((int) Math.ceil(pageBounds.getMaxY())) - this.histogramOffset + 1;
		this.histogram = new int[len];

		if (elements != null) {
			this.elements = elements;
			this.rebuildHistogram();
		}
	}

	public void addElements(List<Stroke> addedElements) {
		this.elements.addAll(addedElements);
		this.accumulateAll(addedElements);
	}

	public boolean removeElement(Stroke removedElement) {
		return this.elements.remove(removedElement);
	}

	void shift (float moveX, float moveY) {
		for (Stroke e : elements)
			e.translate(moveX, moveY);

		for (Line line : lineGroups)
			line.move(moveX, moveY);

		// Compound assignment narrows moveY to int, so the fractional part of the move does not
		// reach the offset.
		this.histogramOffset += moveY;
	}

	void detectLines () {
		// Before detecting again, unclaimed strokes inside existing line zones go to those lines,
		// and the histogram is recounted from the strokes still left.
		if (lineGroups.isEmpty() == false) {
			this.refitGroups();
			this.rebuildHistogram();
		}

		List<Zone> strips = new CopyOnWriteArrayList<Zone>();
		int strength = 0, start = -1, peakStrength = 0;

		for (int i = 0; i < this.histogram.length; i++) {

			// A span opens at the first filled bin that is not weaker than the bin
			// at which the previous span closed.
			if (this.histogram[i] > 0 && this.histogram[i] >= strength && start < 0)
				start = this.histogramOffset + i;

			// A span closes at the first bin that is empty or below peakRatio of its peak so far.
			// Example: bins 0,2,6,8,3 from offset 10 with ratio 0.5: the span opens at 11, peaks
			// at 8 and closes at 14 since 3 is below 4; its start then moves to 12, giving Zone
			// 12..14.
			if (this.histogram[i] > peakStrength)
				peakStrength = this.histogram[i];
			else if (peakStrength > 0 && start >= 0
					&& (this.histogram[i] == 0 || this.histogram[i] < (int) (peakStrength * LineConstants.peakRatio))) {
				int end = this.histogramOffset + i;

				// Move the start up to the first bin that reaches the peak threshold
				for (int j = start - this.histogramOffset; j < end - this.histogramOffset; j++) {
					if (this.histogram[j] >= (int) (peakStrength * LineConstants.peakRatio)) {
						start = this.histogramOffset + j;
						break;
					}
				}

				strips.add(new Zone(start, end, peakStrength));

				// The closing bin's count becomes the bar that the next span's first bin must
				// reach.
				strength = this.histogram[i];
				start = -1;
				peakStrength = 0;
			}
		}

		// Spans become lines that take their strokes, each line splits into words, and the
		// histogram is recounted from the strokes no line claimed.
		strips = filterSpans(strips);
		this.createGroups(strips);
		this.clearGroups();
		this.rebuildHistogram();

		Log2.log("Number of found lines: " + strips.size());
	}

	void clearGroups() {
		for (Line line : lineGroups)
			line.splitWords();
	}

	void updateBounds () {
		this.regenerateGroups();
		this.recalculateBounds();
	}

	List<Line> getLineGroups () {
		return this.lineGroups;
	}

	Bounds getBounds () {
		return (lineGroups.isEmpty()) ? null : new Bounds(new Point(minX, minY), maxX - minX, maxY - minY);
	}

	/**
	 * Works in list order: it takes the words between the points from the line holding startPos
	 * and, if different, from the line holding endPos, plus every word of each line whose index
	 * lies between them. Each contributing line adds one Bounds entry.
	 */
	public Hit findLinesBetween (Point startPos, Point endPos) {
		List<Word> lines = new CopyOnWriteArrayList<Word>();
		List<Bounds> bounds = new CopyOnWriteArrayList<Bounds>();
		int startIndex = -1, endIndex = -1;

		// Find start/end line indices

		for (int i = 0; i < lineGroups.size(); i++) {
			Line line = lineGroups.get(i);

			if (line.getBounds().contains(startPos)) {
				List<Word> startWords = line.wordsBetween(startPos, endPos);
				lines.addAll(startWords);
				bounds.add(this.boundsOf(startWords));
				startIndex = i;
			}

			if (line.getBounds().contains(endPos)) {
				if (startIndex != i) {
					List<Word> endWords = line.wordsBetween(startPos, endPos);
					lines.addAll(endWords);
					bounds.add(this.boundsOf(endWords));
				}

				endIndex = i;
			}
		}

		// Grab all of the lines between the start/end lines

		if (startIndex < endIndex)
			for (int i = startIndex + 1; i < endIndex; i++) {
				Line line = lineGroups.get(i);
				List<Word> middleWords = line.getWords();
				lines.addAll(middleWords);
				bounds.add(this.boundsOf(middleWords));
			}

		return new Hit (lines, bounds);
	}

	/**
	 * Returns the single word under pos with its bounds, or null when no line or word lies there;
	 * only the first line containing pos is examined.
	 */
	public Hit findLineAt (Point pos) {
		Line lineContainingPoint = null;
		Word singleWord = null;
		List<Word> returnWords = new CopyOnWriteArrayList<Word> ();
		List<Bounds> returnBounds = new CopyOnWriteArrayList<Bounds>();

		for (Iterator<Line> it = lineGroups.iterator(); it.hasNext();) {
			Line line = it.next();

			if (line.getBounds().contains(pos)) {
				lineContainingPoint = line;
				break;
			}
		}

		if (lineContainingPoint == null)
			return null;

		singleWord = lineContainingPoint.wordAt(pos);

		if (singleWord == null)
			return null;

		returnWords.add(singleWord);
		returnBounds.add(this.boundsOf(returnWords));

		return new Hit(returnWords, returnBounds);
	}

	/**
	 * Tests the lines' hit bounds; only the first line whose hit bounds hold either point is
	 * edited, and its result is returned.
	 */
	public boolean eraseRange(Point startPos, Point endPos) {
		Line line = null;

		for (Iterator<Line> it = lineGroups.iterator(); it.hasNext();) {
			line = it.next();

			if (line.getHitBounds().contains(startPos) || line.getHitBounds().contains(endPos))
				return line.removeWordsBetween(startPos, endPos);
		}

		return false;
	}

	/**
	 * Like eraseRange, this inserts into the first line whose hit bounds hold pos, and gives false
	 * when none does.
	 */
	public boolean collectAt (Point pos, List<Stroke> toCollect) {
		Line line = null;

		for (Iterator<Line> it = lineGroups.iterator(); it.hasNext();) {
			line = it.next();

			if (line.getHitBounds().contains(pos))
				return line.insertWords(pos, toCollect);
		}

		return false;
	}

	/**
	 * Allocates a zeroed array that covers the page, the block bounds and every stroke, padded
	 * above and below by extentRatio of that height; callers must recount. Example: range 0..200
	 * gives padding 50, offset -50 and 301 bins.
	 */
	private void growHistogram () {
		Bounds finalBounds = layout.getBounds();
		float finalMinY = Math.min(finalBounds.getMinY(), minY);
		float finalMaxY = Math.max(finalBounds.getMaxY(), maxY);

		for (Stroke toExpand: this.elements) {
			finalMinY = Math.min(finalMinY, toExpand.getMinY());
			finalMaxY = Math.max(finalMaxY, toExpand.getMaxY());
		}

		float factor = (finalMaxY - finalMinY) * LineConstants.extentRatio;
		this.histogramOffset = (int) (finalMinY - factor);

		int newLength =
				(int) Math.ceil(finalMaxY + factor) - this.histogramOffset + 1;

		this.histogram = new int[newLength];
	}

	private void accumulate(Stroke element) {

		int toAccumulateMinY =
				Math.round (element.getMinY()) - this.histogramOffset;

		int toAccumulateMaxY =
				Math.round(element.getMaxY()) - this.histogramOffset;

		// On overflow, counts are carried into the grown array by shifting each bin by the offset
		// change; example: offset 0 to -50 moves old bin 0 to bin 50.
		if (toAccumulateMinY < 0 || toAccumulateMaxY >= this.histogram.length) {
			int[] oldHistogram = this.histogram;
			int oldOffset = this.histogramOffset;
			this.growHistogram();

			for (int i = 0; i < oldHistogram.length; i++) {
				int j = i + oldOffset - this.histogramOffset;
				if (j >= 0 && j < this.histogram.length)
					this.histogram[j] += oldHistogram[i];
			}

			toAccumulateMinY = Math.round(element.getMinY()) - this.histogramOffset;
			toAccumulateMaxY = Math.round(element.getMaxY()) - this.histogramOffset;
		}

		// Bins from the rounded top to the rounded bottom, both inclusive, are incremented.
		for (int i = toAccumulateMinY; i <= toAccumulateMaxY; i++)
			this.histogram[i]++;
	}

	/**
	 * The batch must already be in elements: when the array grows, the counts are discarded and
	 * every element is recounted instead of just the batch. An empty batch changes nothing.
	 */
	private void accumulateAll (List<Stroke> accumulatedElements) {

		// Grow the histogram to at least accommodate the added elements

		float finalMinY = Float.MAX_VALUE;
		float finalMaxY = -Float.MAX_VALUE;

		for (Stroke toExpand: accumulatedElements) {
			finalMinY = Math.min(finalMinY, toExpand.getMinY());
			finalMaxY = Math.max(finalMaxY, toExpand.getMaxY());
		}

		if (finalMinY < this.histogramOffset || finalMaxY >= this.histogramOffset + this.histogram.length) {
			this.growHistogram();

			for (Stroke growElement : elements)
				this.accumulate(growElement);
		}
		else
			for (Stroke toAccumulate : accumulatedElements)
				this.accumulate(toAccumulate);
	}

	private void rebuildHistogram() {
		Arrays.fill (this.histogram, 0);
		this.accumulateAll(this.elements);
	}

	private void refitGroups() {

		for (Line line : lineGroups) {
			Zone refitZone = line.getLayoutZone();
			int zoneStart = (refitZone.start > 0) ? refitZone.start - 1 : 0;
			int zoneEnd = refitZone.end + 1;
			List<Stroke> refitElements = this.takeElementsInRange(zoneStart, zoneEnd);
			line.addStrokes(refitElements);
		}

		this.assignElementsToGroups ();
	}

	private void createGroups (List<Zone> strips) {

		for (Zone toLayout : strips) {
			// Zones are widened by one unit on each side, with the lower bound kept at zero or
			// above.
			int zoneStart = (toLayout.start > 0) ? toLayout.start - 1 : 0;
			int zoneEnd = toLayout.end + 1;
			List<Stroke> strokes = this.takeElementsInRange(zoneStart, zoneEnd);
			Line newGroup = new Line(strokes);
			newGroup.setZone(toLayout);
			lineGroups.add (newGroup);
		}

		this.assignElementsToGroups();
	}

	/**
	 * A stroke is taken when its extent lies strictly inside (min, max) or its center does; taken
	 * strokes leave elements and belong to the caller.
	 */
	private List<Stroke> takeElementsInRange (int min, int max) {
		List<Stroke> toReturn = new CopyOnWriteArrayList<Stroke>();

		for (Stroke e : elements) {
			float y = e.getCenter().getY();
			if ((min < e.getMinY() && e.getMaxY() < max) || (min < y && y < max))
				toReturn.add(e);
		}

		elements.removeAll(toReturn);
		return toReturn;
	}

	/**
	 * Each unclaimed stroke goes to the first line, in list order, whose zone center is close
	 * enough: strokes above the center may be up to spacingFactor zone lengths away, strokes below
	 * it less than one length. Example: center 100, length 10, factor 2: y 82 joins, y 115 does
	 * not.
	 */
	private void assignElementsToGroups() {
		List<Stroke> claimedElements = new CopyOnWriteArrayList<Stroke>();

		for (Stroke element : this.elements) {
			float yPos = element.getCenter().getY();

			Line suitableGroup = null;

			for (Iterator<Line> it = lineGroups.iterator(); it.hasNext();) {
				Line group = it.next();
				Zone range = group.getLayoutZone();

				if (yPos < range.center) {

					if (range.center - yPos < range.length * LineConstants.spacingFactor) {
						suitableGroup = group;
						break;
					}

				} else if (range.center < yPos) {

					if (yPos - range.center < range.length) {
						suitableGroup = group;
						break;
					}
				}
			}

			if (suitableGroup != null) {
				suitableGroup.addStroke (element);
				claimedElements.add(element);
			}
		}

		elements.removeAll(claimedElements);
	}

	/**
	 * The threshold is minRatio of the longest span among existing lines and new spans; example:
	 * longest 30 and ratio 0.2 keep spans of length 6 or more.
	 */
	private List<Zone> filterSpans(List<Zone> spans) {
		List<Zone> toReturn = new CopyOnWriteArrayList<Zone>();

		// Filter based off peak of lineGroups, if any...

		float globalMax = 0.0f;

		for (Line group : lineGroups)
			globalMax = (group.getLayoutZone().length > globalMax) ?
					group.getLayoutZone().length : globalMax;

		// ... or the peak in the set of strips we've just gathered

		for (Zone span : spans) {
			if (span.length > globalMax)
				globalMax = span.length;
		}

		float threshhold = LineConstants.minRatio * globalMax;

		for (Zone range : spans) {
			if (range.length >= threshhold)
				toReturn.add(range);
		}

		return toReturn;
	}

	/**
	 * Collects the words of every line, builds fresh free segments along each existing zone and
	 * pours the words into them in order. Leftover words get new rows below the last zone, spaced
	 * like the last two zones, until the page bottom. Lines left without words are dropped.
	 */
	private void regenerateGroups() {

		// Collect all of the data (word strokes)

		List<Word> removedWordList = new CopyOnWriteArrayList<Word>();
		float averageStrength = 0.0f;

		for (Line group : lineGroups) {
			averageStrength += (float) group.getLayoutZone().length;
			removedWordList.addAll(group.getWords());
		}

		// With no words at all, the block ends up with no lines.
		if (removedWordList.isEmpty()) {
			lineGroups = new CopyOnWriteArrayList<Line>();
			return;
		}

		averageStrength /= lineGroups.size();

		// Create all of the necessary nodes for all of the data collected

		List<Line> allGroupsInBlock = new CopyOnWriteArrayList<Line>();
		int lineSpacing = Integer.MAX_VALUE;

		int lastStart = Integer.MAX_VALUE;
		int lastEnd = Integer.MAX_VALUE;
		int lastCenter = Integer.MAX_VALUE;
		int lastStrength = Integer.MAX_VALUE;

		for (Line group : lineGroups) {
			Zone zone = group.getLayoutZone();
			List<Line> initialGroups =
					this.buildGroups(zone.start, (float) zone.length, zone);
			allGroupsInBlock.addAll(initialGroups);

			// Spacing is the center distance between the last two zones; example: centers 100, 130
			// and 160 give 30.
			lineSpacing =
					(lastCenter != Integer.MAX_VALUE) ?
							zone.center - lastCenter : lineSpacing;

			lastCenter = zone.center;
			lastStart = zone.start;
			lastEnd = zone.end;
			lastStrength = zone.strength;
		}

		// Fill all of the allocated baseNodes to their capacity

		for (Line newGroup : allGroupsInBlock) {
			// layoutWords returns the words it could not place, which move on to the next segment.
			removedWordList = newGroup.layoutWords(removedWordList);

			if (removedWordList.isEmpty())
				break;
		}

		// With a single zone, the spacing falls back to twice its length.
		if (lineSpacing == Integer.MAX_VALUE && lineGroups.isEmpty() == false)
			lineSpacing = lineGroups.get(0).getLayoutZone().length * 2;

		// Allocate as many new rows as necessary until all of the words
		// are in appropriate places

		while (removedWordList.isEmpty() != true) {
			// Each extra row is the last zone moved down by the spacing; example: 150..170 with
			// spacing 30 becomes 180..200.
			lastStart += lineSpacing;
			lastEnd += lineSpacing;

			if (lastStart > this.layout.getBounds().getMaxY())
				break;

			Zone newZone =
					new Zone(lastStart, lastEnd, lastStrength);

			List<Line> segments =
					this.buildGroups(newZone.start, (float) newZone.length, newZone);

			for (Line newGroup : segments) {
				removedWordList = newGroup.layoutWords(removedWordList);

				allGroupsInBlock.add(newGroup);

				if (removedWordList.isEmpty())
					break;
			}
		}

		// Snip out all of the spare line groups that never received content

		List<Line> emptyGroups = new CopyOnWriteArrayList<Line>();

		for (Line toCheck : allGroupsInBlock) {

			if (toCheck.getWords().isEmpty())
				emptyGroups.add(toCheck);
		}

		allGroupsInBlock.removeAll(emptyGroups);
		lineGroups = allGroupsInBlock;
	}

	/**
	 * Splits one row into boxes through the page's createItem, using edgeRatio of the page width
	 * as margin, step and gap; example: width 800 gives 40. Each box becomes a Line tagged with
	 * the given zone.
	 */
	private List<Line> buildGroups(float zoneStart, float zoneLength, Zone zone) {
		Bounds pageBounds = this.layout.getBounds();
		float paddingX = pageBounds.getWidth() * LineConstants.edgeRatio;
		float totalLeft = pageBounds.getMinX() + paddingX;
		float totalRight = pageBounds.getMaxX() - paddingX;
		float layoutLeft = totalLeft;

		List<Line> lineGroups = new CopyOnWriteArrayList<Line>();

		while (layoutLeft < totalRight) {
			Box displayBox = this.layout.createItem(layoutLeft, totalRight, paddingX, zoneStart, zoneLength);

			if (displayBox == null)
				break;

			Line newGroup = new Line(displayBox);
			newGroup.setZone(zone);
			lineGroups.add(newGroup);
			layoutLeft = newGroup.getRight() + paddingX;
		}

		return lineGroups;
	}

	private void expandBounds(Line group) {
		minX = Math.min(minX, group.getLeft());
		minY = Math.min(minY, group.getY());
		maxX = Math.max(maxX, group.getRight());
		maxY = Math.max(maxY, group.getBottom());
	}

	private void recalculateBounds() {
		minX = Float.MAX_VALUE;
		minY = Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE;
		maxY = -Float.MAX_VALUE;

		for (Line group : lineGroups)
			expandBounds(group);
	}

	private Bounds boundsOf(List<Word> borrowedWords) {
		float innerMaxX = -Float.MAX_VALUE;
		float innerMinY = Float.MAX_VALUE;
		float innerMinX = Float.MAX_VALUE;
		float innerMaxY = -Float.MAX_VALUE;

		for (Word word : borrowedWords) {
			innerMinX = Math.min(innerMinX, word.getMinX());
			innerMinY = Math.min(innerMinY, word.getMinY());
			innerMaxX = Math.max(innerMaxX, word.getMaxX());
			innerMaxY = Math.max(innerMaxY, word.getMaxY());
		}

		return new Bounds(innerMinX, innerMinY, innerMaxX, innerMaxY);
	}
}
