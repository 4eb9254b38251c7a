/*
 * EditText that, after whichever constructor runs, sets its typeface from the player settings: a
 * custom font loaded from the assets fonts folder, or sans serif by default.
 */
package com.belbeza.lucid.mobile.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belbeza.lucid.mobile.LucidPlayer;

/**
 * App specific EditText implementation
 */
public class LucidEditText extends EditText
{
    /**
     * ----------------------------
     * Constructor Methods
     * ----------------------------
     */

    public LucidEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The typeface is set after super returns, so it replaces any font the attributes or style
        // gave.
        initTypeFace();
    }

    public LucidEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initTypeFace();
    }

    public LucidEditText(Context context)
    {
        super(context);

        initTypeFace();
    }

    /**
     * ----------------------------
     * Private Methods
     * ----------------------------
     */

    /**
     * Here are we load the given TypeFace.
     */
    private void initTypeFace()
    {
        // Is there a custom typeface?
        if (LucidPlayer.getInstance().useCustomTypeFace()) {
            String tfName = LucidPlayer.getInstance().customTypeFaceName();
            // The asset path is fonts/ plus the configured name; every field loads a new Typeface
            // rather than sharing a cached one.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + tfName);

            setTypeface(tf, Typeface.NORMAL);
        }
        else {
            // Used whenever the player reports no custom typeface.
            setTypeface(Typeface.SANS_SERIF);
        }
    }

}
