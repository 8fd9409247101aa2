/*
 * Keeps bounded undo and redo stacks of Action objects, each sized 100, and counts calls that
 * record, perform, undo or redo. Recording an action clears the redo stack. Undo and redo move one
 * action to the other stack before invoking it, then notify the optional listener.
 */
package com.torrolio.core.action;

import com.torrolio.core.util.BoundedStack;

public class ActionHistory {

    private final static int STACK_HISTORY_SIZE = 100;

    /**
     * Goes up by one on each undo, redo, record or perform call, even when undo or redo finds an
     * empty stack; performActionAndSave adds two because it also calls addActionToStack.
     */
    protected int actionCounter = 0;

    private BoundedStack<Action> undoStack = new BoundedStack<Action>(STACK_HISTORY_SIZE);
    private BoundedStack<Action> redoStack = new BoundedStack<Action>(STACK_HISTORY_SIZE);

    private ActionListener m_postActionListener = null;

    public ActionHistory() {
    }

    public ActionHistory(final int historySize) {
    }

    public int getActionCounter() {
        return actionCounter;
    }

    public void clearActionCounter() {
        actionCounter = 0;
    }

    public void addActionCounter() { actionCounter++; }

    /**
     * Returns this so the call can be chained after construction; a null listener turns
     * notifications off.
     */
    public ActionHistory setPostActionListener(ActionListener listener) {
        m_postActionListener = listener;
        return this;
    }

    /**
     * Returns null without notifying when nothing is left to undo; the action is moved to the redo
     * stack before its undo runs.
     */
    public Action undo() {
        actionCounter++;
        Action action = null;
        if (!undoStack.isEmpty()) {
            action = undoStack.pop();
            redoStack.push(action);
            action.undo();
            if (m_postActionListener != null) {
                m_postActionListener.onUndone();
            }

        }
        return action;
    }

    public Action redo() {
        actionCounter++;
        Action action = null;
        if (!redoStack.isEmpty()) {
            action = redoStack.pop();
            undoStack.push(action);
            action.redo();
            if (m_postActionListener != null) {
                m_postActionListener.onRedone();
            }

        }
        return action;
    }

    /**
     * Records an action without running it; recording starts a new branch, so any redo history is
     * discarded.
     */
    public void addActionToStack(Action action) {
        actionCounter++;
        undoStack.push(action);
        redoStack.clear();
    }

    /**
     * Runs the action without recording it, so it can never be undone through this history.
     */
    public void performAction(Action action) {
        actionCounter++;
        action.perform();
        if (m_postActionListener != null) {
            m_postActionListener.onPerformed();
        }
    }

    public void performActionAndSave(Action action) {
        actionCounter++;
        addActionToStack(action);
        action.perform();
        if (m_postActionListener != null) {
            m_postActionListener.onPerformed();
        }
    }


    /**
     * Resets the counter and both stacks but keeps the listener.
     */
    public void clear(){
        actionCounter = 0;
        undoStack.clear();
        redoStack.clear();
    }


    public static interface ActionListener{
        void onUndone();
        void onRedone();
        void onPerformed();
    }

}
