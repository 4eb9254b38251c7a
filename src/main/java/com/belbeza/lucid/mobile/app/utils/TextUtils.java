package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;

import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Text utility methods
 */
public class TextUtils
{
    private static final String TAG = "TextUtils";

    /**
     * Reads a whole asset as UTF-8 text. Returns an empty string when it can't be read.
     */
    public static String getTextFromAssets(Context context, String path)
    {
        String text = "";
        Reader reader = null;

        try {
            reader = new InputStreamReader(AssetsUtils.getAssetsStream(context, path), "UTF-8");

            final StringBuilder builder = new StringBuilder();
            final char[] buffer = new char[4096];
            int n;

            while ((n = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, n);
            }
            // Assigned only after the whole read, so a failure gives no partial text.
            text = builder.toString();
        }
        catch (IOException e) {
            L.w(TAG, "unable to read asset: " + path, e);
        }
        finally {
            IOUtils.closeQuietly(reader);
        }

        return text;
    }
}
