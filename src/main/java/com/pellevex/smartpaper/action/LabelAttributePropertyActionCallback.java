package com.pellevex.smartpaper.action;

import com.pellevex.smartpaper.action.network.LabelAttributeMessage;
import com.torrolio.core.action.UndoableAction;
import com.torrolio.core.graphics.Labeled;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkUserActionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * This listener keeps track of label attribute changes before and after the property changes happen.
 * Thus it is possible to perform undo and redo operations by rolling
 * back and applying forward these changes. Covers font size and font color.
 *
 */
public class LabelAttributePropertyActionCallback implements UndoableAction, NetworkUserActionCallback {

	List<LabelAttributeState> m_preStates = new ArrayList<LabelAttributeState>();
	List<LabelAttributeState> m_postStates = new ArrayList<LabelAttributeState>();

	/**
	 * Returns the live list, not a copy.
	 */
	public List<LabelAttributeState> getPreStates() {
		return m_preStates;
	}

	/**
	 * Call once per label before changing it. Labels not passed here are not captured, so their
	 * changes are not undone.
	 */
	public void saveState(Labeled labelUnit) {
		m_preStates.add(new LabelAttributeState(labelUnit));
	}

	public void preAction() {

	}

	/**
	 * Call after the changes. Post states are built from the same labels, in the same order as the
	 * pre states.
	 */
	public void postAction() {
		for (LabelAttributeState state : m_preStates) {
			m_postStates.add(new LabelAttributeState(state.m_labelUnit));
		}
	}

	@Override
	public void perform() {

	}

	@Override
	public void undo() {
		for (LabelAttributeState state : m_preStates) {
			state.restoreState();
		}

	}

	@Override
	public void redo() {
		for (LabelAttributeState state : m_postStates) {
			state.restoreState();
		}
	}

	@Override
	public INetworkUserAction getPerformNetworkUserAction() {
		return new LabelAttributeMessage(m_preStates);
	}

	@Override
	public INetworkUserAction getUndoNetworkUserAction() {
		return new LabelAttributeMessage(m_preStates);
	}

	@Override
	public INetworkUserAction getRedoNetworkUserAction() {
		return new LabelAttributeMessage(m_postStates);
	}
}
