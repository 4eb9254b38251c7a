/*
 * Pages sideways through every state of one feature, one StateFragment per page, opening at the
 * state whose id came in the intent. The feature is found from that state id, and its state ids go
 * into mStateIds, which the adapter uses for its count and to build each page. Checkbox changes in
 * the pages come back through onStateSelected and select or unselect the state on the player key.
 * While resumed, the activity listens for entity discarded and restored events and shows a custom
 * toast with the counts.
 */
package com.belbeza.lucid.mobile.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.StateSelectionListener;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.utils.L;

import java.sql.SQLException;
import java.util.List;

public class StatePagerActivity extends LucidActivity implements StateSelectionListener, AppEventManager.AppEventListener {
	
	private final String LOG_TAG = StatePagerActivity.class.getSimpleName();
	
	private StatePagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private List<Integer> mStateIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.state_pager);

		// -1 marks a missing extra; it is still passed to the DAO lookup, but the pager is moved
		// to a page only when an id was given.
		int stateId = getIntent().getIntExtra("state_id", -1);
		
		try {
			int featureId = getHelper().getStateDao().getFeatureId(stateId);
			// If either query throws, mStateIds stays null and the adapter reports no pages.
			mStateIds = getHelper().getStateDao().getStateIdsForFeature(featureId);
		} catch (SQLException e) { }

		mPagerAdapter = new StatePagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager)findViewById(R.id.view_pager);
		mViewPager.setAdapter(mPagerAdapter);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.features);
		
		if (LucidPlayer.getInstance().useCustomTypeFace()) {
			initActionBarTypeFace();
		}
		
		if (stateId != -1 && mStateIds != null) {
			// The pager opens at the state's place in the feature's list; a list holding ids 7, 9
			// and 12 with an intent id of 9 gives page 1.
			int pos = mStateIds.indexOf(stateId);
			mViewPager.setCurrentItem(pos);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				success = true;
				break;
			default:
				success = super.onOptionsItemSelected(item);
				break;
		}
		return success;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Listeners are registered on resume and removed on pause, so toasts appear only while
		// this screen is in front.
		getPlayerKey().registerEventListener(this, AppEvent.ENTITIES_DISCARDED);
		getPlayerKey().registerEventListener(this, AppEvent.ENTITIES_RESTORED);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getPlayerKey().unregisterEventListener(this);
	}
	
	private class StatePagerAdapter extends FragmentPagerAdapter {

		public StatePagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			L.d(LOG_TAG, "getItem, position: " + position);
			// Each page builds its fragment from a state id alone, which the fragment keeps in its
			// arguments.
			int stateId = mStateIds.get(position);
			return StateFragment.newInstance(stateId);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			L.d(LOG_TAG, "destroyItem, position: " + position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return mStateIds != null ? mStateIds.size() : 0;
		}
		
	}
	
	@Override
	public void onStateSelected(int stateId, boolean selected) {
		if (selected) {
        	getPlayerKey().selectState(getApplicationContext(), stateId);
        } else {
        	getPlayerKey().unselectState(getApplicationContext(), stateId);
        }
	}
	
	@Override
	public void onEvent(String key, AppEvent event) {
		if (AppEvent.ENTITIES_DISCARDED.equals(key) || AppEvent.ENTITIES_RESTORED.equals(key)) {
			
			String verb = AppEvent.ENTITIES_DISCARDED.equals(key) ? "discarded" : "restored";
			// The event value is read as an Integer count of affected entities.
			int eventCount = (Integer) event.getValue();
			int entitiesRemaining = getPlayerKey().getEntitiesRemainingCount();
			
			StringBuilder builder = new StringBuilder();
			// Only counts above 1 use the plural: 1 with four left gives 1 entity discarded, 4
			// remaining, 3 gives 3 entities restored, and a count of 0 reads 0 entities.
			builder.append(eventCount + (eventCount > 1 ?  " entities " : " entity ") + verb);
			builder.append(", " + entitiesRemaining + " remaining");
			
			showToastMessage(builder.toString());
		}
	}
	
	private void showToastMessage(final String message) {
		
		// The toast view comes from toast_layout, and the message goes into its text view.
		View layout = getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		
		Toast toast = new Toast(getApplicationContext());
		// The toast sits at the bottom of the screen, offset 50 pixels upward, for the short
		// duration.
		toast.setGravity(Gravity.BOTTOM, 0, 50);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
	
}
