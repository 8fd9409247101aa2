/*
 * Caps how many pages PageList.nextPage may create; the cap is mutable.
 */
package com.torrolio.core.graphics;

public class PageLimits {

    public static int maxPages = 10;
}
