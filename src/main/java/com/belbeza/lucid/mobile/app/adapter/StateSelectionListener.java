package com.belbeza.lucid.mobile.app.adapter;

public interface StateSelectionListener {
	/**
	 * Reports whether the state with this id is now selected.
	 */
	public void onStateSelected(int stateId, boolean selected);
}
