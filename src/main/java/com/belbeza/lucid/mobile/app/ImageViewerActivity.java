/*
 * Shows a swipeable, full-screen-capable gallery of images passed in the launching Intent's
 * extras. onCreate reads the title, the image list and the start index, then gives the ViewPager
 * an adapter that builds one page per image with its caption and position. A single tap on any
 * image toggles full-screen mode, which sets the window's fullscreen flag and hides the action
 * bar. The full-screen flag is saved in the instance state, so the mode survives activity
 * recreation.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.ui.ZoomableImageView;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.util.List;

public class ImageViewerActivity extends LucidActivity {

	private final String LOG_TAG = ImageViewerActivity.class.getSimpleName();

	private static final String FULL_SCREEN_KEY = "full_screen";

	/**
	 * Intent extra keys; FeaturesChosenFragment fills all three when it opens this viewer.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_IMAGES = "images";
	public static final String KEY_INDEX = "index";

	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;

	private List<Image> mImages;
	private String mTitle;
	private int mIndex;

	private boolean isFullScreen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_viewer);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);

		mTitle = getIntent().getExtras().getString(KEY_TITLE);
		mImages = getIntent().getExtras().getParcelableArrayList(KEY_IMAGES);
		mIndex = getIntent().getExtras().getInt(KEY_INDEX);

		if (StringUtils.isNotEmpty(mTitle)) {
			actionBar.setTitle(mTitle);
		}
		mViewPager.setAdapter(mPagerAdapter = new ImagesPagerAdapter(this));

		// An out-of-range index is ignored and the pager stays on its first page.
		if (mIndex >= 0 && mIndex < mPagerAdapter.getCount()) {
			mViewPager.setCurrentItem(mIndex);
		}

		// change typeface in ActionBar title
		if (LucidPlayer.getInstance().useCustomTypeFace()) {
			initActionBarTypeFace();
		}

		if (savedInstanceState != null) {
			setFullScreen(savedInstanceState.getBoolean(FULL_SCREEN_KEY, false));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the full-screen flag before calling super, so onCreate can restore it from the
		// same bundle.
		outState.putBoolean(FULL_SCREEN_KEY, isFullScreen);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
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
	 * PagerAdapter implementation for the image viewer
	 * 
	 */
	private class ImagesPagerAdapter extends PagerAdapter implements ZoomableImageView.OnImageViewSingleTapListener {

		private Context mContext;

		public ImagesPagerAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return (mImages != null) ? mImages.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Page objects are the inflated page roots that instantiateItem returns, so the cast
			// requires image_viewer_page's root to be a FrameLayout.
			return (view == (FrameLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = View.inflate(mContext, R.layout.image_viewer_page, null);

			ZoomableImageView imageView = (ZoomableImageView) view.findViewById(R.id.image_view);
			TextView imageCaption = (TextView) view.findViewById(R.id.image_caption);
			TextView imagePosition = (TextView) view.findViewById(R.id.image_position);

			// A null entry still gets a page with its position text, but with no image and no
			// caption set.
			Image image = mImages.get(position);
			if (image != null) {
				String path = getAssetsPath("/images/" + image.getFilename());
				ImageLoader.getInstance().loadImage(path, imageView);
				// add tap listener
				imageView.setSingleTapListener(this);
				// image caption
				String caption = image.getCaption();
				// Caption fallback: an empty caption becomes the screen title when
				// useTitleAsImageCaption is on, otherwise the no_caption string. The caption is
				// hidden only if it is still empty after that.
				if (StringUtils.isEmpty(caption)) {
					if (LucidPlayer.getInstance().useTitleAsImageCaption()) {
						caption = mTitle;
					}
					else {
						caption = getString(R.string.no_caption);
					}
				}

				if (StringUtils.isNotEmpty(caption)) {
					imageCaption.setText(StringUtils.capitalise(caption));
					imageCaption.setVisibility(View.VISIBLE);
				}
				else {
					imageCaption.setVisibility(View.GONE);
				}
			}

			// The position is shown 1-based; for the third of five images the format gets 3 and 5.
			String imagePos = String.format(getString(R.string.image_position), (position + 1),
					this.getCount());
			imagePosition.setText(imagePos);

			((ViewPager) container).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((FrameLayout) object);
		}

		@Override
		public void onSingleTap() {
			// Every page registers this adapter as its tap listener, so a tap on any image flips
			// the one shared full-screen flag.
			setFullScreen(!isFullScreen);
		}
	}

	private void setFullScreen(boolean value) {

		L.d(LOG_TAG, "setFullScreen, value: " + value);

		isFullScreen = value;

		WindowManager.LayoutParams attrs = getWindow().getAttributes();

		if (isFullScreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getSupportActionBar().hide();
		}
		else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getSupportActionBar().show();
		}

		// The changed flags only take effect once the attributes are written back to the window.
		getWindow().setAttributes(attrs);
	}

	private String getKeyName() {
		return LucidPlayer.getInstance().getSelectedKey().getName();
	}

	private String getAssetsPath(String path) {
		return (LucidPlayer.getInstance().getUseSharedResources()) ? "shared".concat(path) : getKeyName().concat(path);
	}
}
