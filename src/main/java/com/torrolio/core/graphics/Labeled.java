/*
 * Gives access to the TextLabel that an element displays.
 */
package com.torrolio.core.graphics;

public interface Labeled {
    TextLabel getLabel();
}
