/*
 * Shows a searchable list of the selected key's entities, minus those in its discarded id set,
 * with A–Z fast-scroll sections and tappable thumbnails. The fragment builds the adapter in
 * onActivityCreated. While resumed, it listens for restart, discard and restore events, and each
 * of these reloads the list. The inner adapter holds the full list and an optional filtered list,
 * and serves whichever is active; text typed in the menu's SearchView drives its Filter. Tapping a
 * row opens the pager activity with that entity and the ids of every row shown; tapping a
 * thumbnail opens the image viewer for that entity.
 */
package com.belbeza.lucid.mobile.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoadingListener;
import com.belbeza.lucid.mobile.app.tools.LucidListFragment;
import com.belbeza.lucid.mobile.app.utils.DrawableUtils;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.Entity;
import com.belbeza.lucid.mobile.core.model.EntityImage;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EntitiesRemainingFragment extends LucidListFragment
    implements AppEventManager.AppEventListener, ImageLoadingListener
{
  private final String LOG_TAG = EntitiesRemainingFragment.class.getSimpleName();

  private EntityAdapter mAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without this flag the fragment's onCreateOptionsMenu is never called, so the search box
    // would not be wired up.
    setHasOptionsMenu(true);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.entity_menu, menu);
    
    // Get the SearchView and hook it up to the adapter filter
    final MenuItem searchItem = menu.findItem(R.id.action_search);
    // If the inflated menu has no search item, the list simply stays unfiltered.
    if (searchItem != null)
    {
      SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
      searchView.setOnSearchClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // When the search box is reopened while a filter is still applied, its text is set back
          // to the stored constraint so it matches the rows shown; false avoids submitting it
          // again.
          if (mAdapter.isFiltered())
          {
            ((SearchView) view).setQuery(mAdapter.getFilterConstraint(), false);
          }
        }

      });
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
      {
        @Override
        public boolean onQueryTextChange(String newText)
        {
          // Each keystroke starts an asynchronous filter pass; the adapter's list swaps only when
          // publishResults runs.
          mAdapter.getFilter().filter(newText);
          return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query)
        {
          // Submitting only closes the search view, so the filter from the last text change stays
          // applied.
          MenuItemCompat.collapseActionView(searchItem);
          return true;
        }
      });
    }
  }
  
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    ListView lv = getListView();
    lv.setCacheColorHint(Color.TRANSPARENT);
    lv.setFastScrollEnabled(true);
    lv.setScrollingCacheEnabled(true);
    // set the adapter
    mAdapter = new EntityAdapter(getActivity());
    // getEntities returns null after a query error, and the adapter then reports zero rows.
    mAdapter.setEntities(getEntities());
    setListAdapter(mAdapter);
  }

  @Override
  public void onResume()
  {
    L.d(LOG_TAG, "onResume...");
    super.onResume();

    // These listeners are registered here and removed in onPause, so events arrive only while the
    // fragment is resumed.
    getPlayerKey().registerEventListener(this, AppEvent.RESTART);
    getPlayerKey().registerEventListener(this, AppEvent.ENTITIES_DISCARDED);
    getPlayerKey().registerEventListener(this, AppEvent.ENTITIES_RESTORED);
    // Passing false skips the reload while a search filter is active, so coming back to the screen
    // keeps the user's search results.
    refreshData(false);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    getPlayerKey().unregisterEventListener(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.entity_list_fragment, container, false);
  }

  @Override
  public void onListItemClick(ListView l, View v, int pos, long id)
  {
    List<Entity> entities = mAdapter.getEntities();
    // pos is checked against the active list, which may be the filtered one.
    if(entities != null && entities.size() > pos)
    {
      int entityId = (int)mAdapter.getItemId(pos);
      ArrayList<Integer> entityIds = new ArrayList<Integer>();
      // The ids are collected in display order from the active list, so the pager pages through
      // exactly the rows the user saw.
      for(Entity entity:entities)
      {
        entityIds.add(entity.getId());
      }

      //show the entity pager
      Intent intent = new Intent(getActivity(), EntityPagerActivity.class);
      intent.putExtra(EntityPagerActivity.ENTITY_KEY, entityId);
      intent.putIntegerArrayListExtra(EntityPagerActivity.ENTITIES_KEY, entityIds);
      startActivity(intent);
    }
  }
  // implements AppEventListener
  @Override
  public void onEvent(String key, AppEvent e)
  {
    // RESTART reloads and scrolls to the top; discard and restore only reload; any other key does
    // nothing.
    boolean restartLoader = false;
    boolean scrollToTop = false;

    if(AppEvent.RESTART.equals(key))
    {
      restartLoader = true;
      scrollToTop = true;
    }
    else if(AppEvent.ENTITIES_DISCARDED.equals(key))
    {
      restartLoader = true;
    }
    else if(AppEvent.ENTITIES_RESTORED.equals(key))
    {
      restartLoader = true;
    }


    if (restartLoader)
    {
      L.d(LOG_TAG, "onEventChanged, key: " + key + " - restarting loader..");
      // Passing true reloads even while filtered, and setEntities then drops the filter and its
      // constraint.
      refreshData(true);

      if(scrollToTop){
        scrollToTop();
      }
    }
  }

  
  /**
   * Loads every entity whose _id is not in the discarded set, and returns null if the query
   * throws.
   */
  private List<Entity> getEntities()
  {
    Set<Integer> filterSet = getPlayerKey().getEntitiesDiscardedIdSet();
    List<Entity> entities = null;
    try
    {
      QueryBuilder<Entity, Integer> qb = getHelper().getEntityDao().queryBuilder();
      qb.where().notIn("_id", filterSet);
      entities = getHelper().getEntityDao().query(qb.prepare());
    }
    catch(SQLException e)
    {
      L.e(LOG_TAG, "error getting entities: " + e.getMessage(), e);
    }
    return entities;
  }
  private void refreshData(boolean restart)
  {
    // A forced restart always reloads; otherwise the list is reloaded only when no search filter
    // is active.
    if (!mAdapter.isFiltered() || restart)
    {
      mAdapter.notifyDataSetInvalidated();
      mAdapter.setEntities(getEntities());
      mAdapter.notifyDataSetChanged();
    }
  }

  private void scrollToTop(){
    // getListView needs the fragment's view, so an event that arrives before the view is created
    // or after it is destroyed skips the scroll.
    if(this.getView() != null){
      getListView().setSelectionAfterHeaderView();
    }
  }
  
  private String getKeyName()
  {
    return LucidPlayer.getInstance().getSelectedKey().getName();
  }

  private String getAssetsPath(String path)
  {
    // Picks the asset root. For example, "/thumbs/a.jpg" becomes "shared/thumbs/a.jpg" when shared
    // resources are on, and otherwise the key name followed by "/thumbs/a.jpg".
    return LucidPlayer.getInstance().getUseSharedResources() ? "shared".concat(path) : getKeyName().concat(path);
  }
  private void showImageViewer(byte itemType, int itemId)
  {
    try
    {
      Entity entity = getHelper().getEntityDao().queryForId(itemId);
      // The viewer receives every image of the entity and opens at the first one.
      List<EntityImage> images = getHelper().getEntityImageDao().getImagesForEntity(itemId);
      Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
      intent.putExtra(ImageViewerActivity.KEY_TITLE, entity.getName());
      // The intent extra needs an ArrayList, so the DAO's list is wrapped in one.
      intent.putParcelableArrayListExtra(ImageViewerActivity.KEY_IMAGES, new ArrayList<>(images));
      intent.putExtra(ImageViewerActivity.KEY_INDEX, 0);
      startActivity(intent);
    }
    catch (SQLException e)
    {
      L.e(LOG_TAG, "exception getting images: " + e.getMessage(), e);
    }
  }

  @Override
  public void onLoadingStarted(String path, ImageView view)
  {
    L.v( LOG_TAG, "onLoadingStarted, path: " + path);
  }

  @Override
  public void onLoadingComplete(String path, ImageView view, Bitmap image)
  {
    L.v( LOG_TAG, "onLoadingComplete, path: " + path);
  }

  /**
   * Serves rows from whichever list is active, filters by substring on the two names, and maps
   * fast-scroll letters to row positions by comparing first letters with a collator.
   */
  public class EntityAdapter extends BaseAdapter implements Filterable, SectionIndexer
  {
    /**
     * mEntities is the full loaded list; mFilteredEntities counts only while mFiltered is true.
     */
    private List<Entity> mEntities, mFilteredEntities;
    private LayoutInflater mInflater;
    private boolean mFiltered;
    private CharSequence mFilterConstraint;
    private Filter mFilter;
    /**
     * The leading space makes section 0 the bucket for names whose first character collates equal
     * to a space, which includes empty names because compare maps them to " ".
     */
    private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private int mThumbDim;

    private String[] mAlphabetArray;
    private Collator mCollator;

    public EntityAdapter(Context context)
    {
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The thumbnail target size is 70dp converted to pixels for this screen.
      mThumbDim = DrawableUtils.getDensityPixels(getActivity(), 70);
      mAlphabetArray = new String[ALPHABET.length()];
      for (int i = 0; i < ALPHABET.length(); i++)
      {
        mAlphabetArray[i] = Character.toString(ALPHABET.charAt(i));
      }
      mCollator = Collator.getInstance();
      // At PRIMARY strength the collator ignores case and accents, so "a", "A" and "á" all compare
      // equal to section "A".
      mCollator.setStrength(Collator.PRIMARY);
    }

    public void setEntities(List<Entity> entities)
    {
      mEntities = entities;
      // New data always discards the current filter and clears the constraint, so reopening the
      // search box starts empty.
      if (mFiltered)
      {
        mFiltered = false;
        mFilterConstraint = null;
        mFilteredEntities = null;
      }
    }

    private List<Entity> getEntities()
    {
      return mFiltered ? mFilteredEntities : mEntities;
    }

    public boolean isFiltered()
    {
      return mFiltered;
    }

    public CharSequence getFilterConstraint()
    {
      return mFilterConstraint;
    }

    @Override
    public int getCount()
    {
      return getEntities() != null ? getEntities().size() : 0;
    }

    @Override
    public Object getItem(int pos)
    {
      // Positions outside the active list give null instead of throwing.
      return pos >= 0 && pos < getCount() ? getEntities().get(pos) : null;
    }

    @Override
    public long getItemId(int pos)
    {
      return pos >= 0 && pos < getCount() ? getEntities().get(pos).getId() : 0L;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
      View view = convertView;
      if (view == null)
      {
        view = mInflater.inflate(R.layout.entity_list_row, parent, false);
      }
      bindView(view, getEntities().get(pos));
      return view;
    }

    @Override
    public Filter getFilter()
    {
      if (mFilter == null)
      {
        mFilter = new Filter()
        {
          // Runs on the Filter's worker thread and reads the mEntities list it starts with, which a
          // reload may replace meanwhile. publishResults then applies the result on the UI thread.
          @Override
          protected Filter.FilterResults performFiltering(CharSequence filter)
          {
            // The constraint is lowercased once here; contains lowercases each name, so matching
            // ignores case.
            final String constraint = filter.toString().toLowerCase();
            Filter.FilterResults results = new Filter.FilterResults();

            // For empty text, results.values stays null, which publishResults reads as "not
            // filtered", bringing the full list back.
            if (StringUtils.isNotEmpty(constraint))
            {
              List<Entity> values = new ArrayList<Entity>();
              List<Entity> entities = mEntities;
              int count = (entities != null) ? entities.size() : 0;
              for (int i = 0; i < count; i++)
              {
                Entity entity = entities.get(i);
                // An entity is kept if the text appears in either its name or its other name.
                if (contains(entity.getName(), constraint) || contains(entity.getOtherName(), constraint))
                {
                  values.add(entities.get(i));
                }
              }
              results.count = values.size();
              results.values = values;
            }
            return results;
          }

          @Override
          protected void publishResults(CharSequence constraint, Filter.FilterResults results)
          {
            // Filtering is on exactly when the last pass produced a list, even an empty one that
            // shows no rows.
            mFiltered = (results.values != null);
            mFilteredEntities = (List<Entity>) results.values;
            mFilterConstraint = constraint;
            notifyDataSetChanged();
          }
        };
      }
      return mFilter;
    }

    /**
     * Binary search for the first row whose name's first letter equals the section letter; it
     * relies on the active list being ordered by that collation. For rows [Apple, Bee, Bird] and
     * "B": pos 1 matches with start 0, so end=1; pos 0 is lower, so start=1; pos=1 ends the loop
     * and returns 1. With no match, it returns where such a row would go, and an empty list gives
     * 0.
     */
    @Override
    public int getPositionForSection(int section)
    {
      // Sections past the alphabet give -1.
      if (section >= mAlphabetArray.length)
      {
        return -1;
      }

      int pos = -1;
      String letter = mAlphabetArray[section];
      int start = 0, end = getCount();

      pos = (start + end) / 2;
      while (pos < end)
      {
        String name = ((Entity) getItem(pos)).getName();

        int compare = compare(name, letter);
        if (compare != 0)
        {// the item is not the same letter
          if (compare < 0)
          {// the item is < than the letter
            start = pos + 1;

            // Every row sorts before the letter, so the result is the row count.
            if (start >= getCount())
            {
              pos = getCount();
              break;
            }
          }
          else
          {// the item is > than the letter
            end = pos;
          }
        }
        else
        {// the item is the same letter
          // Every row before start compared lower, so a match at start is the first row of the
          // section.
          if (start == pos)
          {// section found
            break;
          }
          else
          {
            end = pos;
          }
        }

        pos = (start + end) / 2;
      }
      return pos;
    }

    /**
     * Only the first character is compared, and an empty name counts as a space.
     */
    private int compare(String word, String letter)
    {
      final String firstLetter;
      if (word.length() == 0)
      {
        firstLetter = " ";
      }
      else
      {
        firstLetter = word.substring(0, 1);
      }
      return mCollator.compare(firstLetter, letter);
    }

    /**
     * Scans the letters in order and returns the first whose collation matches the row's first
     * character; a name that matches none, such as one starting with a digit, or a position past
     * the end, gives section 0.
     */
    @Override
    public int getSectionForPosition(int position)
    {
      int count = getCount();
      if (position < count)
      {
        String name = ((Entity) getItem(position)).getName();

        int compare;
        for (int i = 0; i < mAlphabetArray.length; i++)
        {
          compare = compare(name, mAlphabetArray[i]);
          if (compare == 0)
          {
            return i;
          }
        }
      }
      return 0;
    }

    @Override
    public Object[] getSections()
    {
      return mAlphabetArray;
    }

    /**
     * Rows are recycled, so each branch resets the text, visibility and click listener the other
     * branch may have set.
     */
    private void bindView(View view, Entity entity)
    {
      final TextView itemName = (TextView) view.findViewById(R.id.item_name);
      final TextView itemDesc = (TextView) view.findViewById(R.id.item_description);
      final ImageView thumbImg = (ImageView) view.findViewById(R.id.thumb_img);
      final int entityId = entity.getId();

      itemName.setText(entity.getName());

      if(!StringUtils.isBlank(entity.getOtherName()))
      {
        itemDesc.setText(entity.getOtherName());
        itemDesc.setVisibility(View.VISIBLE);
      }
      else
      {
        itemDesc.setText("");
        itemDesc.setVisibility(View.GONE);
      }
      if (entity.getHasImages())
      {
        String path = getAssetsPath("/thumbs/" + entity.getThumbnailPath());
        ImageLoader.getInstance().loadImage(path, thumbImg, mThumbDim);
        thumbImg.setOnClickListener(new View.OnClickListener()
        {
          // entityId is captured per bind, so a recycled row opens the viewer for the entity it
          // currently shows.
          @Override
          public void onClick(View v) { showImageViewer((byte) 3, entityId); }
        });
        thumbImg.setVisibility(View.VISIBLE);
        view.findViewById(R.id.thumb_layout).setVisibility(View.VISIBLE);
      }
      else
      {
        thumbImg.setImageDrawable(null);
        thumbImg.setOnClickListener(null);
        thumbImg.setVisibility(View.GONE);
        // INVISIBLE keeps the thumbnail container's space in the row while the image itself is
        // GONE.
        view.findViewById(R.id.thumb_layout).setVisibility(View.INVISIBLE);
      }

    }

    private boolean contains(String name, String value)
    {
      // Blank names never match; value arrives already lowercased from performFiltering.
      return StringUtils.isBlank(name) ? false : name.toLowerCase().contains(value);
    }
  }
}
