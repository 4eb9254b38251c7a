/*
 * Shows one state by id: its feature name, its own name, a checkbox bound to its selection in the
 * player key, an optional pager of captioned images with a page indicator, and an optional HTML
 * fact sheet read from assets. The id comes from the arguments set by newInstance and is read in
 * onCreate. onActivityCreated then loads the state and its images through the DAO helper and fills
 * the views. The pager adapter, page listener and gesture listener are inner classes sharing
 * mImages and the view fields, so mImages is set before the pager is wired. A single tap on the
 * pager opens ImageViewerActivity at the current page.
 */
package com.belbeza.lucid.mobile.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.ImageSelectionListener;
import com.belbeza.lucid.mobile.app.adapter.StateSelectionListener;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.tools.LucidFragment;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.app.widget.StateCheckBox;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.model.State;
import com.belbeza.lucid.mobile.core.model.StateImage;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StateFragment extends LucidFragment implements ImageSelectionListener {

	protected StateSelectionListener mStateSelectionListener;
	
	private ViewPager mPager;
	private TextView mCaption;
	private TextView mItemName;
	private TextView mStateName;
	private TextView mPageIndicator;
	private StateCheckBox mCheckBox;
	
	private int mStateId;
	private List<StateImage> mImages;
	
	private ImagePagerAdapter mPagerAdapter;
	private ImagePageListener mPageListener;
	private ImageGestureListener mGestureListener;
	
	/**
	 * Stores the id under state_id in the arguments, which the fragment keeps when it is
	 * recreated; onCreate reads it back and falls back to -1 without arguments.
	 */
	static StateFragment newInstance(int stateId) {
		Bundle args = new Bundle();
        args.putInt("state_id", stateId);
		StateFragment f = new StateFragment();
	    f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStateId = getArguments() != null ? getArguments().getInt("state_id") : -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.state_fragment, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof StateSelectionListener) {
			mStateSelectionListener = (StateSelectionListener) activity;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mItemName = (TextView) getView().findViewById(R.id.item_name);
		mPager = (ViewPager) getView().findViewById(R.id.pager);
		mCaption = (TextView) getView().findViewById(R.id.caption);
		mPageIndicator = (TextView) getView().findViewById(R.id.page_indicator);
		mStateName = (TextView) getView().findViewById(R.id.state_name);
		mCheckBox = (StateCheckBox) getView().findViewById(R.id.check_box);
		
		try {
			
			State state = getState();
			
			// Images are loaded and the pager wired only for states flagged as having them;
			// otherwise an empty list keeps mImages non-null and the gallery is hidden.
			if (state.getHasImages()) {
				
				mImages = getHelper().getStateImageDao().getImagesForState(mStateId);
				
				mGestureListener = new ImageGestureListener();
				final GestureDetector gestureDetector = new GestureDetector(getActivity(), mGestureListener);
				
				mPagerAdapter = new ImagePagerAdapter(getChildFragmentManager());
				mPager.setAdapter(mPagerAdapter);
				// Keeps one page on each side of the current one alive, so a neighbouring image is
				// ready before a swipe.
				mPager.setOffscreenPageLimit(1);
				mPager.setOnTouchListener(new View.OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent e) {
		                return gestureDetector.onTouchEvent(e);
		            }
		        });
				// The caption line is shown only when at least one image has a non-empty caption,
				// as hasCaptions checks.
				mCaption.setVisibility(hasCaptions() ? View.VISIBLE : View.GONE);
				mPageListener = new ImagePageListener();
				// Called by hand before the listener is attached, so the caption and indicator
				// hold page 0's values from the start.
				mPageListener.onPageSelected(0);
				mPager.setOnPageChangeListener(mPageListener);
				// The indicator is hidden for a single image, where a position such as 1 of 1
				// tells nothing.
				mPageIndicator.setVisibility(mImages.size() > 1 ? View.VISIBLE : View.GONE);
				getView().findViewById(R.id.gallery).setVisibility(View.VISIBLE);
				
			} else {
				mImages = new ArrayList<StateImage>();
				mPager.setAdapter(null);
				getView().findViewById(R.id.gallery).setVisibility(View.GONE);
			}
			
			mItemName.setText(getFeatureName(state.getFeatureId()));
			mStateName.setText(state.getName());
			
			mCheckBox.setStateId(state.getId());
			mCheckBox.setStateSelectionListener(mStateSelectionListener);
			// The checkbox starts from the player key's current selection and reports later
			// changes through the listener set just above.
			mCheckBox.setChecked(isStateSelected(state.getId()));
			
			if (state.getHasFactSheet()) {
				TextView factSheet = (TextView) getView().findViewById(R.id.fact_sheet);
				// Fact sheets live under the selected key's folder; a key named k and a sheet path
				// s.html give k/text/s.html.
				String path = getKeyName() + "/text/" + state.getFactSheetPath();
				String text = TextUtils.getTextFromAssets(getActivity(), path);
				factSheet.setText(Html.fromHtml(text));
				factSheet.setMovementMethod(LinkMovementMethod.getInstance());
				factSheet.setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.fact_sheet).setVisibility(View.GONE);
			}
			
		} catch (SQLException e) { }
	}
	
	private boolean hasCaptions() {
		if (mImages != null) {
			for (Image image : mImages) {
				if (StringUtils.isNotEmpty(image.getCaption())) {
					return true;
				}
			}
		}
		return false;
	}
	
	private State getState() {
		try {
			// An id of -1 skips the query and gives null, as does a query that throws.
			return mStateId != -1 ? getHelper().getStateDao().getState(mStateId) : null;
		} catch (SQLException e) { }
		return null;
	}
	
	private String getFeatureName(int featureId) {
		String name = null;
		try {
			name =  getHelper().getFeatureDao().getFeatureName(featureId);
		} catch (SQLException e) { }
		return name;
	}

	private String getStateName(int stateId) {
		String value = null;
		try {
			value = getHelper().getStateDao().getStateName(stateId);
		} catch (SQLException e) { }
		return value;
	}
	
	private String getKeyName() {
		return LucidPlayer.getInstance().getSelectedKey().getName();
	}
	
	private String getAssetsPath(String path) {
		// Image files come from a shared folder when the player uses shared resources, otherwise
		// from the selected key's folder; /images/a.jpg becomes shared/images/a.jpg or the key
		// name followed by /images/a.jpg.
		return LucidPlayer.getInstance().getUseSharedResources() ? "shared".concat(path) : getKeyName().concat(path);
	}
	
	private boolean isStateSelected(int stateId) {
		return getPlayerKey().isStateSelected(stateId);
	}
	
	@Override
	public void onImageSelected(int position) {
		Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
		intent.putExtra(ImageViewerActivity.KEY_TITLE, getStateName(mStateId));
		// The whole image list and the tapped index go to the viewer, so it can page through every
		// image starting at the one tapped.
		intent.putParcelableArrayListExtra(ImageViewerActivity.KEY_IMAGES, new ArrayList<Parcelable>(mImages));
		intent.putExtra(ImageViewerActivity.KEY_INDEX, position);
		startActivity(intent);
	}
	
	public static class ImageFragment extends Fragment {

		private String mPath;
		
		static ImageFragment newInstance(String path) {
			Bundle args = new Bundle();
	        args.putString("path", path);
			ImageFragment f = new ImageFragment();
		    f.setArguments(args);
			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (getArguments() != null) {
				mPath = getArguments().getString("path");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.image_gallery_fragment, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			ImageView imageView = (ImageView) getView().findViewById(R.id.image_view);
			if (mPath != null) {
				// Asks the loader for a 150 dp target size, converted to pixels for this screen by
				// DrawableUtils.
				int dim = DrawableUtils.getDensityPixels(getActivity(), 150);
				ImageLoader.getInstance().loadImage(mPath, imageView, dim);
			} else {
				imageView.setImageDrawable(null);
			}
		}

	}
	
	public class ImagePageListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
        public void onPageSelected(int pos) {
			// The bound check skips positions past the list, which also covers an empty list. An
			// empty caption shows the no_caption string instead.
			if (pos < mImages.size()) {
				String caption = mImages.get(pos).getCaption();
				if (StringUtils.isEmpty(caption)) {
					caption = getResources().getString(R.string.no_caption);
				}
				mCaption.setText(StringUtils.capitalise(caption));
				// The pager_position string gets a one-based position and the total, so page index
				// 2 of 5 images passes 3 and 5.
				String pagerPos = String.format(getResources().getString(R.string.pager_position), (pos + 1), mImages.size());
				mPageIndicator.setText(pagerPos);
			}
        }
	}
	
	public class ImagePagerAdapter extends FragmentPagerAdapter {
		
		public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }
		
		@Override
		public Fragment getItem(int pos) {
			L.d("ImagePagerAdapter", "getItem, pos: " + pos);
			ImageFragment fragment = null;
			// Each page gets a new ImageFragment whose only input is the asset path, so the page
			// can be rebuilt from its arguments alone.
			if (pos < mImages.size()) {
				Image image = mImages.get(pos);
				String path = getAssetsPath("/images/" + image.getFilename());
				fragment = ImageFragment.newInstance(path);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return (mImages.size() > 0 ? mImages.size() : 0);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			return super.instantiateItem(container, pos);
		}
		
		@Override
        public void destroyItem(ViewGroup container, int pos, Object object) {
			super.destroyItem(container, pos, object);
        }
	}
	
	public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The detector reports a confirmed single tap only once no double tap follows; it
			// opens the viewer at the page now shown.
			int pos = mPager.getCurrentItem();
			onImageSelected(pos);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Asks the pager's parent not to intercept the touch sequence that starts here, so an
			// enclosing container does not take over the gesture.
			mPager.getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}
		
	}
	
}
