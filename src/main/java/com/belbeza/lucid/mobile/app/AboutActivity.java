/*
 * Shows an about screen: HTML read through TextUtils from resources/about.htm is rendered into a
 * TextView with clickable links, and the action bar's up button closes the activity. Logo views
 * open a browser on a URL taken from a string resource named after the view's tag plus "_url".
 */
package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.text.ListTagHandler;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.utils.L;

public class AboutActivity extends LucidActivity {

    private final String LOG_TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // use about content view
        setContentView(R.layout.about);

        // load about html (raw)
        TextView about = (TextView)findViewById(R.id.about_content);
        // Guarded because the layout may not contain about_content; then nothing is loaded.
        if (about != null) {
            String html = TextUtils.getTextFromAssets(this, "resources/about.htm");
            // The tag handler receives tags Html does not handle itself; the null image getter
            // means no images are fetched.
            about.setText(Html.fromHtml(html, null, new ListTagHandler()));
            // Without LinkMovementMethod the link spans would render but not respond to taps.
            about.setMovementMethod(LinkMovementMethod.getInstance());
        }

        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, whose android.R.id.home click is handled in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.about);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes this activity, returning to whatever launched it.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Example: a view tagged "partner" looks up the string resource partner_url; getIdentifier
     * returns 0 when no such resource exists, so the click is only logged.
     */
    public void onLogoClick(View view) {
        Object viewTag = view.getTag();
        if (viewTag == null) {
            L.w(LOG_TAG, "onLogoClick, view has null tag!");
        } else {
            // get logo tag
            String logoTag = view.getTag().toString();
            // get logo url string resource identifier (<tag>_url)
            int urlRefId = getResources().getIdentifier(logoTag + "_url", "string", getPackageName());
            // if the identifier cannot be found, just exit
            if (urlRefId == 0) {
                L.i(LOG_TAG, "onLogoClick, unable to find logo url resourceId");
            } else {
                // lookup url
                String url = getResources().getString(urlRefId);
                L.d(LOG_TAG, "onLogoClick, url: " + url);
                // open url in browser
                Intent i = new Intent(Intent.ACTION_VIEW);
                // BROWSABLE limits the intent to activities that accept links opened from a
                // browser.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // Reads the same resource again, so the data equals url.
                i.setData(Uri.parse(getString(urlRefId)));
                startActivity(i);
            }
        }
    }

}
