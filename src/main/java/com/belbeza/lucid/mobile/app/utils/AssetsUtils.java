/*
 * Opens an asset by its path inside the app's assets and returns the stream, which the caller must
 * close.
 */
package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements some commonly used I/O utilities
 */
public class AssetsUtils
{
    public static InputStream getAssetsStream(Context context, String path) throws IOException
    {
        InputStream inputStream;

        try {
            inputStream = context.getAssets().open(path);
        }
        catch (IOException e) {
            // Rethrown unchanged, so callers see the asset manager's own IOException, for example
            // when no asset has that path.
            throw e;
        }

        return inputStream;
    }
}
