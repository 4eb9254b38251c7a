/*
 * Runs the main screen: a three-page ViewPager of fragments and a navigation drawer whose rows
 * switch pages, switch keys or run actions such as restart and find-best. onCreate builds the
 * drawer once from the LucidPlayer singleton, and its counts are refreshed on each resume and on
 * each key event. Events from the current player key arrive only between onResume and onPause;
 * they become toast messages and drop the cached find-best result. Find-best and key switching run
 * in AsyncTasks whose UI-thread callbacks move the pager, scroll the features fragment or restart
 * the key.
 */
package com.belbeza.lucid.mobile.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbeza.lucid.mobile.LucidConstants;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.ItemClickListener;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.utils.L;

import java.util.List;

/**
 * ItemClickListener callbacks open detail activities, and AppEventListener callbacks turn key
 * events into toasts and drawer refreshes.
 */
public class MainActivity extends LucidActivity implements
		LucidConstants, ItemClickListener, AppEventManager.AppEventListener {

	public static final String DO_INIT_KEY = "do_init";

	protected final String LOG_TAG = this.getClass().getSimpleName();

	/**
	 * getCount returns this page count, and onCreate keeps VIEW_COUNT - 1 = 2 pages offscreen, so
	 * all three fragments stay alive while the user swipes.
	 */
	public static final int VIEW_COUNT = 3;

	public static final int KEY_GROUP_ID = 100;

	/**
	 * Request code for SettingsActivity; onActivityResult reads the needs_restart flag only for
	 * this code.
	 */
	private static final int SETTINGS_PAGE = 1;

	/**
	 * Pager positions.
	 */

	public static final int PAGER_FEATURES_CHOSEN = 0;
	public static final int PAGER_FEATURES_AVAILABLE = 1;
	public static final int PAGER_ENTITIES_REMAINING = 2;

	/**
	 * List positions.
	 */

	public static final int LIST_FEATURES_AVAILABLE = 0;
	/**
	 * List indices give the drawer order, which differs from pager order: LIST_FEATURES_AVAILABLE
	 * 0 maps to pager page 1 and LIST_FEATURES_CHOSEN 1 maps to pager page 0, as getViewPagerIndex
	 * shows.
	 */
	public static final int LIST_FEATURES_CHOSEN = 1;
	public static final int LIST_ENTITIES_REMAINING = 2;

	public static final int LIST_SETTINGS = Integer.MAX_VALUE - 2;

	public static final int LIST_ABOUT = 3;

	/**
	 * Title of the current page, kept so that onDrawerClosed can put it back after the open drawer
	 * showed the app name.
	 */
	private CharSequence mTitle;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private FindBestTask mFindBestTask;

	private ListView mDrawerList;
	private DrawerListAdapter mDrawerAdapter;

	private ViewPager mViewPager;
	/**
	 * Pager index shown at start, after a restart and as the back-press target; onCreate replaces
	 * it when the player supplies a default list index.
	 */
	private int mDefaultViewIndex = PAGER_FEATURES_AVAILABLE;

	private FeaturesChosenFragment featuresChosenFragment;
	private FeaturesAvailableFragment featuresAvailableFragment;
	private EntitiesRemainingFragment entitiesRemainingFragment;

	/**
	 * Cached find-best result, a list of feature ids, with mBestPos as the cursor into it; null
	 * means the next find-best recomputes, and mBestPos is -1 right after computing so the first
	 * nextBest lands on 0.
	 */
	private List<Integer> mBestList;
	private int mBestPos;
	/**
	 * True while FindBestTask shows its spinner; doFindBest and doRestart return early while it is
	 * set.
	 */
	private boolean mInFindBest;

	/**
	 * Set from the SettingsActivity result and acted on in onResume, which runs after
	 * onActivityResult; restartKey clears it.
	 */
	private boolean needsRestart;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		mViewPager = (ViewPager)findViewById(R.id.view_pager);
		mViewPager.setOffscreenPageLimit(VIEW_COUNT - 1);

		// NavigationAdapter.getItem hands out these prebuilt fragments, but after recreation the
		// pager may reuse its restored fragments instead, as instantiateItem handles.
		featuresChosenFragment = new FeaturesChosenFragment();
		featuresAvailableFragment = new FeaturesAvailableFragment();
		entitiesRemainingFragment = new EntitiesRemainingFragment();

		FragmentManager fm = getSupportFragmentManager();

		mViewPager.setAdapter(new NavigationAdapter(fm));
		mViewPager.setOnPageChangeListener(new NavigationListener());

		mDrawerAdapter = new DrawerListAdapter(this);
		
		// With more than one key the top header shows the selected key's title, and SelectKeyTask
		// relies on this header staying at adapter position 0 when it renames it.
		if (LucidPlayer.getInstance().getKeyCount() > 1) {
			mDrawerAdapter.add(new HeaderDrawerItem(
					getSelectedKey().getTitle()));
		} else {
			mDrawerAdapter.add(new HeaderDrawerItem(
					getString(R.string.menu_status)));			
		}

		// Rows are added in LIST_* order, and each ViewDrawerItem keeps a list index, not a pager
		// index.
		mDrawerAdapter.add(new ViewDrawerItem(LIST_FEATURES_AVAILABLE));
		mDrawerAdapter.add(new ViewDrawerItem(LIST_FEATURES_CHOSEN));
		mDrawerAdapter.add(new ViewDrawerItem(LIST_ENTITIES_REMAINING));

		// Key rows appear only when there is more than one key, and each carries its id for
		// selectKey.
		if (LucidPlayer.getInstance().getKeyCount() > 1) {
			mDrawerAdapter.add(new HeaderDrawerItem(
					getString(R.string.menu_keys)));

			List<Key> keys = LucidPlayer.getInstance().getKeys();
			for (Key key: keys) {
				mDrawerAdapter.add(new KeyDrawerItem(key.getId(), 
						key.getTitle()));
			}
		}

		mDrawerAdapter.add(new DividerDrawerItem());

		// Action names are matched case-insensitively in DrawerListListener, so any new action
		// must use a name those string checks know.
		mDrawerAdapter.add(new ActionDrawerItem("restart",
				R.drawable.ic_restart, R.string.restart));

		mDrawerAdapter.add(new ActionDrawerItem("find_best",
				R.drawable.ic_find_best, R.string.find_best));

		if (LucidPlayer.getInstance().hasHowtoPage()) {
			mDrawerAdapter.add(new ActionDrawerItem("howto",
					R.drawable.ic_howto, R.string.howto));
		}

		mDrawerAdapter.add(new ActionDrawerItem("about", 
				R.drawable.ic_about, R.string.about));

		mDrawerAdapter.add(new ActionDrawerItem("settings", R.drawable.ic_settings, R.string.settings));

		mDrawerList = (ListView)findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerListListener());
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// The v4 toggle sets its indicator on the framework bar, which is null under AppCompat.
		actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
		actionBar.setHomeActionContentDescription(R.string.drawer_open);

		// On open and close the toggle swaps the bar title and invalidates the options menu, so
		// onPrepareOptionsMenu can hide the actions while the drawer is open.
		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				R.drawable.ic_drawer,
				R.string.drawer_open,
				R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(R.string.app_name);
				supportInvalidateOptionsMenu();
			} 
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		/**
		 * Set custom symbol font?
		 */

		if (LucidPlayer.getInstance().useCustomTypeFace()) {
			initActionBarTypeFace();
		}

		/**
		 * Restore state?
		 */

		int startView = -1;

		// The saved value is a list index that getViewPagerIndex turns into a pager position; an
		// absent key reads as 0, which maps to pager page 1, and unknown values give -1 and fall
		// back to the default.
		if (savedInstanceState != null) {
			int savedView = savedInstanceState.getInt("savedView");
			startView = getViewPagerIndex(savedView);
		}

		// A player default of -1 keeps PAGER_FEATURES_AVAILABLE; a default of 1
		// (LIST_FEATURES_CHOSEN), for example, makes pager page 0 the default.
		int defaultView = LucidPlayer.getInstance().getDefaultViewIndex();

		if (defaultView != -1) {
			mDefaultViewIndex = getViewPagerIndex(defaultView);
		}

		mViewPager.setCurrentItem(startView == -1 ?
				mDefaultViewIndex : startView);

		/**
		 * Keypack just loaded?
		 */

		boolean onStart = getIntent().getBooleanExtra(INTENT_ON_START, false);

		// The extra is removed before doWelcome, so a later read of this intent does not repeat
		// the welcome.
		if (onStart) {
			getIntent().removeExtra(INTENT_ON_START);
			doWelcome();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// When the player key is not initialised, a dialog with a single restart button
		// re-initialises the key and restarts; the rest of onResume still runs while the dialog is
		// up.
		if (!getPlayerKey().isInit()) {

			View view = View.inflate(this, R.layout.dialog_alert, null);

			TextView textView = (TextView)view.findViewById(R.id.text_view);
			textView.setText(R.string.dialog_restart_required_message);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_restart_required);
			builder.setView(view);

			builder.setPositiveButton(R.string.button_restart,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doInitKeyWithRestart();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					AlertDialog alertDialog = (AlertDialog)dialogInterface;
					// The framework's dialog title view is found by resource name so that
					// applyTypeFace can style it; every dialog in this class repeats the same
					// lookup.
					int titleId = getResources().getIdentifier("alertTitle", "id", "android");
					applyTypeFace((TextView)alertDialog.findViewById(titleId));
					applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
				}
			});

			dialog.show();
		}

		// Listeners are registered on every resume and all removed in onPause, so events arrive
		// only while the activity is in the foreground.
		getPlayerKey().registerEventListener(this, AppEvent.RESTART);
		getPlayerKey().registerEventListener(this, AppEvent.STATE_SELECTED);
		getPlayerKey().registerEventListener(this, AppEvent.FEATURE_SELECTED);
		getPlayerKey().registerEventListener(this, AppEvent.ENTITIES_DISCARDED);
		getPlayerKey().registerEventListener(this, AppEvent.ENTITIES_RESTORED);

		// Applies a restart that SettingsActivity asked for.
		if (needsRestart) {
			doRestartKey();
		}

		// update drawer counts
		mDrawerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		getPlayerKey().unregisterEventListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the drawer is open the find-best, restart and search actions are hidden; the null
		// checks cover items that are not in the inflated menu.
		boolean drawerOpen
		= mDrawerLayout.isDrawerOpen(mDrawerList);

		MenuItem item = menu.findItem(R.id.action_find_best);
		if (item != null) item.setVisible(!drawerOpen);

		item = menu.findItem(R.id.action_restart);
		if (item != null) item.setVisible(!drawerOpen);

		item = menu.findItem(R.id.action_search);
		if (item != null) item.setVisible(!drawerOpen);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle,
		// if it returns true, then it has
		// handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) return true;

		// Handle your other action bar items

		int itemId = item.getItemId();

		L.d(LOG_TAG, "onOptionsItemSelected, itemId: " + itemId);

		// Only restart and find-best are handled here; other ids go to the superclass, and its
		// return value is passed on.
		if (itemId == R.id.action_restart) {
			doRestart();
		} else if (itemId == R.id.action_find_best) {
			doFindBest();
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void setTitle(CharSequence title) {
		// The stored title is what the drawer toggle puts back on close.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public void onBackPressed() {
		// The first back press returns to the default page; only from the default page does back
		// exit, optionally after a confirm dialog whose yes calls the inherited onBackPressed.
		int curPos = mViewPager.getCurrentItem();

		if (curPos != mDefaultViewIndex) {
			mViewPager.setCurrentItem(mDefaultViewIndex, true);
			return;
		}

		if (LucidPlayer.getInstance().confirmKeyExit()) {

			View view = View.inflate(this, R.layout.dialog_alert, null);

			TextView textView = (TextView)view.findViewById(R.id.text_view);
			textView.setText(R.string.confirm_exit_app_message);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm_exit_app_title);
			builder.setView(view);

			builder.setNegativeButton(android.R.string.no, null);
			builder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					MainActivity.super.onBackPressed();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					AlertDialog alertDialog = (AlertDialog)dialogInterface;
					int titleId = getResources().getIdentifier("alertTitle", "id", "android");
					applyTypeFace((TextView)alertDialog.findViewById(titleId));
					applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
					applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE));
				}
			});

			dialog.show();

		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {

		// data is read only when the result is RESULT_OK; other request codes are ignored.
		switch (requestCode) {
		case SETTINGS_PAGE:

			if (resultCode == RESULT_OK) {
				needsRestart = data.getBooleanExtra("needs_restart", false);
				L.d(LOG_TAG, "onActivityResult(): needsRestart: "
						+ needsRestart);
			}

			break;

		default:

			break;
		} // switch
	}

	@Override
	public void itemClicked(byte itemType, int itemId) {

		Intent intent;

		// itemType 1 opens the feature screen with the id as feature_id and 2 opens the state
		// pager with state_id; any other type is only logged.
		switch (itemType) {
		case 1:

			// view feature details
			intent = new Intent(this, FeatureActivity.class);
			intent.putExtra("feature_id", itemId);

			startActivity(intent);
			break;

		case 2:

			// view state details
			intent = new Intent(this, StatePagerActivity.class);
			intent.putExtra("state_id", itemId);

			startActivity(intent);
			break;

		default:
			L.w(LOG_TAG, "itemClicked, unexpected itemType: " + itemType);
		}

	}

	private class DrawerListListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view,
				int pos, long id) {
			// The finally block closes the drawer after any row tap, including a tap on a divider
			// row, which matches none of the branches.
			try {
				DrawerItem item = mDrawerAdapter.getItem(pos);

				if (item.getViewType() == DrawerItemType.VIEW_TYPE.intValue()) {
					int viewIndex = ((ViewDrawerItem) item).getViewIndex();
					// The row holds a list index, so it is mapped to a pager position before
					// comparing; the chosen-features row (1), for example, moves the pager to page
					// 0, and an unchanged page is left alone.
					int viewPos = getViewPagerIndex(viewIndex);
					L.d(LOG_TAG, "drawer.onItemClick, viewPos: " + viewPos);
					int curPos = mViewPager.getCurrentItem();
					if (curPos != viewPos) {
						mViewPager.setCurrentItem(viewPos);
					}
				} else if (item.getViewType() == DrawerItemType.KEY_TYPE.intValue()) {
					int keyId = ((KeyDrawerItem) item).getKeyId();
					L.d(LOG_TAG, "drawer.onItemClick, key: " + keyId);
					selectKey(keyId);
				} else if (item.getViewType() == DrawerItemType.ACTION_TYPE.intValue()) {
					String actionName = ((ActionDrawerItem) item).getName();

					L.d(LOG_TAG, "drawer.onItemClick, actionName: " + actionName);

					if ("restart".equalsIgnoreCase(actionName)) {
						doRestart();
					} else if ("find_best".equalsIgnoreCase(actionName)) {
						doFindBest();
					} else if ("about".equalsIgnoreCase(actionName)) {
						startActivity(new Intent(MainActivity.this, AboutActivity.class));
					} else if ("howto".equalsIgnoreCase(actionName)) {
						startActivity(new Intent(MainActivity.this, HowtoActivity.class));
					} else if ("settings".equalsIgnoreCase(actionName)) {
						startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class),
								SETTINGS_PAGE);
					}
				}
			} finally {
				mDrawerLayout.closeDrawer(mDrawerList);		
			}
		} // onItemClick
	}

	private class NavigationListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}
		@Override
		public void onPageSelected(int pos) {
			// Maps the pager position back to a list index for the title; page 0 gives
			// LIST_FEATURES_CHOSEN and so the selections string.
			int listPos = getListNavigationIndex(pos);
			setTitle(getListText(listPos));
		}
	}

	private class NavigationAdapter extends FragmentPagerAdapter {

		public NavigationAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment;

			// Returns the prebuilt fragments; a position outside 0..2 gives null, which getCount
			// of 3 keeps the pager from requesting.
			switch (position) {
			case PAGER_FEATURES_CHOSEN:
				fragment = featuresChosenFragment;
				break;
			case PAGER_FEATURES_AVAILABLE:
				fragment = featuresAvailableFragment;
				break;
			case PAGER_ENTITIES_REMAINING:
				fragment = entitiesRemainingFragment;
				break;
			default:
				fragment = null;
				break;
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After a rotation the pager hands back its restored fragment rather than calling
			// getItem, so the field used for direct calls is pointed at the one it shows.
			Object fragment = super.instantiateItem(container, position);
			if (position == PAGER_FEATURES_AVAILABLE) {
				featuresAvailableFragment = (FeaturesAvailableFragment)fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return VIEW_COUNT;
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onEvent(String eventName, AppEvent appEvent) {

		// A restart shows the remaining entity count with the plural word only above 1, for
		// example restarted, 3 entities remaining, built from string resources, and it drops the
		// cached find-best list.
		if (AppEvent.RESTART.equals(eventName)) {
			int remaining = getPlayerKey().getEntitiesRemainingCount();
			String type = (remaining > 1 ? getString(R.string.entities)
					: getString(R.string.entity));
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.status_key_restarted)).append(", ");
			sb.append(remaining).append(" " + type.toLowerCase() + " ");
			sb.append(getString(R.string.status_remaining));
			showToastMessage(sb.toString());
			if (mBestList != null) {
				mBestList.clear();
				mBestList = null;
			}
		} else if (AppEvent.STATE_SELECTED.equals(eventName)
				|| AppEvent.FEATURE_SELECTED.equals(eventName)) {
			// Any selection changes the candidates, so the cached find-best list is dropped and
			// the next find-best recomputes.
			if (mBestList != null) {
				mBestList.clear();
				mBestList = null;
			}
		} else if (AppEvent.ENTITIES_DISCARDED.equals(eventName)
				|| AppEvent.ENTITIES_RESTORED.equals(eventName)) {

			String event = (AppEvent.ENTITIES_DISCARDED.equals(eventName)
					? getString(R.string.discarded) : getString(R.string.restored));

			// The event value is unboxed as the number of entities affected, so it must be a
			// non-null Integer; 2 discarded with 5 left, for example, gives the count, the plural
			// entity word, the discarded word and 5 remaining.
			int count = (Integer)appEvent.getValue();
			int remaining = getPlayerKey().getEntitiesRemainingCount();

			String s = (count > 1 ? getString(R.string.entities) : getString(R.string.entity));

			StringBuilder sb = new StringBuilder();
			sb.append(count).append(" " + s.toLowerCase() + " ").append(event).append(", ");
			sb.append(remaining).append(" ").append(getString(R.string.status_remaining));
			showToastMessage(sb.toString());
		}

		// update drawer counts
		mDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * Re-initialises the current key; the finally block restarts the key even when initKey throws,
	 * and the exception still propagates afterwards.
	 */
	private void doInitKeyWithRestart() {

		L.d(LOG_TAG, "doInitKeyWithRestart, entered");

		try {
			releaseHelper();
			LucidPlayer.getInstance().initKey();		
		} finally {
			doRestartKey();
		}
	}

	/**
	 * With restart false the caller restarts later: SelectKeyTask calls this from doInBackground
	 * and restarts in onPostExecute on the UI thread.
	 */
	private void doInitKey(Key key, boolean restart) {

		L.d(LOG_TAG, "doInitKey, key: " + key);

		try {
			releaseHelper();
			LucidPlayer.getInstance().initKey(key);
		} finally {
			if (restart) {
				doRestartKey();
			}
		}
	}

	/**
	 * Inflates the custom toast layout and shows it at the bottom, offset 50 pixels up, for the
	 * short duration.
	 */
	private void showToastMessage(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 50);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	public void doWelcome() {

		// An unset prompt setting reads as true; ticking the check box and pressing OK stores
		// false, so the prompt is skipped next time, and dismissing without OK leaves the setting
		// unchanged.
		if (getBooleanKeySetting(SETTINGS_PROMPT_WELCOME_MESSAGE)) {

			final View view = View.inflate(this, R.layout.dialog_prompt_user, null);

			TextView textView = (TextView)view.findViewById(R.id.text_view);
			textView.setText(R.string.confirm_welcome_message);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm_welcome_title);
			builder.setView(view);

			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					CheckBox checkBox = (CheckBox)view.findViewById(R.id.check_box);
					if (checkBox != null) {
						setBooleanKeySetting(SETTINGS_PROMPT_WELCOME_MESSAGE,
								!checkBox.isChecked());
					}
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					AlertDialog alertDialog = (AlertDialog)dialogInterface;
					int titleId = getResources().getIdentifier("alertTitle", "id", "android");
					applyTypeFace((TextView)alertDialog.findViewById(titleId));
					applyTypeFace((CheckBox)alertDialog.findViewById(R.id.check_box));
					applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
				}
			});

			dialog.show();

		}	
	}

	public void doFindBest() {

		// Ignored while a search is running. See toggleSpinnerView.
		if (mInFindBest) return;

		// The prompt only confirms: findBest runs on OK, or runs straight away when prompting is
		// turned off.
		if (getBooleanKeySetting(SETTINGS_PROMPT_FIND_BEST)) {

			final View view = View.inflate(this, R.layout.dialog_prompt_user, null);

			TextView textView = (TextView)view.findViewById(R.id.text_view);
			textView.setText(R.string.confirm_find_best_message);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm_find_best_title);
			builder.setView(view);

			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					CheckBox checkBox = (CheckBox)view.findViewById(R.id.check_box);
					if (checkBox != null) {
						setBooleanKeySetting(SETTINGS_PROMPT_FIND_BEST,
								!checkBox.isChecked());
					}
					findBest();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					AlertDialog alertDialog = (AlertDialog)dialogInterface;
					int titleId = getResources().getIdentifier("alertTitle", "id", "android");
					applyTypeFace((TextView)alertDialog.findViewById(titleId));
					applyTypeFace((CheckBox)alertDialog.findViewById(R.id.check_box));
					applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
				}
			});

			dialog.show();

		} else {
			findBest();
		}
	}

	public void doRestart() {

		// Restart is refused while find-best is running, just like a second find-best.
		if (mInFindBest) return;

		// Yes restarts the key after saving the check box choice, and no only logs, leaving the
		// key and the setting as they were.
		if (getBooleanKeySetting(SETTINGS_PROMPT_RESTART_KEY)) {

			final View view = View.inflate(this, R.layout.dialog_prompt_user, null);

			TextView textView = (TextView)view.findViewById(R.id.text_view);
			textView.setText(R.string.confirm_restart_key_message);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm_restart_key_title);
			builder.setView(view);

			builder.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					CheckBox checkBox = (CheckBox)view.findViewById(R.id.check_box);
					if (checkBox != null) {
						setBooleanKeySetting(SETTINGS_PROMPT_RESTART_KEY,
								!checkBox.isChecked());
					}
					doRestartKey();
				}
			});

			builder.setNegativeButton(R.string.button_no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// cancel..
					L.d(LOG_TAG, "doRestartKey, cancelled..");
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					AlertDialog alertDialog = (AlertDialog)dialogInterface;
					int titleId = getResources().getIdentifier("alertTitle", "id", "android");
					applyTypeFace((TextView)alertDialog.findViewById(titleId));
					applyTypeFace((CheckBox)alertDialog.findViewById(R.id.check_box));
					applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
					applyTypeFace(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE));
				}
			});

			dialog.show();

		} else {
			doRestartKey();
		}
	}

	/**
	 * Restarts the key, then opens the start page only when the player has one and asks for it on
	 * restart.
	 */
	private void doRestartKey() {
		restartKey();
		if (LucidPlayer.getInstance().hasStartPage()
				&& LucidPlayer.getInstance().showStartPageOnRestart()) {
			startActivity(new Intent(MainActivity.this, StartPageActivity.class));			
		}	
	}

	private boolean getBooleanKeySetting(String key) {
		// Key preferences read through this overload default to true, so every prompt shows until
		// the user opts out.
		return getBooleanKeySetting(key, true);
	}

	private boolean getBooleanKeySetting(String key, boolean _default) {
		return LucidPlayer.getInstance().getKeyPreference(key, _default);
	}

	private void setBooleanKeySetting(String key, boolean value) {
		L.d(LOG_TAG, "setBooleanKeySetting, key: "
				+ key + ", value: " + value);
		LucidPlayer.getInstance().setKeyPreference(key, value);
	}

	/**
	 * The first call computes the ranking in the background; later calls reuse the cache and step
	 * to the next feature until an event or a restart clears it.
	 */
	private void findBest() {
		if (mBestList == null) {
			mFindBestTask = new FindBestTask();
			mFindBestTask.execute();
		} else {
			nextBest();
		}
	}

	private void nextBest() {
		// Always switch to features view
		mViewPager.setCurrentItem(PAGER_FEATURES_AVAILABLE);

		// The cursor wraps: with 3 ids it goes 0, 1, 2, 0. With an empty list it is set to 0 and
		// the bounds check below skips scrolling.
		if (++mBestPos >= mBestList.size()) {
			mBestPos = 0;
		}

		L.d(LOG_TAG, "nextBest, mBestPos: " + mBestPos);

		if (mBestPos < mBestList.size()) {
			Integer featureId = mBestList.get(mBestPos);
			L.d(LOG_TAG, "nextBest, featureId: " + featureId);
			// Uses the field that instantiateItem keeps pointed at the fragment the pager actually
			// shows.
			featuresAvailableFragment.expandAndScrollToFeature(featureId);
		}
	}

	private void restartKey() {
		try {
			// needsRestart is cleared in finally even when the restart throws; the fragment is
			// collapsed and scrolled to the top before the pager returns to the default page.
			LucidPlayer.getInstance().restartKey();
			featuresAvailableFragment.collapseAll();
			featuresAvailableFragment.scrollToTop();
			mViewPager.setCurrentItem(mDefaultViewIndex);
		} finally {
			needsRestart = false;
		}
	}

	private void selectKey(int keyId) {
		Key key = LucidPlayer.getInstance().getKeyById(keyId);

		// An unknown id is only logged; a valid key is initialised by SelectKeyTask.
		if (key == null) {
			L.e(LOG_TAG, "invalid keyId selected: " + keyId);
		} else {
			SelectKeyTask task = new SelectKeyTask();
			task.execute(key);
		}
	}

	private Key getSelectedKey() {
		return LucidPlayer.getInstance().getSelectedKey();
	}

	/**
	 * Short label used for the action bar title; unknown indices give an empty string.
	 */
	private String getListText(int position) {

		String text = "";

		switch (position) {
		case LIST_FEATURES_AVAILABLE:
			text = getString(R.string.features);
			break;
		case LIST_FEATURES_CHOSEN:
			text = getString(R.string.selections);
			break;
		case LIST_ENTITIES_REMAINING:
			text = getString(R.string.entities);
			break;
		}

		return text;	
	}

	/**
	 * Longer label used for drawer rows, with the same index rules as getListText.
	 */
	private String getListFullText(int position) {

		String text = "";

		switch (position) {
		case LIST_FEATURES_AVAILABLE:
			text = getString(R.string.features_available);
			break;
		case LIST_FEATURES_CHOSEN:
			text = getString(R.string.features_selected);
			break;
		case LIST_ENTITIES_REMAINING:
			text = getString(R.string.entities_remaining);
			break;
		}

		return text;		
	}

	private String getListCount(int position) {

		int count = 0;

		switch (position) {
		case LIST_FEATURES_AVAILABLE:
			count = getPlayerKey().getFeaturesAvailableCount();
			break;
		case LIST_FEATURES_CHOSEN:
			count = getPlayerKey().getFeaturesChosenCount();
			break;
		case LIST_ENTITIES_REMAINING:
			count = getPlayerKey().getEntitiesRemainingCount();
			break;
		}

		// Counts above 1000 show a fixed capped label and negative counts show nothing; 1500 gives
		// 999+ and 42 gives 42, for example.
		return (count > 1000 ? "999+" : count >= 0 ? String.valueOf(count) : "");		
	}

	/**
	 * Inverse of getViewPagerIndex: pager 0 gives list 1, pager 1 gives list 0, pager 2 gives list
	 * 2, and anything else gives -1.
	 */
	private int getListNavigationIndex(int position) {

		int index;

		switch (position) {
		case PAGER_FEATURES_CHOSEN:
			index = LIST_FEATURES_CHOSEN;
			break;
		case PAGER_FEATURES_AVAILABLE:
			index = LIST_FEATURES_AVAILABLE;
			break;
		case PAGER_ENTITIES_REMAINING:
			index = LIST_ENTITIES_REMAINING;
			break;
		default:
			index = -1;
			break;
		}

		return index;		
	}

	/**
	 * Translates a list index from saved state, the player default or a drawer row into a pager
	 * position; anything else gives -1, which onCreate treats as no choice.
	 */
	private int getViewPagerIndex(int position) {

		int index;

		switch (position) {
		case LIST_FEATURES_AVAILABLE:
			index = PAGER_FEATURES_AVAILABLE;
			break;
		case LIST_FEATURES_CHOSEN:
			index = PAGER_FEATURES_CHOSEN;
			break;
		case LIST_ENTITIES_REMAINING:
			index = PAGER_ENTITIES_REMAINING;
			break;
		default:
			index = -1;
			break;
		}

		return index;		
	}

	/**
	 * The int values double as ListView view types, so they must stay in 0..n-1 to match
	 * getViewTypeCount.
	 */
	private enum DrawerItemType {
		HEADER_TYPE(0),
		SPACER_TYPE(1),
		VIEW_TYPE(2),
		KEY_TYPE(3),
		ACTION_TYPE(4),
		DIVIDER(5);

		private final int mValue;
		private DrawerItemType(int value) { mValue = value; }
		public final int intValue() { return mValue; }
	}

	/**
	 * Each row kind inflates or reuses its own layout; because the adapter reports a view type per
	 * kind, a recycled convertView has the layout that kind expects.
	 */
	private interface DrawerItem {
		int getViewType();
		View getView(LayoutInflater inflater, View convertView, ViewGroup parent);
	}

	private class HeaderDrawerItem implements DrawerItem {

		private String mName;

		public HeaderDrawerItem(String name) {
			this.mName = name;
		}

		/**
		 * Mutable so that SelectKeyTask can show the newly selected key's title in the header.
		 */
		public void setName(String name) {
			mName = name;
		}

		@Override
		public int getViewType() {
			return DrawerItemType.HEADER_TYPE.intValue();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {

			View view;

			if (convertView == null) {
				view = inflater.inflate(R.layout.drawer_list_header_row, parent, false);
			} else {
				view = convertView;
			}

			TextView text1 = (TextView)view.findViewById(R.id.text1);
			text1.setText(mName);

			return view;
		}
	}

	/**
	 * Row for one key; the stored id is what selectKey receives on a tap.
	 */
	private class KeyDrawerItem implements DrawerItem {

		private final int mKeyId;
		private String mTitle;

		public KeyDrawerItem(int keyId, String title) {
			mKeyId = keyId;
			mTitle = title;
		}

		public int getKeyId() {
			return mKeyId;
		}

		@Override
		public int getViewType() {
			return DrawerItemType.KEY_TYPE.intValue();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {

			View view;

			if (convertView == null) {
				view = inflater.inflate(R.layout.drawer_list_key_row, parent, false);
			} else {
				view = convertView;
			}

			CheckedTextView text1 = (CheckedTextView)view.findViewById(R.id.text1);
			text1.setText(mTitle);

			// The row is checked when its id equals the selected key's id, so after a key switch
			// and a redraw only the matching row is checked.
			text1.setChecked(getSelectedKey().getId() == mKeyId);

			return view;
		}
	}

	/**
	 * Holds a LIST_* index, used for the row's label and count and, after mapping, as the pager
	 * target.
	 */
	private class ViewDrawerItem implements DrawerItem {

		private final int mViewIndex;

		public ViewDrawerItem(int viewIndex) {
			mViewIndex = viewIndex;
		}

		public int getViewIndex() {
			return mViewIndex;
		}

		@Override
		public int getViewType() {
			return DrawerItemType.VIEW_TYPE.intValue();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {

			View view;

			if (convertView == null) {
				view = inflater.inflate(R.layout.drawer_list_view_row, parent, false);
			} else {
				view = convertView;
			}

			TextView text1 = (TextView)view.findViewById(R.id.text1);
			TextView text2 = (TextView)view.findViewById(R.id.text2);

			// Label and count are read on every bind, so notifyDataSetChanged is enough to refresh
			// the counts.
			text1.setText(getListFullText(mViewIndex));

			text2.setText(getListCount(mViewIndex));

			return view;
		}
	}

	/**
	 * mName is the string matched in DrawerListListener, and the icon and text are resource ids
	 * bound in getView.
	 */
	private class ActionDrawerItem implements DrawerItem {

		private final String mName;
		private int mIconId;
		private int mTextId;

		public ActionDrawerItem(String name, int iconId, int textId) {
			mName = name;
			mIconId = iconId;
			mTextId = textId;
		}

		public String getName() {
			return mName;
		}

		@Override
		public int getViewType() {
			return DrawerItemType.ACTION_TYPE.intValue();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {

			View view;

			if (convertView == null) {
				view = inflater.inflate(R.layout.drawer_list_action_row, parent, false);
			} else {
				view = convertView;
			}

			ImageView icon = (ImageView)view.findViewById(R.id.icon);
			TextView text1 = (TextView)view.findViewById(R.id.text1);

			icon.setImageResource(mIconId);
			text1.setText(mTextId);

			return view;
		}
	}

	/**
	 * Built with resource 0 because getView is overridden, so each DrawerItem builds its own row.
	 */
	private class DrawerListAdapter extends ArrayAdapter<DrawerItem> {

		private LayoutInflater mInflater;

		public DrawerListAdapter(Context context) {
			super(context, 0);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getViewTypeCount() {
			// One view type per DrawerItemType value, six in all.
			return DrawerItemType.values().length;
		}

		@Override
		public int getItemViewType(int pos) {
			return getItem(pos).getViewType();
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			return getItem(pos).getView(mInflater, convertView, parent);
		}

		@Override
		public boolean isEnabled(int pos) {
			// Header and spacer rows cannot be clicked; divider, view, key and action rows can.
			int type = getItemViewType(pos);
			return (type != DrawerItemType.HEADER_TYPE.intValue()
					&& type != DrawerItemType.SPACER_TYPE.intValue());
		}
	}

	private class DividerDrawerItem implements DrawerItem {
		@Override
		public int getViewType() {
			return DrawerItemType.DIVIDER.intValue();
		}
		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.drawer_list_divider_row, parent, false);
			} else {
				view = convertView;
			}
			return view;
		}
	}

	private class FindBestTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; mBestPos is reset to -1 so that the first nextBest in
			// onPostExecute shows index 0.
			mBestList = getPlayerKey().findBest(getApplicationContext());
			mBestPos = -1;
			return null;
		}
		@Override
		protected void onPreExecute() {
			toggleSpinnerView(true);
		}
		@Override
		protected void onPostExecute(Void result) {
			toggleSpinnerView(false);
			nextBest();
		}
		@Override
		protected void onCancelled(Void result) {
			toggleSpinnerView(false); 
		}
		/**
		 * Runs in onPreExecute, onPostExecute and onCancelled on the UI thread; it shows or hides
		 * the spinner and sets mInFindBest, which guards doFindBest and doRestart.
		 */
		void toggleSpinnerView(boolean visible) {

			View spinnerView = findViewById(R.id.viewSpinner);
			spinnerView.setVisibility(visible ? View.VISIBLE : View.GONE);

			// swallow touches while the spinner is shown
			spinnerView.setOnTouchListener(visible ? new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			} : null);

			mInFindBest = visible;
		}    	
	}

	private class SelectKeyTask extends AsyncTask<Key, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Key... keys) {

			boolean success;

			// Exactly one key is expected; otherwise false is returned and onPostExecute does
			// nothing.
			if (keys.length != 1) {
				L.w(LOG_TAG, "selectKeyTask, keys.length != 1?");
				success = false;
			} else {
				Key key = keys[0];		
				doInitKey(key, false);
				success = true;
			}

			return success;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// On success the header at position 0 is renamed to the new key's title and the key is
			// restarted on the UI thread.
			if (result) {
				Key key = getSelectedKey();
				HeaderDrawerItem headerItem
				= (HeaderDrawerItem)mDrawerAdapter.getItem(0);
				headerItem.setName(key.getTitle());
				doRestartKey();
			}
		}
	}

}
