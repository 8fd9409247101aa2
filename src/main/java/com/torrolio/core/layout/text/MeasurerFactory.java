/*
 * Supplies a TextMeasurer for a given FontSpec.
 */
package com.torrolio.core.layout.text;

public interface MeasurerFactory {
        public TextMeasurer getFont(FontSpec spec);
}
