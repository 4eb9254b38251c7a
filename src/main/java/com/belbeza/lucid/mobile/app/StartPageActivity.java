package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;

public class StartPageActivity extends LucidActivity {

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
	
	/**
	 * Opens MainActivity 1500 ms after every resume, with on_start set to true. Each return to
	 * this screen schedules another launch.
	 */
	protected void doResume() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(StartPageActivity.this, MainActivity.class);
				intent.putExtra("on_start", true);
				startActivity(intent);
			}
		}, 1500);
	}
	
}
