/*
 * Marker subtype of Action that adds no methods of its own.
 */
package com.torrolio.core.action;

public interface UndoableAction extends Action {
}
