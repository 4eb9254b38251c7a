/*
 * CheckedTextView whose three constructors each end by setting a typeface from the player
 * settings: a custom font from the assets fonts folder, or sans serif when none is set.
 */
package com.belbeza.lucid.mobile.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.belbeza.lucid.mobile.LucidPlayer;

/**
 * App specific CheckedTextView implementation
 */
public class LucidCheckedTextView extends CheckedTextView
{
    /**
     * ----------------------------
     * Constructor Methods
     * ----------------------------
     */

    public LucidCheckedTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initTypeFace();
    }

    public LucidCheckedTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initTypeFace();
    }

    public LucidCheckedTextView(Context context)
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
            // The player's font name is joined to the fonts/ folder, so a name of x.ttf loads
            // fonts/x.ttf; each view creates its own Typeface, whereas TypeFaceUtils caches one.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + tfName);

            // NORMAL style uses the font as loaded, with no synthetic bold or italic.
            setTypeface(tf, Typeface.NORMAL);
        }
        else {
            // Sans serif is set explicitly, so the view does not keep a font chosen by its style.
            setTypeface(Typeface.SANS_SERIF);
        }
    }

}
