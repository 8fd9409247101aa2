/*
 * Scores two templates point by point over their resampled lists, and only when both have the same
 * stroke count; otherwise the score is Float.MAX_VALUE.
 */
package com.torrolio.core.gesture;

import com.torrolio.core.graphics.Point;

import java.util.ArrayList;

class DirectionalMatcher extends TemplateMatcher {


    @Override
    float score(Template t1, Template t2) {
        float score = Float.MAX_VALUE;
        if (t1.getStrokeCount() == t2.getStrokeCount()) {
            ArrayList<Point> r1 = t1.getResampled();
            ArrayList<Point> r2 = t2.getResampled();
            float max2 = 0;
            int mismatch = 0;
            float sum2 = 0;
            for (int i = 0; i < r1.size(); i++) {
                Point p1 = r1.get(i);
                Point p2 = r2.get(i);
                // Pairs with different ids add nothing to the sum; each one is counted and later
                // charged the largest squared term seen.
                if (p1.getId() == p2.getId()) {
                    float dist = Point.distanceSquared(p1, p2);
                    // Squares the value returned by Point.distanceSquared.
                    float sqDist = dist * dist;
                    if (max2 < sqDist) {
                        max2 = sqDist;
                    }
                    sum2 += sqDist;
                } else {
                    mismatch++;
                }
            }
            score = sum2 + (mismatch * max2);
            float percentMismatch = (float) mismatch / (float) (r1.size());
            // For example, 10 mismatches out of 32 points is 31.25 percent, which forces
            // Float.MAX_VALUE, while 9 mismatches is 28 percent and keeps the computed score.
            if (percentMismatch >= 0.3f) {
                score = Float.MAX_VALUE;
            }
        }
        return score;
    }

    @Override
    float getRejectThreshold() {
        return Float.MAX_VALUE;
    }
}
