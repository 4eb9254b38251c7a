/*
 * Displays one feature, loaded by the "feature_id" intent extra through the feature DAOs. It shows
 * the feature's name, an image gallery when the feature has images, and a numeric entry field for
 * feature type 2. When the feature has a fact sheet, its HTML is read from the key's assets. The
 * gallery pager builds an ImageFragment per image, ImagePageListener keeps the caption and "x of
 * n" indicator in step, and a gesture detector turns a single tap into opening ImageViewerActivity
 * on the current image. Pressing Done in the numeric field parses the text into a NumericInput and
 * selects or unselects the feature on the player key. While resumed, the activity listens for
 * entity discarded and restored events and reports them in a custom toast.
 */
package com.belbeza.lucid.mobile.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.adapter.ImageSelectionListener;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.Feature;
import com.belbeza.lucid.mobile.core.model.FeatureImage;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.model.NumericInput;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * View a feature
 */
@SuppressLint("DefaultLocale")
public class FeatureActivity extends LucidActivity implements AppEventManager.AppEventListener,
        ImageSelectionListener {

    private final String LOG_TAG = FeatureActivity.class.getSimpleName();

    private ViewPager mPager;
    private ImagePagerAdapter mPagerAdapter;
    private ImageGestureListener mGestureListener;
    private ImagePageListener mPageListener;
    private TextView mItemName;
    private TextView mCaption;
    private TextView mPageIndicator;

    /**
     * Id of the displayed feature; -1 when the intent carries no "feature_id".
     */
    private int mFeatureId;
    /**
     * Images shared by the pager adapter, page listener, caption check and image viewer. It is set
     * to an empty list when the feature has no images, so their size checks never see null after
     * loading.
     */
    private List<FeatureImage> mImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feature);

        mItemName = (TextView) findViewById(R.id.item_name);
        mPager = (ViewPager) findViewById(R.id.pager);
        mCaption = (TextView) findViewById(R.id.caption);
        mPageIndicator = (TextView) findViewById(R.id.page_indicator);
        final View numericView = findViewById(R.id.numeric_view);
        final EditText numericInput = (EditText) findViewById(R.id.numeric_input);

        mFeatureId = getIntent().getIntExtra("feature_id", -1);

        try {
            Feature feature = getHelper().getFeatureDao().queryForId(mFeatureId);

            L.d(LOG_TAG, "feature: " + feature);

            if (feature.getHasImages()) {

                mImages = getHelper().getFeatureImageDao().getImagesForFeature(mFeatureId);

                mGestureListener = new ImageGestureListener();
                // The pager's touch listener feeds every touch event to this detector and returns
                // its result.
                final GestureDetector gt = new GestureDetector(this, mGestureListener);

                mPagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
                mPager.setAdapter(mPagerAdapter);
                mPager.setOffscreenPageLimit(1);
                mPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent e) {
                        return gt.onTouchEvent(e);
                    }
                });

                // The caption line is hidden unless at least one image has a non-empty caption.
                mCaption.setVisibility(hasCaptions() ? View.VISIBLE : View.GONE);

                mPageListener = new ImagePageListener();
                // Called by hand for page 0, because the listener only fires on later page
                // changes. This fills in the first image's caption and indicator, and relies on
                // mImages already being loaded.
                mPageListener.onPageSelected(0);
                mPager.setOnPageChangeListener(mPageListener);

                // The "x of n" indicator appears only when there are two or more images.
                mPageIndicator.setVisibility((mImages.size() > 1) ? View.VISIBLE : View.GONE);

                findViewById(R.id.gallery).setVisibility(View.VISIBLE);
            } else {
                mImages = new ArrayList<FeatureImage>();

                mPager.setAdapter(null);

                findViewById(R.id.gallery).setVisibility(View.GONE);
            }

            mItemName.setText(feature.getName());

            // Numeric feature
            if (feature.getFeatureType() == 2) {
                // Units label text comes from the numeric_units format string with the units
                // substituted, and the label is hidden when the feature has no units.
                final TextView unitsLabel = (TextView) findViewById(R.id.numeric_units_label);

                if (StringUtils.isNotEmpty(feature.getUnits())) {
                    String units = String
                            .format(getResources().getString(R.string.numeric_units), feature.getUnits());
                    unitsLabel.setText(units);
                    unitsLabel.setVisibility(View.VISIBLE);
                } else {
                    unitsLabel.setVisibility(View.GONE);
                }

                // Number keyboard that also allows a decimal point.
                numericInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);

                // If a value has been entered set it in the text field
                if (getPlayerKey().isFeatureSelected(mFeatureId)) {
                    NumericInput input = getPlayerKey().getFeatureInputValue(mFeatureId);

                    // A NaN value marks an earlier entry that failed to parse, so the field stays
                    // empty rather than showing it.
                    if ((input != null) && !Double.isNaN(input.getValue())) {
                        numericInput.setText(input.toString());
                    }
                }

                numericInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean consumed = false;

                        // Only the Done action is handled; other actions return false so the
                        // default editor behaviour runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String input = v.getText().toString();

                            // Blank text unselects the feature. Other text is trimmed and parsed,
                            // and text that fails to parse still selects the feature with a NaN
                            // value.
                            if (StringUtils.isNotBlank(input)) {

                                L.d(LOG_TAG, "onEditorAction, input: " + input);

                                NumericInput n = parseInput(input.trim());
                                getPlayerKey().selectFeature(getApplicationContext(),
                                        mFeatureId, n);
                            } else {
                                getPlayerKey().unselectFeature(getApplicationContext(),
                                        mFeatureId);
                            }

                            // Focus moves off the field to its container before the soft keyboard
                            // is hidden.
                            findViewById(R.id.numeric_view).requestFocus();

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            consumed = true;
                        }

                        return consumed;
                    }
                });

                // The second request moves focus from the field to the surrounding numeric view.
                numericInput.requestFocus();
                numericView.requestFocus();
            } else {
                // INVISIBLE rather than GONE, so the numeric area keeps its space in the layout.
                numericView.setVisibility(View.INVISIBLE);
            }

            if (feature.getHasFactSheet()) {
                TextView factSheet = (TextView) findViewById(R.id.fact_sheet);

                // Fact sheets are read from a "text" folder under the selected key's name, e.g.
                // key "k" and sheet "a.htm" give "k/text/a.htm".
                String path = getKeyName() + "/text/" + feature.getFactSheetPath();
                String text = TextUtils.getTextFromAssets(this, path);

                factSheet.setText(Html.fromHtml(text));
                factSheet.setMovementMethod(LinkMovementMethod.getInstance());
                factSheet.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.fact_sheet).setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            // A database error is only logged, and the action bar is still set up below.
            L.e(LOG_TAG, "error loading feature: " + e.getMessage(), e);
        }

        ActionBar actionBar = getSupportActionBar(); // ActionBar
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The title comes from a separate name lookup, which yields null if that query throws.
        actionBar.setTitle(getFeatureName(mFeatureId));

        if (LucidPlayer.getInstance().useCustomTypeFace()) {
            initActionBarTypeFace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are registered on resume and removed on pause, so event toasts appear only
        // while this screen is in the foreground.
        getPlayerKey().registerEventListener(this, AppEvent.ENTITIES_DISCARDED);
        getPlayerKey().registerEventListener(this, AppEvent.ENTITIES_RESTORED);
    }

    @Override
    public void onPause() {
        super.onPause();

        getPlayerKey().unregisterEventListener(this);
    }

    @Override
    public void onImageSelected(int pos) {
        Intent intent = new Intent(this, ImageViewerActivity.class);
        // The viewer gets the feature name as title, a copy of all images, and the index to open
        // at.
        intent.putExtra(ImageViewerActivity.KEY_TITLE, getFeatureName(mFeatureId));
        intent.putParcelableArrayListExtra(ImageViewerActivity.KEY_IMAGES,
                new ArrayList<FeatureImage>(mImages));
        intent.putExtra(ImageViewerActivity.KEY_INDEX, pos);

        startActivity(intent);
    }

    /**
     * Show a message when entities are discarded or restored.
     *
     * @param type
     *            the event type
     * @param e
     *            the event holding the number of entities affected
     */
    @Override
    public void onEvent(String type, AppEvent e) {
        if (AppEvent.ENTITIES_DISCARDED.equals(type) || AppEvent.ENTITIES_RESTORED.equals(type)) {
            String event = AppEvent.ENTITIES_DISCARDED.equals(type) ? "discarded" : "restored";
            // The event value is cast to Integer and holds the number of entities affected. For
            // example, 1 discarded with 4 left gives "1 entity discarded, 4 remaining"; any count
            // of 1 or less uses "entity".
            int count = (Integer) e.getValue();
            int remaining = getPlayerKey().getEntitiesRemainingCount();

            StringBuilder sb = new StringBuilder();
            sb.append(count + ((count > 1) ? " entities " : " entity ") + event);
            sb.append(", " + remaining + " remaining");

            showToastMessage(sb.toString());
        }
    }

    private void showToastMessage(String message) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflates the custom toast layout so the message uses R.id.text inside it.
        View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(message);

        Toast toast = new Toast (getApplicationContext());
        // Anchored at the bottom, 50 pixels above the edge.
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Test whether the images have captions.
     *
     * @return true if any image caption is not empty
     */
    private boolean hasCaptions() {
        // Returns false when images were never loaded.
        if (mImages != null) {
            for (Image image : mImages) {
                if (StringUtils.isNotEmpty(image.getCaption())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get the feature name for the specified Id
     *
     * @param id the feature id
     * @return the feature name
     */
    private String getFeatureName(int id) {
        String name = null;

        try {
            // Any SQLException is dropped and null is returned.
            name = getHelper().getFeatureDao().getFeatureName(id);
        } catch (SQLException e) {
        }

        return name;
    }

    /**
     * Get the key name for the selected key
     *
     * @return the key name
     */
    private String getKeyName() {
        return LucidPlayer.getInstance().getSelectedKey().getName();
    }

    /**
     * Get a full assets path (prefixed with the shared resources folder or
     * the key name)
     *
     * @param path
     *            the asset path without prefix
     * @return the full assets path
     */
    private String getAssetsPath(String path) {
        // Prefixes "shared" or the key name to a path that starts with "/". For example,
        // "/images/x.png" becomes "shared/images/x.png" when shared resources are in use.
        return (LucidPlayer.getInstance().getUseSharedResources()) ? "shared".concat(path)
                : getKeyName().concat(path);
    }

    /**
     * Opens the image viewer when an image is single tapped.
     */
    public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap opens the viewer at the page currently shown.
            int pos = mPager.getCurrentItem();
            onImageSelected(pos);

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Stops parent views from intercepting the gesture, so swipes stay with the pager.
            // Returning true keeps the detector receiving the rest of the gesture.
            mPager.getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
    }

    public class ImagePagerAdapter extends FragmentPagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            L.d("ImagePagerAdapter", "getItem, pos: " + pos);

            ImageFragment fragment;

            // A position past the list yields a null fragment; getCount keeps normal positions
            // below the list size.
            if (pos < mImages.size()) {
                Image image = mImages.get(pos);
                // Image files live in an "images" folder under the shared or key-specific asset
                // prefix.
                final String path = getAssetsPath("/images/" + image.getFilename());
                fragment = ImageFragment.newInstance(path);
            } else {
                fragment = null;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // The page count equals the image count, and is 0 for an empty list.
            return mImages.size() > 0 ? mImages.size() : 0;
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

    public static class ImageFragment extends Fragment {

        /**
         * Asset path read from the arguments in onCreate; null leaves the image view empty.
         */
        private String mPath;

        /**
         * Create a new instance of an image fragment.
         */
        static ImageFragment newInstance(String path) {
            // The path travels in the arguments bundle, which the framework keeps when it
            // recreates the fragment.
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
            View view = inflater.inflate(R.layout.image_gallery_fragment, container, false);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            final ImageView imageView = (ImageView) getView().findViewById(R.id.image_view);

            if (mPath != null) {
                // 150 is passed through DrawableUtils.getDensityPixels, and the result is given to
                // the image loader as its size argument.
                int dim = DrawableUtils.getDensityPixels(getActivity(), 150);
                ImageLoader.getInstance().loadImage(mPath, imageView, dim);
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }

    /**
     * Updates the caption and page indicator on a page change.
     */
    public class ImagePageListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int pos) {
            // Positions beyond the image list leave the caption and indicator unchanged.
            if (pos < mImages.size()) {
                String caption = mImages.get(pos).getCaption();

                if (StringUtils.isEmpty(caption)) {
                    // Images without a caption show the no_caption string instead.
                    caption = getResources().getString(R.string.no_caption);
                }

                mCaption.setText(StringUtils.capitalise(caption));

                // Page numbers are shown 1-based: position 0 of 3 images formats with 1 and 3.
                String pagerPos = String.format(getResources()
                        .getString(R.string.pager_position), pos + 1, mImages.size());
                mPageIndicator.setText(pagerPos);
            }
        }
    }

    /**
     * Parse a string representation of a numerical value to a number. If the
     * parse is unsuccessful a NaN value is returned.
     *
     * @param input
     *            the numerical input
     * @return a number matching the input
     */
    private NumericInput parseInput(String input) {
        // Stays NaN, with scale 0, when parsing fails, e.g. for "abc".
        double parsedValue = Double.NaN;
        int parsedScale = 0;

        // Try to parse the input
        try {
            parsedValue = Double.parseDouble(input);

            // Check for decimal places
            int decIndex = input.indexOf(".");
            if (decIndex >= 0) {
                // Scale counts the digits after the first '.'. For "12.50", decIndex is 2 and
                // scale is 5 - 3 = 2; for "3." the scale is 0.
                int scale = (input.length() - (decIndex + 1));
                parsedScale = (scale < 0) ? 0 : scale;
            }
        } catch (NumberFormatException e) {
            // NaN
        }

        return new NumericInput(parsedValue, parsedScale);
    }
}
