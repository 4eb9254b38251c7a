package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.belbeza.lucid.mobile.LucidConstants;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;

public class StartPageActivity extends LucidActivity {

	private final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_page);
		if (LucidPlayer.getInstance().useCustomTypeFace()) {
			initActionBarTypeFace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		doResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Opens MainActivity 1500 ms after a resume, with on_start set to true, and finishes. Leaving
	 * this screen earlier cancels the launch; a resume schedules it again.
	 */
	protected void doResume() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(StartPageActivity.this, MainActivity.class);
				intent.putExtra(LucidConstants.INTENT_ON_START, true);
				startActivity(intent);
				finish();
			}
		}, 1500);
	}
	
}
