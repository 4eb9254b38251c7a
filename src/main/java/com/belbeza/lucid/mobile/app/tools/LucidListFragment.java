package com.belbeza.lucid.mobile.app.tools;

import android.support.v4.app.ListFragment;

import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.core.PlayerKey;

/**
 * Base list fragment that reaches the database helper and the key through its LucidActivity.
 */
public abstract class LucidListFragment extends ListFragment
{
    public DatabaseHelper getHelper()
    {
        return ((LucidActivity) getActivity()).getHelper();
    }

    public PlayerKey getPlayerKey()
    {
        return ((LucidActivity) getActivity()).getPlayerKey();
    }
}
