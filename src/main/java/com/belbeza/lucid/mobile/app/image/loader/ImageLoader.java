package com.belbeza.lucid.mobile.app.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images from the assets, or from the expansion file when the config says so, into image
 * views. Loading runs on the calling thread.
 */
public class ImageLoader {

    private static final String LOG_TAG = ImageLoader.class.getSimpleName();

    private static ImageLoader instance;

    private Context context;
    private ImageLoaderConfig config;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void init(Context context, ImageLoaderConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }

    /**
     * Shows the image at its full size.
     */
    public void loadImage(String path, ImageView view) {
        loadImage(path, view, 0);
    }

    /**
     * Shows the image scaled down to about size pixels on its shorter side; a size of 0 or less
     * keeps the full size. On failure the view keeps what it showed, or nothing when the config
     * resets the view first.
     */
    public void loadImage(String path, ImageView view, int size) {
        if (config.resetViewBeforeLoading) {
            view.setImageDrawable(null);
        }

        Bitmap bitmap = decodeImage(path, size);

        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    private Bitmap decodeImage(String path, int size) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            if (size > 0) {
                // A bounds pass first, to pick the sample size.
                options.inJustDecodeBounds = true;
                decodeStream(path, options);
                options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, size);
                options.inJustDecodeBounds = false;
            }

            bitmap = decodeStream(path, options);

            if (bitmap == null) {
                L.w(LOG_TAG, "unable to decode image: " + path);
            }
        } catch (IOException e) {
            L.e(LOG_TAG, "unable to read image: " + path, e);
        }

        return bitmap;
    }

    private Bitmap decodeStream(String path, BitmapFactory.Options options) throws IOException {
        InputStream is = openStream(path);
        try {
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private InputStream openStream(String path) throws IOException {
        if (!config.useExpansionFile) {
            return context.getAssets().open(path);
        }

        InputStream is = LucidPlayer.getInstance().getExpansionFile().getInputStream(path);
        if (is == null) {
            throw new FileNotFoundException("not in expansion file: " + path);
        }
        return is;
    }

    /**
     * The largest power of two that keeps both sides at least size pixels.
     */
    private static int getSampleSize(int width, int height, int size) {
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= size && height / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

}
