/*
 * Checkbox that acts as its own click listener and reports its state id and checked state to a
 * StateSelectionListener on each click. The id and listener are set from outside, typically by an
 * adapter reusing the view.
 */
package com.belbeza.lucid.mobile.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.belbeza.lucid.mobile.app.adapter.StateSelectionListener;

/**
 * The StateCheckBox is simply a checkbox that updates the
 * given state based on its id and selection state.
 */
public class StateCheckBox extends CheckBox implements
        View.OnClickListener
{
    /**
     * Internal Fields
     */

    private int mStateId;
    private StateSelectionListener mStateSelectionListener;

    /**
     * --------------------------
     * Constructor Methods
     * --------------------------
     */

    public StateCheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Each constructor registers the box as its own click listener; a later setOnClickListener
        // call would replace it and end the state reports.
        setOnClickListener(this);
    }

    public StateCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOnClickListener(this);
    }

    public StateCheckBox(Context context)
    {
        super(context);

        setOnClickListener(this);
    }

    /**
     * --------------------------
     * CheckBox Callback Methods
     * --------------------------
     */

    @Override
    public void onClick(View view)
    {
        // Update the state selection
        if (mStateSelectionListener != null) {
            // CheckBox toggles before click listeners run, so isChecked already gives the new
            // state: clicking an unchecked box reports true.
            mStateSelectionListener.onStateSelected(mStateId, isChecked());
        }
    }

    /**
     * --------------------------
     * Getter/Setter Methods
     * --------------------------
     */

    public void setStateId(int id)
    {
        // Defaults to 0 until set, so set it before the box can be clicked or clicks report id 0.
        mStateId = id;
    }

    public void setStateSelectionListener(StateSelectionListener listener)
    {
        // Null is allowed; clicks then only toggle the box.
        mStateSelectionListener = listener;
    }
}
