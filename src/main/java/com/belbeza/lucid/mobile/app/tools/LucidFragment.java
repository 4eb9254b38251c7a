package com.belbeza.lucid.mobile.app.tools;

import android.support.v4.app.Fragment;

import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.core.PlayerKey;

/**
 * Base fragment that reaches the database helper and the key through its LucidActivity.
 */
public abstract class LucidFragment extends Fragment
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
