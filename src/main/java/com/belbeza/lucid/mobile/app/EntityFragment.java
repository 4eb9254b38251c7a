/*
 * Shows one entity's detail page: its name, a swipeable gallery of its images when it has any, and
 * an HTML fact sheet read from assets when it has one. newInstance stores the entity id in the
 * arguments, onCreate reads it back, and onActivityCreated queries the entity and its images and
 * wires up the views. mImages is shared by the page indicator, the pager adapter and the viewer
 * launch, and it is an empty list when the entity has no images. A confirmed single tap on the
 * pager opens the full image viewer at the current page.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.os.Bundle;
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
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.text.ListTagHandler;
import com.belbeza.lucid.mobile.app.tools.LucidFragment;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.belbeza.lucid.mobile.core.model.Image;
import com.belbeza.lucid.mobile.core.utils.L;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EntityFragment extends LucidFragment
  implements ImageSelectionListener
{
  private final String LOG_TAG = EntityFragment.class.getSimpleName();
  private int mEntityId;
  private List<EntityImage> mImages;
  private TextView mPageIndicator;
  private ViewPager mPager;
  private ImagePageListener mPageListener;
  private ImagePagerAdapter mPagerAdapter;
  private ImageGestureListener mGestureListener;
  private TextView mItemName;

  static EntityFragment newInstance (int entityId)
  {
    Bundle args = new Bundle();
    args.putInt("entity_id",entityId);
    EntityFragment f = new EntityFragment();
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without arguments the id falls back to -1.
    mEntityId = getArguments() != null ? getArguments().getInt("entity_id") : -1;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.entity_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    mItemName = (TextView)getView().findViewById(R.id.item_name);
    mPager = (ViewPager)getView().findViewById(R.id.pager);
    mPageIndicator = (TextView)getView().findViewById(R.id.page_indicator);

    try
    {
      final Entity entity = getEntity(mEntityId);
      L.d(LOG_TAG, "entity: " + entity);
      if (entity.getHasImages())
      {
        mImages = getHelper().getEntityImageDao().getImagesForEntity(mEntityId);
        mGestureListener = new ImageGestureListener();
        // The detector turns raw pager touches into taps for ImageGestureListener.
        final GestureDetector gt = new GestureDetector(getActivity(), mGestureListener);
        mPagerAdapter = new ImagePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // One page on each side of the current one is kept alive.
        mPager.setOffscreenPageLimit(1);
        mPager.setOnTouchListener(new View.OnTouchListener()
        {
          @Override
          public boolean onTouch(View v, MotionEvent e)
          {
            //pass touches to the gesture detector to detect taps on the images
            return gt.onTouchEvent(e);
          }
        });
        mPageListener = new ImagePageListener();
        // The listener fires only when the page changes, so it is called once by hand to fill the
        // indicator for the first page.
        mPageListener.onPageSelected(0);
        mPager.setOnPageChangeListener(mPageListener);
        // The indicator is shown only when there is more than one image.
        mPageIndicator.setVisibility(mImages.size() > 1 ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.gallery).setVisibility(View.VISIBLE);
      }
      else
      {
        // An empty list means the adapter, the indicator listener and onImageSelected never see
        // null.
        mImages = new ArrayList<EntityImage>();
        //disable the images
        mPager.setAdapter(null);
        getView().findViewById(R.id.gallery).setVisibility(View.GONE);
      }

      mItemName.setText(entity.getName());

      // Setup the fact sheet
      if (entity.getHasFactSheet())
      {
        final TextView textView = (TextView)getView().findViewById(R.id.fact_sheet);
        // The fact sheet is always read under the key name, even when images come from the shared
        // root.
        final String path = getKeyName()+"/text/"+entity.getFactSheetPath();
        final String text = TextUtils.getTextFromAssets(getActivity(), path);
        // ListTagHandler is passed as the handler for tags that Html.fromHtml does not handle
        // itself.
        textView.setText(Html.fromHtml(text, null, new ListTagHandler()));
        // LinkMovementMethod makes links in the fact sheet respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setVisibility(View.VISIBLE);
      }else{
        getView().findViewById(R.id.fact_sheet).setVisibility(View.GONE);
      }

    }
    catch(SQLException e)
    {
      L.e(LOG_TAG, "exception: " + e.getMessage(), e);
    }
  }



  private Entity getEntity(int entityId) throws SQLException
  {
    return getHelper().getEntityDao().queryForId(entityId);
  }

  private String getEntityName(int entityId)
  {
    // Returns null if the name query throws, so the viewer may get a null title.
    String s = null;
    try
    {
      s = getHelper().getEntityDao().getEntityName(entityId);
    }
    catch (SQLException e)
    {
    }
    return s;
  }
  private String getKeyName()
  {
    return LucidPlayer.getInstance().getSelectedKey().getName();
  }

  private String getAssetsPath(String path)
  {
    return LucidPlayer.getInstance().getUseSharedResources() ? "shared".concat(path) : getKeyName().concat(path);
  }
  @Override
  public void onImageSelected(int pos)
  {
    //show the image viewer
    Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
    intent.putExtra(ImageViewerActivity.KEY_TITLE, getEntityName(mEntityId));
    // The intent extra needs an ArrayList, so mImages is wrapped in one.
    intent.putParcelableArrayListExtra(ImageViewerActivity.KEY_IMAGES, new ArrayList<>(mImages));
    intent.putExtra(ImageViewerActivity.KEY_INDEX, pos);
    startActivity(intent);
  }


  public static class ImageFragment extends Fragment
  {


    private String mPath;

    /**
     * The image path is kept in the arguments so the fragment can be recreated from them.
     */
    static ImageFragment newInstance(String path)
    {
      Bundle args = new Bundle();
      args.putString("path", path);
      ImageFragment f = new ImageFragment();
      f.setArguments(args);
      return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      if (getArguments() != null)
      {
        mPath = getArguments().getString("path");
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      return inflater.inflate(R.layout.image_gallery_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
      super.onActivityCreated(savedInstanceState);

      final ImageView imageView = (ImageView)getView().findViewById(R.id.image_view);
      // With no path, any old drawable is cleared instead of loading one.
      if (mPath != null)
      {
        // Images load at a 150dp target size converted to pixels.
        final int dim = DrawableUtils.getDensityPixels(getActivity(), 150);
        ImageLoader.getInstance().loadImage(mPath, imageView, dim);
      }
      else
      {
        imageView.setImageDrawable(null);
      }
    }
  }


  public class ImagePageListener extends ViewPager.SimpleOnPageChangeListener
  {

    @Override
    public void onPageSelected(int pos)
    {
      // Positions are shown 1-based; for example, page 0 of 3 images is formatted with 1 and 3.
      if (pos < mImages.size())
      {
        String pagerPos = String.format(getResources().
          getString(R.string.pager_position), (pos + 1), mImages.size());
        mPageIndicator.setText(pagerPos);
      }
    }
  }

  public class ImagePagerAdapter extends FragmentPagerAdapter
  {
    public ImagePagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public Fragment getItem(int pos)
    {
      L.d("ImagePagerAdapter", "getItem, pos: " + pos);
      Fragment fragment = null;
      // Positions beyond the image list yield a null fragment.
      if (pos < mImages.size())
      {
        Image image = mImages.get(pos);
        // For example, "a.jpg" becomes "shared/images/a.jpg" when shared resources are on, and
        // otherwise the key name followed by "/images/a.jpg".
        final String path = getAssetsPath("/images/" + image.getFilename());
        fragment = ImageFragment.newInstance(path);
      }
      return fragment;
    }

    @Override
    public int getCount()
    {
      return mImages.size() > 0 ? mImages.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos)
    {
      return super.instantiateItem(container, pos);
    }

    @Override
    public void destroyItem(ViewGroup container, int pos, Object object)
    {
      super.destroyItem(container, pos, object);
    }

  }

  public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener
  {

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
      //only allow showing the image viewer after confirming is not a double tap
      int pos = mPager.getCurrentItem();
      onImageSelected(pos);
      return true;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
      // This stops the pager's parent from taking over the gesture, and returning true claims the
      // down event so the detector goes on to report taps.
      mPager.getParent().requestDisallowInterceptTouchEvent(true);
      return true;
    }
  }

}
