/*
 * Base adapter for a drop-down list that holds the items and draws each one as a spinner_item text
 * row from its toString(). refreshData swaps the whole list and tells the attached view to redraw;
 * subclasses fix the item type.
 */
package com.syverel.app.hybrid.spin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syverel.app.hybrid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Text rows of the items (item.toString()) for a drop-down list.
 */
public abstract class AbstractSpinnerAdapter<T> extends BaseAdapter
{
	/**
	 * Callback that reports the index of the row the user picked.
	 */
	public interface IOnItemSelectListener
	{
		void onItemClick(int pos);
	}

	private Context mContext;
	/**
	 * Starts empty, so the list shows no rows before the first refreshData.
	 */
	private List<T> mObjects = new ArrayList<T>();

	public AbstractSpinnerAdapter(Context context)
	{
		mContext = context;
	}

	// selIndex: the caller's current choice; rows are not marked by it
	public void refreshData(List<T> objects, int selIndex)
	{
		// The caller's list is kept by reference, not copied, so later changes to it show after
		// the next notify.
		mObjects = objects;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mObjects.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return mObjects.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.text)).setText(mObjects.get(pos).toString());
		return convertView;
	}
}
