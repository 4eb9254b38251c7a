/*
 * Callback interface that receives the position of a selected image.
 */
package com.belbeza.lucid.mobile.app.adapter;

public interface ImageSelectionListener {
	public void onImageSelected(int position);
}
