package com.torrolio.core.graphics;

import com.torrolio.core.graphics.shape.Polyline;
import java.util.List;

/**
 * Allows clients to get chunks from a Polyline.
 */
public class PointBatch {
	public int index;

	/** The offset into the source's point list from which the next chunk starts. */
	public int offset = 0;

	/** The source polyline for this point batch. */
	public Polyline source;
	
	/**
	 * Returns a view from offset up to the last point, excluding it. Later calls return empty
	 * lists, and an empty source throws.
	 */
	public List<Point> nextChunk() {
		int end = source.getPoints().size() - 1;
		List<Point> part = source.getPoints().subList(offset, end );
		offset = end;
		return part;
	}
}
