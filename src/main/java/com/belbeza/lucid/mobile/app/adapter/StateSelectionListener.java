package com.belbeza.lucid.mobile.app.adapter;

public interface StateSelectionListener {
	/**
	 * Reports the new on or off state for the item at position.
	 */
	public void onStateSelected(int position, boolean state);
}
