package com.belbeza.lucid.mobile.app.adapter;

public interface ItemClickListener {
	/**
	 * Receives the clicked item's id along with a byte tag for the item's type.
	 */
	public void itemClicked(byte itemType, int itemId);
}
