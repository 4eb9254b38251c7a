package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.core.utils.L;

/**
 * Type face utility methods
 */
public class TypeFaceUtils
{
    //-- ----------------------------- --//
    //-- Constants
    //-- ----------------------------- --//

    // TAG
    private static final String TAG = "TypeFaceUtils";

    //-- ----------------------------- --//
    //-- Static Variables
    //-- ----------------------------- --//

    private static Typeface tf; // The custom typeface

    /**
     * ----------------------------
     * Private Methods
     * ----------------------------
     */

    /**
     * Here are we load the given TypeFace.
     */
    private static void initTypeFace(Context context)
    {
        String tfName = LucidPlayer.getInstance().customTypeFaceName();
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + tfName);
    }

    /**
     * Apply the given type face.
     */
    public static void applyTypeFace(Context context, TextView textView)
    {
        // Is there a custom typeface?
        if (LucidPlayer.getInstance().useCustomTypeFace()) {
            // Loaded once per process using the first caller's context, then shared by every later
            // view. When custom fonts are off, views keep their current font.
            if (tf == null) {
                initTypeFace(context);
            }

            // The font is still loaded for a null view. Only the assignment is skipped, and a
            // warning is logged.
            if (textView == null) {
                L.w(TAG, "invalid view, null");
            }
            else {
                textView.setTypeface(tf);
            }
        }
    }
}
