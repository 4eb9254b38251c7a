/*
 * TextView that, after each of its three constructors, sets its typeface from the player settings:
 * a custom font read from the assets fonts folder, or sans serif otherwise.
 */
package com.belbeza.lucid.mobile.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;

/**
 * App specific TextView implementation
 */
public class LucidTextView extends TextView
{
    /**
     * ----------------------------
     * Constructor Methods
     * ----------------------------
     */

    public LucidTextView(Context context)
    {
        super(context);

        // Set after super, so the typeface overrides any font from XML attributes or the default
        // style.
        initTypeFace();
    }

    public LucidTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initTypeFace();
    }

    public LucidTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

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
            // The configured name is joined to fonts/ inside the assets; each view builds its own
            // Typeface instead of reusing the one TypeFaceUtils caches.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + tfName);

            // NORMAL keeps the loaded font without fake bold or skew.
            setTypeface(tf, Typeface.NORMAL);
        }
        else {
            setTypeface(Typeface.SANS_SERIF);
        }
    }

}
