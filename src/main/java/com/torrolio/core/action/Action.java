/*
 * Contract for an operation that can be performed, undone and redone.
 */
package com.torrolio.core.action;

public interface Action {

    void perform();

    void undo();

    void redo();

}
