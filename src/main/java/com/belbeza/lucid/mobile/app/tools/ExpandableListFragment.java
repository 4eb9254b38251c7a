package com.belbeza.lucid.mobile.app.tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Fragment around the ExpandableListView with id android.R.id.list in the subclass's own layout.
 * Group and child clicks go to onGroupItemClick and onChildItemClick.
 */
public abstract class ExpandableListFragment extends Fragment
{
    private ExpandableListView mList;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mList = (ExpandableListView) view.findViewById(android.R.id.list);

        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                return onGroupItemClick(parent, v, groupPosition, id);
            }
        });

        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                return onChildItemClick(parent, v, groupPosition, childPosition, id);
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        mList = null;

        super.onDestroyView();
    }

    public ExpandableListView getListView()
    {
        return mList;
    }

    public void setListAdapter(ExpandableListAdapter adapter)
    {
        mList.setAdapter(adapter);
    }

    /**
     * Returns true when the click is consumed; false lets the list expand or collapse the group.
     */
    public abstract boolean onGroupItemClick(ExpandableListView l, View v, int groupPosition, long id);

    /**
     * Returns true when the click is consumed.
     */
    public abstract boolean onChildItemClick(ExpandableListView l, View v, int groupPosition, int childPosition, long id);
}
