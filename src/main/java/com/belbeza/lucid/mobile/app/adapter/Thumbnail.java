/*
 * Holds a display title and a path together with an Image subtype; the values are set only in the
 * constructor and are read back through getters.
 */
package com.belbeza.lucid.mobile.app.adapter;

import com.belbeza.lucid.mobile.core.model.Image;

public class Thumbnail<T extends Image> {
	private String title;
	private String path;
	private T image;

	public Thumbnail(String title, String path, T image) {
		this.title = title;
		this.path = path;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public T getImage() {
		return image;
	}
}
