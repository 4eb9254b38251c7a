package com.belbeza.lucid.mobile.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidConstants;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;

/**
 * The app's start: loads the expansion file when needed, opens the key (or lets the user pick
 * one from the key list) and hands on to the start page or the main screen.
 */
public class LauncherActivity extends LucidActivity implements KeyListFragment.KeySelectionListener {

	private final String LOG_TAG = LauncherActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LucidPlayer player = LucidPlayer.getInstance();

		if (player.getAppNeedsExpansionFile()) {
			try {
				player.initExpansionFile(this);
			}
			catch (IOException ex) {
				L.e(LOG_TAG, "initExpansionFile: " + ex.getMessage(), ex);
				showAlert(R.string.expansion_file_missing_title, ex.getMessage());
				return;
			}
		}

		// No licence service can answer here, so a key that needs a licence is refused.
		if (player.getAppNeedsLicense()) {
			showAlert(R.string.license_refused_title, getString(R.string.license_refused_message));
			return;
		}

		if (player.getKeyCount() > 1) {
			// The key list reports the tapped key to keySelected.
			setContentView(R.layout.launcher);
		}
		else {
			player.initKey();
			startKey();
		}
	}

	@Override
	public void keySelected(Key key) {
		LucidPlayer.getInstance().initKey(key);
		startKey();
	}

	/**
	 * Opens the start page when the app has one, else the main screen, and finishes.
	 */
	private void startKey() {
		LucidPlayer player = LucidPlayer.getInstance();
		Intent intent = null;

		if (player.hasStartPage()) {
			try {
				intent = new Intent(this, Class.forName(player.startPageClassName()));
			}
			catch (ClassNotFoundException ex) {
				L.e(LOG_TAG, "start page not found: " + player.startPageClassName(), ex);
			}
		}

		// Without a start page, main shows its welcome as it does when the start page opens it.
		if (intent == null) {
			intent = new Intent(this, MainActivity.class);
			intent.putExtra(LucidConstants.INTENT_ON_START, true);
		}

		startActivity(intent);
		finish();
	}

	/**
	 * Shows the message; its OK button finishes the activity, so the app goes no further.
	 */
	private void showAlert(int titleId, String message) {
		View view = View.inflate(this, R.layout.dialog_alert, null);

		TextView textView = (TextView)view.findViewById(R.id.text_view);
		textView.setText(message);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId);
		builder.setView(view);

		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		builder.create().show();
	}
}
