/*
 * Reads a raw resource as text, line by line, into one CharSequence, and returns an empty string
 * when reading fails.
 */
package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;

import com.belbeza.lucid.mobile.core.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Implements some commonly used I/O utilities
 */
public class ResourceUtils
{
    public static CharSequence readFile(Context context, int resourceId)
    {
        // Remains the empty string if an IOException occurs, so any lines already read are
        // discarded.
        CharSequence buffer = "";
        BufferedReader reader = null;
        final InputStream is = context.getResources().openRawResource(resourceId);

        try {
            reader = new BufferedReader(new InputStreamReader(is));

            // Read all lines
            final StringBuilder builder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets one newline back: "a\r\nb" comes
                // back as "a\nb\n", with a newline added at the end.
                builder.append(line).append('\n');
            }
            buffer = builder;
        }
        catch (IOException e) {
            /* ignore the error */
        }
        finally {
            // Closing the reader also closes the raw resource stream beneath it.
            IOUtils.closeQuietly(reader);
        }

        return buffer;
    }
}
