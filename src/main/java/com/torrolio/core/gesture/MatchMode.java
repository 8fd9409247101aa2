/*
 * Selects the matcher in Recognizer.recognize; TEMPLATE_DEFINED also uses DollarPMatcher.
 */
package com.torrolio.core.gesture;

public enum MatchMode {
    DIRECTIONAL, DOLLAR_P, TEMPLATE_DEFINED
}
