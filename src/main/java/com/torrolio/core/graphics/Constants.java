/*
 * Holds a package-wide default size of 5, in a field that is not final.
 */
package com.torrolio.core.graphics;

class Constants {
	static int defaultSize = 5;
}
