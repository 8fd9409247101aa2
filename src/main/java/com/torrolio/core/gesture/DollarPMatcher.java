/*
 * Compares two templates as point clouds. The score is the smallest weighted greedy matching cost
 * over several start points, taken in both directions.
 */
package com.torrolio.core.gesture;

import com.torrolio.core.graphics.Point;

import java.util.ArrayList;
import java.util.logging.Logger;

class DollarPMatcher extends TemplateMatcher {
	private final Logger logger = Logger.getLogger(DollarPMatcher.class
			.getName());

	@Override
	float score(Template t1, Template t2) {
		float score = Float.POSITIVE_INFINITY;
		// Copies the reference's ordered flag onto the input. setOrdered alone does not rebuild
		// the cache, so the next call does that.
		if (t2.isOrdered()) {
			t1.setOrdered(true);
		} else {
			t1.setOrdered(false);
		}

		// Empties the cached list in place and resamples with the new ordered flag.
		ArrayList<Point> p1 = t1.resampleFresh(true);

		ArrayList<Point> p2 = t2.getResampled();

		int pn = p1.size();

		float eps = 0.5f;
		// The step is the floor of the square root of the point count; 32 points give step 5, so
		// starts 0, 5, 10 up to 30, which is seven starts.
		float step = (float) Math.floor(Math.pow(pn, 1.0f - eps));

		for (float i = 0; i < pn; i += step) {
			float d1 = cloudDistance(p1, p2, (int) i);
			float d2 = cloudDistance(p2, p1, (int) i);

			float cloudScore = Math.min(d1, d2);
			score = Math.min(score, cloudScore);
		}

		return score;
	}

	@Override
	float getRejectThreshold() {
		return 4.0f;
	}

	/**
	 * Expects p2 to have at least as many points as p1. Each pass claims one unmatched p2 point,
	 * so after pCount passes every slot is claimed.
	 */
	private float cloudDistance(ArrayList<Point> p1, ArrayList<Point> p2,
			int startIndex) {

		int pCount = p1.size();
		boolean[] matched = new boolean[pCount];

		System.out.println("pointCount is: " + pCount);

		for (int i = 0; i < pCount; i++) {
			matched[i] = false;
		}

		/**
		 * for each point in p1, find the closest point in p2 and tally up the
		 * closest distance followed by the starting point + 1 until back to the
		 * starting point.
		 */
		float sum = 0f;
		int i = startIndex;
		int index = -1;
		int j = 0;
		do {
			index = -1;
			float minDist = Float.POSITIVE_INFINITY;
			for (j = 0; j < matched.length; j++) {
				if (!matched[j]) {
					float dist = Point.distanceSquared(p1.get(i), p2.get(j));

					if (dist < minDist) {
						minDist = dist;
						index = j;
					}
				}
			}

			matched[index] = true;
			// The k-th point visited after startIndex weighs 1 - k/pCount; with 32 points the
			// first weighs 1 and the last 1/32, so early matches dominate.
			float weight = 1f
					- ((i - startIndex + pCount) % pCount / (float) pCount);

			sum += weight * Math.sqrt(minDist);
			i = (i + 1) % pCount;

		} while (i != startIndex);

		return sum;
	}

}
