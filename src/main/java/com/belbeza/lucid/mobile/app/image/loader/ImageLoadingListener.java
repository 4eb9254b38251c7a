package com.belbeza.lucid.mobile.app.image.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Told when an image starts and finishes loading into a view.
 */
public interface ImageLoadingListener {

    void onLoadingStarted(String path, ImageView view);

    void onLoadingComplete(String path, ImageView view, Bitmap bitmap);

}
