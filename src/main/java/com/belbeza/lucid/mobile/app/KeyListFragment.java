/*
 * Shows the keys held by the LucidPlayer singleton as a list of titled rows, and reports a tapped
 * key to the host activity. The keys are read once into mKeys when the activity is created. The
 * inner adapter reads that field directly for its count, items and ids. A click looks the key up
 * through the adapter and forwards it only when the host implements KeySelectionListener.
 */
package com.belbeza.lucid.mobile.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.core.utils.L;

import java.util.List;

public class KeyListFragment extends ListFragment {

	private static final String LOG_TAG = KeyListFragment.class.getSimpleName();
	
	private List<Key> mKeys;
	
	private KeySelectionListener mListener;
	
	public interface KeySelectionListener {
		
		public void keySelected(Key key);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface leaves mListener null, so taps are logged
		// nowhere and ignored.
		if (activity instanceof KeySelectionListener) {
			mListener = (KeySelectionListener) activity;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mKeys = LucidPlayer.getInstance().getKeys();
		
		setListAdapter(new KeyListAdapter(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.key_list_fragment, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l, v, pos, id);
		// getItem gives null for a position outside the list, and the check below drops such a
		// click.
		Key key = (Key) getListAdapter().getItem(pos);
		if (mListener != null && key != null) {
			L.d(LOG_TAG, "key: " + key);
			mListener.keySelected(key);
		}
	}

	private class KeyListAdapter extends BaseAdapter {
		
		private Context mContext;
		
		public KeyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// A null key list shows zero rows instead of failing.
			return mKeys != null ? mKeys.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			return (pos >= 0 && pos < getCount()) ? mKeys.get(pos) : null;
		}

		@Override
		public long getItemId(int pos) {
			// Ids come from Key.getId; a position outside 0 to count minus one gives -1.
			return (pos >= 0 && pos < getCount()) ? mKeys.get(pos).getId() : -1;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			View view = convertView;
			// A row is inflated only when the list offers no recycled view; otherwise the recycled
			// row is reused and only its title is reset.
			if (view == null) {
				view = View.inflate(mContext, R.layout.key_list_row, null);
			}

			TextView keyTitle = (TextView) view.findViewById(R.id.key_title);
			
			Key key = (Key) getItem(pos);
			keyTitle.setText(key.getTitle());
			
			return view;
		}
		
	}

}
