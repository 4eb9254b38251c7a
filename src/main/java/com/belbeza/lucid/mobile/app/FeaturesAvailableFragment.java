/*
 * Shows the features the current player key makes available as an expandable list: each group row
 * is a Feature and its child rows are that feature's States, both read through the activity's
 * database helper. Which features are listed and which features and states are selected both come
 * from the PlayerKey. Child clicks and checkbox toggles go through onStateSelected, which updates
 * the key and redraws. Events from the key are heard only between onResume and onPause, and each
 * one reloads the list. The adapter loads a group's states on first use and keeps them until the
 * feature list is replaced.
 */
package com.belbeza.lucid.mobile.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.ItemClickListener;
import com.belbeza.lucid.mobile.app.adapter.StateSelectionListener;
import com.belbeza.lucid.mobile.app.database.dao.FeatureDao;
import com.belbeza.lucid.mobile.app.database.dao.StateDao;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.tools.ExpandableListFragment;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.widget.StateCheckBox;
import com.belbeza.lucid.mobile.core.PlayerKey;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.model.StateImage;
import com.belbeza.lucid.mobile.core.utils.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FeaturesAvailableFragment extends ExpandableListFragment implements AppEventManager.AppEventListener, StateSelectionListener {

	private final String	LOG_TAG	= FeaturesAvailableFragment.class.getSimpleName();
	
	protected Handler		mHandler;
	
	protected ItemClickListener	mItemClickListener;
	
	protected FeatureTreeAdapter	mTreeAdapter;

	public FeaturesAvailableFragment() {
		
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	public LucidActivity getLucidActivity() {
		
		return (LucidActivity) getActivity();
	}
	
	public Context getApplicationContext() {
		
		return getActivity().getApplicationContext();
	}
	
	public PlayerKey getPlayerKey() {
		
		return getLucidActivity().getPlayerKey();
	}
	
	/**
	 * Returns null instead of throwing when the helper fails, so callers get a null DAO rather
	 * than an SQLException.
	 */
	public FeatureDao getFeatureDao() {
		
		FeatureDao featureDao = null;
		
		try {
			
			featureDao = getLucidActivity().getHelper().getFeatureDao();
		}
		catch (SQLException ex) {
			
		}
		
		return featureDao;
	}
	
	/**
	 * Same rule as getFeatureDao: a failed lookup yields null.
	 */
	public StateDao getStateDao() {
		
		StateDao stateDao = null;
		
		try {
			
			stateDao = getLucidActivity().getHelper().getStateDao();
		}
		catch (SQLException ex) {
			
		}
		
		return stateDao;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.feature_menu, menu);
	}

	/**
	 * The listener stays null when the activity does not implement ItemClickListener, and then the
	 * click handlers below do nothing.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		
		if (activity instanceof ItemClickListener) {
			
			mItemClickListener = (ItemClickListener) activity;
		}
	}
	
	/**
	 * The adapter is created here, so refreshData and the click handlers must not run before this
	 * point; onResume always comes later in the fragment lifecycle.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		ExpandableListView lv = getListView();
		
		// The group indicator is removed because bindGroupView draws its own arrow image for each
		// group.
		lv.setGroupIndicator(null);
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		lv.setCacheColorHint(Color.TRANSPARENT);
		
		setListAdapter(mTreeAdapter = new FeatureTreeAdapter(getActivity()));
	}
	
	/**
	 * Listeners are registered for four events here and all removed in onPause, so events that
	 * fire while paused are missed; the reload at the end of this method brings the list up to
	 * date instead.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
		getPlayerKey().registerEventListener(this, AppEvent.RESTART);
		getPlayerKey().registerEventListener(this, AppEvent.FEATURES_DISCARDED);
		getPlayerKey().registerEventListener(this, AppEvent.FEATURES_UNSCOPED);
		getPlayerKey().registerEventListener(this, AppEvent.FEATURES_RESTORED);

		L.d(LOG_TAG, "onResume, restarting loader..");
		refreshData();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		getPlayerKey().unregisterEventListener(this);
	}
	
	/**
	 * This can be called before the view exists (for example, by a pager), so the reload only runs
	 * once the view is in place and the menu is becoming visible.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {

		super.setMenuVisibility(menuVisible);
		
		L.d(LOG_TAG, "setMenuVisibility(): visible: " + menuVisible);
		
		if (menuVisible == true) {
			
			if (getView() != null) {
				
				refreshData();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.features_available_fragment, container, false);
	}
	
	/**
	 * Only features of type 2 are consumed here, by passing them to the listener with item type 1.
	 * For any other type, or if the lookup fails, this returns false, so the list view expands or
	 * collapses the group as usual.
	 */
	@Override
	public boolean onGroupItemClick(ExpandableListView l, View v, int groupPosition, long id) {

		L.d(LOG_TAG, "onGroupItemClick, pos: " + groupPosition + ", id: " + id);
		
		if (mItemClickListener != null) {
			
			// The database id is narrowed to int; the adapter's group ids are the Feature ids.
			int featureId = (int) mTreeAdapter.getGroupId(groupPosition);
			
			if (featureId >= 0) {
				
				try {
					
					FeatureDao featureDao = getFeatureDao();
					
					int featureType = featureDao.getFeatureType(featureId);
					
					if (featureType == 2) {
						
						mItemClickListener.itemClicked((byte) 1, featureId);
						return true;
					}
				}
				catch (SQLException ex) {
					
					L.e(LOG_TAG, "SQLException: " + ex.getMessage(), ex);		
				}	
			}
		}	
		
		return false;
	}
	
	/**
	 * Always returns true, so a child click never falls through to default handling. A state with
	 * a fact sheet is passed to the listener with item type 2. Any other state has its selection
	 * flipped, just as a checkbox toggle would.
	 */
	@Override
	public boolean onChildItemClick(ExpandableListView l, View v, int groupPosition, int childPosition, long id) {
		
		L.d(LOG_TAG, "onChildItemClick, gpos: " + groupPosition + ", cpos: " + childPosition + ", id: " + id);
		
		if (mItemClickListener != null) {
			
			int stateId = (int) mTreeAdapter.getChildId(groupPosition, childPosition);
			
			if (stateId >= 0) {
				
				try {
					
					if (getStateDao().hasFactSheet(stateId) == true) {
						
						mItemClickListener.itemClicked((byte) 2, stateId);
					}
					else {
						
						boolean itemSelected = isStateSelected(stateId);
						
						onStateSelected(stateId, !itemSelected);
					}
				}
				catch (SQLException ex) {
					
					L.e(LOG_TAG, "SQLException: " + ex.getMessage(), ex);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Called both by child clicks and by each row's StateCheckBox. The change is stored in the
	 * PlayerKey, and notifyDataSetChanged then rebinds the rows so the checkboxes and arrow
	 * colours match.
	 */
	@Override
	public void onStateSelected(int stateId, boolean isSelected) {
		
		if (isSelected == true) {

			getPlayerKey().selectState(getApplicationContext(), stateId);
		}
		else {
		
			getPlayerKey().unselectState(getApplicationContext(), stateId);
		}
		
		mTreeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Any of the four registered events reloads the list. Only RESTART also scrolls back to the
	 * top; other event ids are ignored.
	 */
	@Override
	public void onEvent(String id, AppEvent e) {
		
		boolean restartLoader = false;
		boolean scrollToTop = false;
		
		if (AppEvent.RESTART.equals(id)) {
			
			restartLoader = true;
			scrollToTop = true;
		}
		else if (AppEvent.FEATURES_DISCARDED.equals(id)) {
			
			restartLoader = true;
		}
		else if (AppEvent.FEATURES_UNSCOPED.equals(id)) {
			
			restartLoader = true;
		}
		else if (AppEvent.FEATURES_RESTORED.equals(id)) {
			
			restartLoader = true;
		}
		
		if (restartLoader == true) {
			
			L.d(LOG_TAG, "onEventChanged, key: " + id + " - restarting loader..");
			refreshData();
			
			if (scrollToTop == true) {
				
				scrollToTop();
			}
		}
	}
	
	/**
	 * The list is invalidated before the data is swapped, then told it changed. setFeatureData
	 * also clears the per-group state cache, so no group keeps the states of a feature that used
	 * to sit at its position.
	 */
	private void refreshData() {
		
		mTreeAdapter.notifyDataSetInvalidated();
		mTreeAdapter.setFeatureData(getFeatures());

		mTreeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Selects the Feature rows whose _id is in the key's available-id set. On an SQLException the
	 * result is null, which getGroupCount treats as an empty list.
	 */
	private List<Feature> getFeatures() {
		
		Set<Integer> idSet = getPlayerKey().getFeaturesAvailableIdSet();
		
		List<Feature> featureList = null;
		
		try {
			
			QueryBuilder<Feature, Integer> featureQb = getFeatureDao().queryBuilder();
			
			featureQb.where().in("_id", idSet);
			
			PreparedQuery<Feature> featureQuery = featureQb.prepare();
			
			featureList = getFeatureDao().query(featureQuery);
		}
		catch (SQLException ex) {
			
		}	
		
		return featureList;
	}
	
	/**
	 * Fetches the states whose feature_id matches, in whatever order the query returns them.
	 * Returns null if the query fails.
	 */
	private List<State> getStates(int featureId) {
		
		List<State> stateList = null;
		
		try {
			
			QueryBuilder<State, Integer> stateQb = getStateDao().queryBuilder();
			
			stateQb.where().eq("feature_id", featureId);
			
			PreparedQuery<State> stateQuery = stateQb.prepare();
			
			stateList = getStateDao().query(stateQuery);
		}
		catch (SQLException ex) {
			
		}	
		
		return stateList;
	}
	
	private boolean isFeatureSelected(int featureId) {
		
		return getPlayerKey().isFeatureSelected(featureId);
	}
	
	private boolean isStateSelected(int stateId) {
		
		return getPlayerKey().isStateSelected(stateId);
	}
	
	/**
	 * Group count is read from the list's adapter at call time. The method returns early when the
	 * view has not been created yet.
	 */
	public void collapseAll() {
		
		if (getView() == null) {
			
			return;
		}
		
		ExpandableListView list = getListView();
		
		int groupCount = list.getExpandableListAdapter().getGroupCount();
		
		for (int i = 0; i < groupCount; i++) {
			
			list.collapseGroup(i);
		}
	}
	
	/**
	 * Selecting the position after the header views puts the first group row at the top.
	 */
	public void scrollToTop() {
		
		if (getView() == null) {
			
			return;
		}

		ExpandableListView list = getListView();
		
		list.setSelectionAfterHeaderView();
	}
	
	/**
	 * The group's packed position is converted to a flat index, which counts every visible row
	 * above it. With no header views, if group 0 is expanded with 4 children, group 2 is at flat
	 * position 2 + 4 = 6. That row is then pinned to the top edge with a zero offset. The method
	 * does nothing if the feature is not in the list.
	 */
	public void expandAndScrollToFeature(int featureId) {
		
		if (getView() == null) {
			
			return;
		}
		
		int groupPos = getGroupPosition(featureId);
		
		L.d(LOG_TAG, "groupPos: " + groupPos);
		
		if (groupPos != -1) {
			
			ExpandableListView list = getListView();
			
			list.expandGroup(groupPos);
			
		    long packedPos = ExpandableListView.getPackedPositionForGroup(groupPos);
		    
		    int flatPos = list.getFlatListPosition(packedPos);
		    
			L.d(LOG_TAG, "flatPos: " + flatPos);

		    list.setSelectionFromTop(flatPos, 0);
		}
	}
	
	/**
	 * Linear search that compares each adapter group id with the feature id. Returns the first
	 * matching position, or -1 when there is no match.
	 */
	private int getGroupPosition(int groupId) {
		
		int groupPosition = -1;
		
		ExpandableListView list = getListView();
		
		int groupCount = list.getExpandableListAdapter().getGroupCount();
		
		for (int i = 0; i < groupCount; i++) {
			
			long id = list.getExpandableListAdapter().getGroupId(i);
			
			if (id == groupId) {
				
				groupPosition = i;
				
				break;
			}
		}
		
		return groupPosition;
	}
	
	/**
	 * Looks up the state by id, gathers its images and opens ImageViewerActivity on the first
	 * image with the state name as title. The list is copied into an ArrayList because the
	 * Parcelable list extra requires one. A failed query is logged and no activity starts.
	 */
	private void showImageViewer(byte imageType, int imageId) {
		
		try {		
			
			State item = getStateDao().queryForId(imageId);
			
			String name = item.getName();
			
			List<StateImage> imageList = getLucidActivity().getHelper().getStateImageDao().getImagesForState(item.getId());
			
			Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
			intent.putExtra(ImageViewerActivity.KEY_TITLE, name);
			intent.putParcelableArrayListExtra(ImageViewerActivity.KEY_IMAGES, new ArrayList<StateImage>(imageList));
			intent.putExtra(ImageViewerActivity.KEY_INDEX, 0);
			startActivity(intent);
		}
		catch (SQLException ex) {			
			
			L.e(LOG_TAG, "exception getting images: " + ex.getMessage(), ex);
		}
	}
	
	private String getFeatureName(int featureId) {
		
		String featureName = null;
		
		try {
			
			featureName = getFeatureDao().getFeatureName(featureId);
		}
		catch (SQLException ex) {
			
			
		}	
		
		return featureName;
	}
	
	private String getKeyName() {
		
		return LucidPlayer.getInstance().getSelectedKey().getName();
	}
	
	/**
	 * Puts a folder prefix in front of the path. With shared resources on, "/thumbs/a.jpg" becomes
	 * "shared/thumbs/a.jpg"; otherwise the selected key's name is the prefix.
	 */
	private String getAssetsPath(String path) {
		
		return LucidPlayer.getInstance().getUseSharedResources() ? "shared" + path : getKeyName() + path;
	}
	
	/**
	 * Group positions index mFeatureData. mStateData caches each group's states keyed by group
	 * position, not by feature id, so it is only valid for the current feature list.
	 */
	public class FeatureTreeAdapter extends BaseExpandableListAdapter  {
		
		private static final int	FEATURE_TYPE	= 0;
		private static final int	DIVIDER_TYPE	= 1;
		
		private List<Feature> mFeatureData = new ArrayList<Feature>();
		private SparseArray<List<State>> mStateData = new SparseArray<List<State>>();
		
		private LayoutInflater	mInflater;
		
		private int				mThumbDim;

		public FeatureTreeAdapter(Context context) {
			
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The thumbnail size is worked out once from the value 70 and the activity, then
			// passed to the image loader for every child row.
			mThumbDim = DrawableUtils.getDensityPixels(FeaturesAvailableFragment.this.getActivity(), 70);
		}
		
		private void setFeatureData(List<Feature> featureData) {
			
			mFeatureData = featureData;
			mStateData.clear();
		}
		
		/**
		 * Relies on getChildrenCount having filled the cache for this group first; the list view
		 * asks for the count before it asks for children.
		 */
		@Override
		public Object getChild(int groupPos, int childPos) {
			
			return mStateData.get(groupPos).get(childPos);
		}

		@Override
		public long getChildId(int groupPos, int childPos) {
			
			return mStateData.get(groupPos).get(childPos).getId();
		}

		@Override
		public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
			
			View view = null;
			
			if (convertView != null) {
				
				view = convertView;
			}
			else {
				
				view = newChildView(isLastChild, parent);
			}
			
			bindChildView(view, mStateData.get(groupPos).get(childPos), isLastChild);
			
			return view;
		}

		/**
		 * This is where a group's states are first loaded: on a cache miss, the feature id at this
		 * position is queried and the result is stored under the group position.
		 */
		@Override
		public int getChildrenCount(int groupPos) {
			
			List<State> stateList = mStateData.get(groupPos);
			
			if (stateList == null) {
				
				int featureId = (int) getGroupId(groupPos);
				
				mStateData.put(groupPos, stateList = getStates(featureId));
			}
			
			return stateList.size();
		}

		@Override
		public Object getGroup(int groupPos) {
			
			return mFeatureData.get(groupPos);
		}

		@Override
		public int getGroupCount() {
			
			return mFeatureData != null ? mFeatureData.size() : 0;
		}

		@Override
		public long getGroupId(int groupPos) {
			
			return mFeatureData.get(groupPos).getId();
		}
		
		/**
		 * Two view types let the list recycle divider rows and feature rows separately, so a
		 * convertView passed to getGroupView always has the layout for its type.
		 */
		@Override
		public int getGroupType(int groupPosition) {
			
			Feature feature = mFeatureData.get(groupPosition);
			
			// feature type 3 is shown as a divider row
			return (feature.getFeatureType() == 3 ? DIVIDER_TYPE : FEATURE_TYPE);
		}
		
		@Override
		public int getGroupTypeCount() {
			
			return 2;
		}

		@Override
		public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
			
			View view = null;
			
			int groupType = getGroupType(groupPos);
			
			if (convertView != null) {
				
				view = convertView;
			}
			else {
				
				if (groupType == DIVIDER_TYPE) {
					
					view = newDividerView(parent);
				}
				else {
					
					view = newGroupView(isExpanded, parent);
				}
			}
			
			if (groupType == DIVIDER_TYPE) {
				
				bindDividerView(view, mFeatureData.get(groupPos));
			}
			else {
				
				bindGroupView(view, mFeatureData.get(groupPos), isExpanded);
			}
			
			return view;
		}

		/**
		 * Ids are database ids from Feature and State, so they stay the same when the list
		 * reloads.
		 */
		@Override
		public boolean hasStableIds() {
			
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			
			return true;
		}
		
		protected void bindDividerView(View view, Feature feature) {
			
			TextView itemName = (TextView) view.findViewById(R.id.item_name);
			
			itemName.setText(feature.getName());
		}
		
		/**
		 * Type 2 features open elsewhere instead of expanding, so they get a right arrow. Other
		 * features show up or down to match their expansion. Blue marks a selected feature and
		 * grey an unselected one.
		 */
		protected void bindGroupView(View view, Feature feature, boolean isExpanded) {
			
			TextView itemName = (TextView) view.findViewById(R.id.item_name);
			ImageView rightArrow = (ImageView) view.findViewById(R.id.right_arrow);
			
			itemName.setText(feature.getName());
			
			boolean isSelected = isFeatureSelected(feature.getId());
			
			if (feature.getFeatureType() == 2) {
				
				rightArrow.setImageResource(isSelected ? R.drawable.right_arrow_blue : R.drawable.right_arrow_grey);
			}
			else {
				
				if (isExpanded == true) {
					
					rightArrow.setImageResource(isSelected ? R.drawable.up_arrow_blue : R.drawable.up_arrow_grey);
				}
				else {
					
					rightArrow.setImageResource(isSelected ? R.drawable.down_arrow_blue : R.drawable.down_arrow_grey);
				}
			}			
		}
		
		protected void bindChildView(View view, State state, boolean isLastChild) {
			
			TextView itemName = (TextView) view.findViewById(R.id.item_name);
			StateCheckBox checkBox = (StateCheckBox) view.findViewById(R.id.check_box);
			
			ImageView thumbImg = (ImageView) view.findViewById(R.id.thumb_img);
			
			final int stateId = state.getId();
			
			itemName.setText(state.getName());
			
			// The checkbox carries the state id and reports toggles to the fragment's
			// onStateSelected. Its checked state is then reset from the key, because recycled rows
			// keep the last value.
			checkBox.setStateId(stateId);
			checkBox.setStateSelectionListener(FeaturesAvailableFragment.this);
			
			checkBox.setChecked(isStateSelected(stateId));
			
			// The thumbnail path is built under "/thumbs/" using getAssetsPath. Tapping the
			// thumbnail opens the image viewer for this state.
			if (state.getHasImages() == true) {
				
				String thumbPath = state.getThumbnailPath();
				String path = FeaturesAvailableFragment.this.getAssetsPath("/thumbs/" + thumbPath);
			
				ImageLoader.getInstance().loadImage(path, thumbImg, mThumbDim);
				
				thumbImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						showImageViewer((byte) 2, stateId);
					}
				});
				
				thumbImg.setVisibility(View.VISIBLE);			
				view.findViewById(R.id.thumb_layout).setVisibility(View.VISIBLE);
			}
			else {
				
				thumbImg.setImageDrawable(null);
				thumbImg.setOnClickListener(null);
				
				thumbImg.setVisibility(View.GONE);		
				view.findViewById(R.id.thumb_layout).setVisibility(View.INVISIBLE);
			}
		}
		
		protected View newDividerView(ViewGroup parent) {
			
			return mInflater.inflate(R.layout.feature_list_divider, parent, false);
		}
		
		protected View newGroupView(boolean isExpanded, ViewGroup parent) {
			
			return mInflater.inflate(R.layout.feature_list_row, parent, false);
		}
		
		protected View newChildView(boolean isLastChild, ViewGroup parent) {
			
			return mInflater.inflate(R.layout.feature_list_state_row, parent, false);
		}
	}
}
