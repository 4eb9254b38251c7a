package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;

/**
 * Drawable utility methods
 */
public class DrawableUtils
{
    /**
     * The dp value in pixels for the screen's density, rounded.
     */
    public static int getDensityPixels(Context context, int dp)
    {
        final float density = context.getResources().getDisplayMetrics().density;

        return (int) (dp * density + 0.5f);
    }
}
