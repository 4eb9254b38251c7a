/*
 * Generic callback that is handed the thumbnail object that was clicked.
 */
package com.belbeza.lucid.mobile.app.adapter;

public interface ThumbnailClickListener<T> {
	public void thumbnailClicked(T thumbnail);
}
