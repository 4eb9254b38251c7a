/*
 * Shows a swipeable pager with one EntityFragment per entity id, in ascending id order. The ids
 * come from the ENTITIES_KEY intent extra, or from the player key's remaining-entity set when that
 * extra is absent. The pager opens on the page of the ENTITY_KEY id when that id is in the list.
 * The adapter reads the activity's mEntityIds field directly, so that list is filled and sorted
 * before the adapter is attached.
 */
package com.belbeza.lucid.mobile.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoadingListener;
import com.belbeza.lucid.mobile.app.tools.LucidActivity;
import com.belbeza.lucid.mobile.core.utils.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entity pager view
 */
public class EntityPagerActivity extends LucidActivity implements ImageLoadingListener {

    /**
     * Tag used by the adapter's debug logging of page creation and destruction.
     */
    private final String LOG_TAG = EntityPagerActivity.class.getSimpleName();

    /**
     * Intent extra holding the id of the entity whose page is shown first; read with a default of
     * -1.
     */
    public static final String ENTITY_KEY = "entity_id";
    /**
     * Intent extra holding an integer ArrayList of the entity ids to page through.
     */
    public static final String ENTITIES_KEY = "entity_ids";

    private ViewPager mViewPager;
    private EntityPagerAdapter mPagerAdapter;
    /**
     * Ids backing the pager: page i shows the entity mEntityIds.get(i).
     */
    private List<Integer> mEntityIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.entity_pager);

        int selectedId = getIntent().getIntExtra(ENTITY_KEY, -1);

        mEntityIds = getIntent().getIntegerArrayListExtra(ENTITIES_KEY);

        // With no id list supplied, the pager shows every entity still remaining in the player
        // key.
        if (mEntityIds == null) {
            mEntityIds = new ArrayList<Integer>(getPlayerKey().getEntitiesRemainingIdSet());
        }

        // Sorting fixes page order whatever the source order, and must precede the indexOf lookup
        // below. For example, ids [7, 3, 5] become [3, 5, 7], so a selected id of 5 opens page 1.
        Collections.sort(mEntityIds);

        mPagerAdapter = new EntityPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps one built page on each side of the current one.
        mViewPager.setOffscreenPageLimit(1);

        ActionBar actionBar = getSupportActionBar(); // ActionBar
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.entities);

        if (LucidPlayer.getInstance().useCustomTypeFace()) {
            initActionBarTypeFace();
        }

        // -1 is the default meaning no id was passed. An id missing from the list also leaves the
        // pager on page 0.
        if ((selectedId != -1) && (mEntityIds.contains(selectedId))) {
            mViewPager.setCurrentItem(mEntityIds.indexOf(selectedId));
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
                // Items other than Up are passed to the superclass, and its return value is
                // reported.
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    private class EntityPagerAdapter extends FragmentPagerAdapter {

        public EntityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            L.d(LOG_TAG, "getItem, position: " + position);

            // Unboxes the id at this position; positions stay below getCount, which is the list
            // size.
            int entityId = mEntityIds.get(position);

            return EntityFragment.newInstance(entityId);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            L.d(LOG_TAG, "destroyItem, position: " + position);

            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Reports zero pages while the id list is still null.
            return (mEntityIds != null) ? mEntityIds.size() : 0;
        }
    }

    @Override
    public void onLoadingStarted(String path, ImageView imageView) {
    }

    @Override
    public void onLoadingComplete(String path, ImageView imageView, Bitmap bitmap) {
    }
}
