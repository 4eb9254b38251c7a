/*
 * Shows the features and states the user has chosen as an expandable list, and lets the user
 * toggle state selections or open detail and image screens. refreshData asks the PlayerKey for the
 * chosen feature IDs and loads those features plus their group features. Child states load lazily,
 * one group at a time, when the list asks how many children a group has. Selection changes go back
 * to the PlayerKey and then redraw the list. Group and child clicks are sent to the host activity
 * when it implements ItemClickListener.
 */
package com.belbeza.lucid.mobile.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.ItemClickListener;
import com.belbeza.lucid.mobile.app.adapter.StateSelectionListener;
import com.belbeza.lucid.mobile.app.database.dao.FeatureDao;
import com.belbeza.lucid.mobile.app.database.dao.StateDao;
import com.belbeza.lucid.mobile.app.database.dao.StateImageDao;
import com.belbeza.lucid.mobile.app.database.dao.support.IntRowMapper;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.tools.ExpandableListFragment;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.widget.StateCheckBox;
import com.belbeza.lucid.mobile.core.PlayerKey;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.model.StateImage;
import com.belbeza.lucid.mobile.core.utils.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The fragment is also the StateSelectionListener for every row checkbox, so checkbox taps and row
 * taps reach the same onStateSelected.
 */
public class FeaturesChosenFragment extends ExpandableListFragment
	implements StateSelectionListener {
	
	private static final String LOG_TAG = FeaturesChosenFragment.class.getSimpleName();
	
	private FeatureTreeAdapter mTreeAdapter;
	
	/**
	 * Set only when the attaching activity implements ItemClickListener; otherwise it stays null
	 * and the click handlers do nothing.
	 */
	private ItemClickListener mItemClickListener;
	
	public FeaturesChosenFragment() {
		super();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if(activity instanceof ItemClickListener) {
			mItemClickListener = (ItemClickListener)activity;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ExpandableListView lv = getListView();
		lv.setGroupIndicator(null);
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		lv.setCacheColorHint(Color.TRANSPARENT);
		
		// The adapter starts with an empty feature list; data first arrives through refreshData in
		// onResume.
		setListAdapter(mTreeAdapter = new FeatureTreeAdapter(getActivity()));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshData();
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
			R.layout.features_chosen_fragment, container, false);
		return v;
	}
    
    @Override
    public void setMenuVisibility(boolean visible) {
    	super.setMenuVisibility(visible);
    	
    	L.d(LOG_TAG, "setMenuVisibility(): visible: " + visible);
    	
    	// Reloads only after the fragment has a view, so selections changed while the fragment was
    	// hidden show up when it becomes visible again.
    	if(visible && getView() != null) {
    		refreshData();
    	}
    }

	@Override
	public boolean onGroupItemClick(ExpandableListView l, View v, int pos, long id) {
		
		L.d(LOG_TAG, "onGroupItemClick(): pos: " + pos + ", id: " + id);
		
		if(mItemClickListener != null) {
			 
			// Group IDs are feature database IDs, because getGroupId returns Feature.getId.
			int featureId = (int)mTreeAdapter.getGroupId(pos);
			// Calling getChildrenCount also loads and caches this group's states if they are not
			// loaded yet.
			int childCount = mTreeAdapter.getChildrenCount(pos);
			
			// Only a feature with no chosen states is forwarded as an item click; groups with
			// states fall through to expand or collapse.
			if(featureId >= 0 && childCount == 0) {
				// feature item
				mItemClickListener.itemClicked((byte) 1, featureId);
				
				// Returning true consumes the click, so the list does not try to expand an empty
				// group.
				return true;
			}
		}
		
		// Returning false lets ExpandableListView apply its default expand or collapse.
		return false;
	}
	
	@Override
	public boolean onChildItemClick(ExpandableListView l, View v, int gpos, int cpos, long id) {

		L.d(LOG_TAG, "onChildItemClick(): gpos: " + gpos + ", cpos: " + cpos + ", id: " + id);
		
		if(mItemClickListener != null) {

			// getChildId relies on getChildrenCount having already cached this group's states,
			// which the list does before it shows any child.
			int stateId = (int)mTreeAdapter.getChildId(gpos, cpos);

			if(stateId >= 0) {
				
				try {

					// A state with a fact sheet opens through the listener with type 2; any other
					// state toggles its selection instead.
					if(getStateDao().hasFactSheet(stateId)) {
						// state item
						mItemClickListener.itemClicked((byte) 2, stateId);
					}
					else{
						boolean selected = isStateSelected(stateId);
						onStateSelected(stateId, !selected);
					}

				}
				catch (SQLException e) {
					L.e(LOG_TAG, "SQLException: " + e.getMessage(), e);
				}
			}
		}
		
		// Always returns true, so a child click never triggers the list's default handling, even
		// when no listener is attached.
		return true;
	}
	
	@Override
	public void onStateSelected(int stateId, boolean selected) {

		// Selection is stored in the PlayerKey, not in the adapter; rows read it back through
		// isStateSelected when rebound.
		if(selected) {
			// add to chosen states list
			getPlayerKey().selectState(getApplicationContext(), stateId);
		}
		else {
			// remove from chosen states list
			getPlayerKey().unselectState(getApplicationContext(), stateId);
		}
		
		// Rebinds visible rows so checkboxes and the selected-feature arrow colours match the new
		// selection.
		mTreeAdapter.notifyDataSetChanged();
	}
	
	private void refreshData() {
		// Order matters: invalidate first, then swap the features and clear the cached states,
		// then notify, so no row is bound against stale group positions.
		mTreeAdapter.notifyDataSetInvalidated();
		mTreeAdapter.setFeatureData(getFeatures());
		mTreeAdapter.notifyDataSetChanged();
	}
	
	private List<Feature> getFeatures() {
		
		List<Feature> features = null;
		// These are the IDs of the features the user has chosen, as tracked by the PlayerKey.
		Set<Integer> filterSet = getPlayerKey().getFeaturesChosenIdSet();
		
		try {
			QueryBuilder<Feature, Integer> qb = getFeatureDao().queryBuilder();
			// The clause matches features whose ID is in the chosen set, or whose ID is a group_id
			// of a chosen feature. For example, if chosen features 12 and 15 both have group_id 3,
			// features 3, 12 and 15 are returned.
			Where<Feature, Integer> where = qb.where();
			where.in(BaseColumns._ID, getGroupIds(filterSet));
			where.or();
			where.in(BaseColumns._ID, filterSet);
			// Ascending ID order decides the group positions, and those positions are also the
			// keys of the adapter's state cache.
			qb.orderBy(BaseColumns._ID, true);
			features = getFeatureDao().query(qb.prepare());
		}
		catch (SQLException e) {
			L.e(LOG_TAG, "error getting features for filterSet: " + filterSet);
		}
		
		// Null when the query fails; the adapter then reports zero groups.
		return features;
	}
	
	/**
	 * Runs SELECT DISTINCT group_id over the chosen features and maps each row to an Integer with
	 * IntRowMapper.
	 */
	private List<Integer> getGroupIds(Set<Integer> filterSet)
		throws SQLException {
		
		List<Integer> idList = null;
		GenericRawResults<Integer> rawResults = null;
		
		try {

			QueryBuilder<Feature, Integer> query = getFeatureDao().queryBuilder();
			query.distinct().selectColumns("group_id");
			query.where().in(BaseColumns._ID, filterSet);
			
			rawResults = getFeatureDao().queryRaw(query.prepareStatementString(), new IntRowMapper());
			idList = rawResults.getResults();
		}
		catch (SQLException e) {
			L.e(LOG_TAG, "error selecting groupIds for filterSet: " + filterSet);
			// The error is logged and then rethrown, so getFeatures goes to its own catch and
			// returns null.
			throw e;
		}
		finally {
			// close the result
			if (rawResults != null) {
				// The raw results are closed in both the success and the failure path.
				rawResults.close();
			}
		}

		return idList;
	}
	
	private List<State> getStates(int featureId) {
		
		List<State> states = null;
		Set<Integer> chosenStateIds = getPlayerKey().getStatesChosenIdSet();
		
		try {
			QueryBuilder<State, Integer> qb = getStateDao().queryBuilder();
			// Keeps only states that belong to this feature and are also in the PlayerKey's
			// chosen-state set.
			Where<State, Integer> where = qb.where();
			where.eq("feature_id", featureId);
			where.and();
			where.in(BaseColumns._ID, chosenStateIds);
			states = getStateDao().query(qb.prepare());
		}
		catch (SQLException e) {
			L.e(LOG_TAG, "error getting states for feature: " + featureId);
		}
		
		// Null on a query error; getChildrenCount treats that as zero children.
		return states;
	}
	
	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}
	
	public LucidActivity getLucidActivity() {
		// The cast requires the host activity to be a LucidActivity; the DAO and PlayerKey getters
		// all go through it.
		return (LucidActivity)getActivity();
	}
	
	public PlayerKey getPlayerKey() {
		return getLucidActivity().getPlayerKey();
	}
	
	public FeatureDao getFeatureDao() {
		
		FeatureDao dao = null;
		
		try {
			// Returns null if the helper throws SQLException; the same holds for the other two DAO
			// getters.
			dao = getLucidActivity().getHelper().getFeatureDao();
		}
		catch (SQLException e) {
			// ignore
		}
		
		return dao;
	}
	
	public StateDao getStateDao() {

		StateDao dao = null;
		
		try {
			dao = getLucidActivity().getHelper().getStateDao();
		}
		catch (SQLException e) {
			// ignore
		}
		
		return dao;
	}
	
	public StateImageDao getStateImageDao() {
		
		StateImageDao dao = null;
		
		try {
			dao = getLucidActivity().getHelper().getStateImageDao();
		}
		catch (SQLException e) {
			// ignore
		}
		
		return dao;
	}
	
	private void thumbnailClicked(int stateId) {
		
		try {

			State state = getStateDao().queryForId(stateId);
			
			String title = state.getName();
			if(state.getFeatureId() != null) {
				// The title becomes "FeatureName:StateName" when the state has a feature, or just
				// the state name when it has none.
				title = getFeatureName(state.getFeatureId()) + ':' + title;
			}
			
			List<StateImage> images = getStateImageDao().getImagesForState(state.getId());
			
			Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
			intent.putExtra(ImageViewerActivity.KEY_TITLE, title);
			// The images are copied into an ArrayList because the parcelable-list extra needs one;
			// the viewer opens at the first image.
			intent.putParcelableArrayListExtra(ImageViewerActivity.KEY_IMAGES, new ArrayList<StateImage>(images));
			intent.putExtra(ImageViewerActivity.KEY_INDEX, 0);
			startActivity(intent);
		}
		catch (SQLException e) {
			L.e(LOG_TAG, "exception getting images: " + e.getMessage(), e);
		}
	}
	
	private String getFeatureName(int featureId) {
		
		String s = null;
		
		try {
			s = getFeatureDao().getFeatureName(featureId);
		}
		catch (SQLException e) {
			// ignore
		}
		
		return s;
	}
	
	private String getKeyName() {
		return LucidPlayer.getInstance().getSelectedKey().getName();
	}
	
	private String getAssetsPath(String path) {
		// Asset paths are prefixed with "shared" when shared resources are on, otherwise with the
		// selected key's name. For example, "/thumbs/a.jpg" becomes "shared/thumbs/a.jpg".
		return (LucidPlayer.getInstance().getUseSharedResources()) 
				? "shared".concat(path) : getKeyName().concat(path);
	}
	
	private boolean isFeatureSelected(int featureId) {
		return getPlayerKey().isFeatureSelected(featureId);
	}
	
	private boolean isStateSelected(int stateId) {
		return getPlayerKey().isStateSelected(stateId);
	}
	
	/**
	 * Maps each feature to a group and each chosen state to a child. Feature type 3 is drawn as a
	 * divider row.
	 */
	public class FeatureTreeAdapter extends BaseExpandableListAdapter {
		
		private static final int FEATURE_TYPE = 0;
		private static final int DIVIDER_TYPE = 1;
		
		private LayoutInflater mInflater;
		private List<Feature> mFeatureData;
		/**
		 * Cache of loaded states keyed by group position, not by feature ID, so it must be cleared
		 * whenever mFeatureData changes.
		 */
		private SparseArray<List<State>> mStateData;
		
		/**
		 * Thumbnail size passed to the image loader, computed by DrawableUtils.getDensityPixels
		 * from 70.
		 */
		private int mThumbDim;
		
		public FeatureTreeAdapter(Context context) {
			mFeatureData = new ArrayList<Feature>();
			mStateData = new SparseArray<List<State>>();
			mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			mThumbDim = DrawableUtils.getDensityPixels(getActivity(), 70);
		}
		
		private void setFeatureData(List<Feature> featureData) {
			mFeatureData = featureData;
			// Clearing is needed because the cache keys are positions, which mean different
			// features after a reload.
			mStateData.clear();
		}

		@Override
		public Object getChild(int groupPos, int childPos) {
			return mStateData.get(groupPos).get(childPos);
		}

		@Override
		public long getChildId(int groupPos, int childPos) {
			return mStateData.get(groupPos).get(childPos).getId();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {

			View v = convertView;

			if(v == null) {
				v = newChildView(isLastChild, parent);
			}

			bindChildView(v, mStateData.get(groupPosition).get(childPosition), 
							isLastChild);

			return v;
		}

		@Override
		public int getChildrenCount(int groupPos) {

			List<State> states = mStateData.get(groupPos);
			if(states == null) {
				int featureId = (int)getGroupId(groupPos);
				// A null from getStates is cached too, so a failed query shows zero children until
				// the next reload clears the cache.
				mStateData.put(groupPos, (states = getStates(featureId)));
			}

			return states != null ? states.size() : 0;
		}

		@Override
		public Object getGroup(int groupPos) {
			return mFeatureData.get(groupPos);
		}

		@Override
		public int getGroupCount() {
			return (mFeatureData != null) ? mFeatureData.size() : 0;
		}

		@Override
		public long getGroupId(int groupPos) {
			return mFeatureData.get(groupPos).getId();
		}
		
		@Override
		public int getGroupType(int groupPos) {
			Feature feature = mFeatureData.get(groupPos);
			// feature type 3 is shown as a divider
			return (feature.getFeatureType() == 3) 
					? DIVIDER_TYPE : FEATURE_TYPE;
		}
		
		@Override
		public int getGroupTypeCount() {
			// Must match the number of values getGroupType returns, so the list only hands back a
			// recycled view of the same kind.
			return 2;
		}

		@Override
		public View getGroupView(int groupPos, boolean isExpanded, View convertView, 
					ViewGroup parent) {

			int groupType = getGroupType(groupPos);
			View v = convertView;
			
			if(v == null) {
				if(groupType == DIVIDER_TYPE) {
					v = newDividerView(parent);
				}
				else {
					v = newGroupView(isExpanded, parent);
				}
			}
			
			if(groupType == DIVIDER_TYPE) {
				bindDividerView(v, mFeatureData.get(groupPos));
			}
			else {
				bindGroupView(v, mFeatureData.get(groupPos), isExpanded);
			}
			
			return v;
		}
		
		@Override
		public boolean hasStableIds() {
			// IDs are database IDs of features and states, which stay the same across reloads.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		protected void bindDividerView(View view, Feature feature) {
			
			TextView itemName = (TextView)view.findViewById(R.id.item_name);

			itemName.setText(feature.getName());
		}

		protected void bindGroupView(View view, Feature feature, boolean isExpanded) {

			TextView itemName = (TextView)view.findViewById(R.id.item_name);
			ImageView rightArrow = (ImageView)view.findViewById(R.id.right_arrow);

			itemName.setText(feature.getName());
			
			boolean isSelected = isFeatureSelected(feature.getId()); 
			// Features of type 2 get a right arrow whatever their expanded state; other features
			// get an up or down arrow. Any arrow is blue when the feature is selected and grey
			// otherwise.
			if(feature.getFeatureType() == 2) {
				rightArrow.setImageResource((isSelected) ? 
					R.drawable.right_arrow_blue : R.drawable.right_arrow_grey);
			}
			else {
				if(isExpanded) {
					rightArrow.setImageResource((isSelected) ? 
						R.drawable.up_arrow_blue : R.drawable.up_arrow_grey);
				}
				else {
					rightArrow.setImageResource((isSelected) ? 
						R.drawable.down_arrow_blue : R.drawable.down_arrow_grey);
				}
			}
		}
		
		protected void bindChildView(View view, State state, boolean isLastChild) {

			TextView itemName = (TextView)view.findViewById(R.id.item_name);
			StateCheckBox checkBox = (StateCheckBox)view.findViewById(R.id.check_box);
			ImageView thumbImg = (ImageView)view.findViewById(R.id.thumb_img);
			
			final int stateId = state.getId();
			
			itemName.setText(state.getName());
			checkBox.setStateId(stateId);
			checkBox.setStateSelectionListener(FeaturesChosenFragment.this);
			// The checkbox reports back to onStateSelected with the state ID set on it just above.
			checkBox.setChecked(isStateSelected(stateId));

			// setup thumbnail
			if(state.getHasImages()) {
				// Rows are recycled, so both branches reset the thumbnail image, its click
				// listener and the visibility of the thumbnail area.
				String thumbPath = state.getThumbnailPath();
				String path = getAssetsPath("/thumbs/" + thumbPath);
				ImageLoader.getInstance().loadImage(path, thumbImg, mThumbDim);
				thumbImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						thumbnailClicked(stateId);
					}
				});
				thumbImg.setVisibility(View.VISIBLE);

				view.findViewById(R.id.thumb_layout).setVisibility(View.VISIBLE);
			}
			else {
				thumbImg.setImageDrawable(null);
				thumbImg.setOnClickListener(null);
				thumbImg.setVisibility(View.GONE);

				// INVISIBLE rather than GONE keeps the thumbnail area's space, so rows with and
				// without images stay aligned.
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
