/*
 * Shows the help screen as HTML text read from the asset resources/howto.htm. It renders the text
 * with Html.fromHtml and a ListTagHandler for list tags, and it makes links tappable through
 * LinkMovementMethod. The action bar's Up button finishes the activity.
 */
package com.belbeza.lucid.mobile.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.text.ListTagHandler;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.TextUtils;

public class HowtoActivity extends LucidActivity {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.howto);
		
		// set text for how-to views
		
		TextView textView = (TextView)findViewById(R.id.content);
		
		if(textView != null) {
			String text = TextUtils.getTextFromAssets(this, "resources/howto.htm");
			textView.setText(Html.fromHtml(text, null, new ListTagHandler()));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.howto);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Finishing returns to whichever screen opened this one, rather than going to a
				// fixed parent.
				finish();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
}
