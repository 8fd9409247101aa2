/*
 * Orders recognition results by ascending scale, returning -1, 0 or 1; each raw argument is cast
 * to RecognitionResult.
 */
package com.torrolio.core.gesture;

import java.util.Comparator;

class ScaleComparator implements Comparator {

    @Override
    public int compare(final Object o1, final Object o2) {
      return this.compareScale((RecognitionResult) o1, (RecognitionResult) o2);
    }

    public int compareScale(final RecognitionResult x, final RecognitionResult y) {
      return x.getScale() < y.getScale() ? -1 : (x.getScale() > y.getScale() ? 1 : 0);
    }
}
