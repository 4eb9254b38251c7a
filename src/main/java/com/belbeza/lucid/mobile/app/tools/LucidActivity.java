/*
 * Base activity that gives its subclasses the application object, the player key, a database
 * helper and typeface helpers for text views. getHelper fetches the helper from the player
 * singleton on first use, and onDestroy hands it back. After onDestroy the destroyed flag makes
 * getHelper throw rather than fetch a new helper. initActionBarTypeFace finds the action bar title
 * view by platform level and passes it to TypeFaceUtils.
 */
package com.belbeza.lucid.mobile.app.tools;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.app.utils.TypeFaceUtils;
import com.belbeza.lucid.mobile.core.PlayerKey;

public abstract class LucidActivity extends ActionBarActivity
{
    /**
     * ---------------------------
     * Instance Variables
     * ---------------------------
     */

    private boolean created;
    private boolean destroyed;
    /**
     * Volatile, so a helper written on one thread is seen by others; null means not yet fetched or
     * already released.
     */
    private volatile DatabaseHelper helper;

    /**
     * ---------------------------
     * Getter/Setter Methods
     * ---------------------------
     */

    public LucidPlayer getLucidApplication()
    {
        return (LucidPlayer) getApplication();
    }

    public PlayerKey getPlayerKey()
    {
        return getLucidApplication().getPlayerKey();
    }

    /**
     * Lazily obtains the database helper from the player.
     */
    public DatabaseHelper getHelper()
    {
        if (helper == null) {
            // This runs only when no helper is held, so a call after onDestroy fails instead of
            // fetching a helper that nothing would hand back.
            if (destroyed) {
                throw new IllegalStateException("onDestroy called!");
            }
            helper = LucidPlayer.getInstance().getDatabaseHelper(this);
        }
        return helper;
    }

    /**
     * ---------------------------
     * Framework Methods Override
     * ---------------------------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        created = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The null check skips the hand-back when getHelper was never called during this
        // activity's life.
        if (helper != null) {
            releaseHelper();
        }

        destroyed = true;
    }

    /**
     * We hand the helper instance back to the player.
     */
    protected void releaseHelper()
    {
        try {
            LucidPlayer.getInstance().releaseDatabaseHelper(helper);
        }
        finally {
            // Cleared in finally so the reference is dropped even when the release call throws.
            helper = null;
        }
    }

    /**
     * ---------------------------
     * Common Methods
     * ---------------------------
     */

    protected void initActionBarTypeFace()
    {
        final int actionBarTitleId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb the title is the platform's own view, looked up by name;
            // getIdentifier returns 0 when no such id exists, and the check below skips that case.
            actionBarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
        }
        else {
            actionBarTitleId = R.id.action_bar_title;
        }

        // Make sure we have a valid resource ID
        if (actionBarTitleId != 0) {
            // findViewById can return null when the title is not in the layout; TypeFaceUtils logs
            // a warning for null while a custom typeface is on.
            TextView tv = (TextView) findViewById(actionBarTitleId);
            TypeFaceUtils.applyTypeFace(this, tv);
        }
    }

    protected void applyTypeFace(TextView textView)
    {
        // Make sure we have a valid instance
        if (textView != null) {
            TypeFaceUtils.applyTypeFace(this, textView);
        }
    }
}
