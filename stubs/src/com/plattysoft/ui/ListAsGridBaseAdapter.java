// Stand-in for plattysoft's ListAsGridBaseAdapter (not served by Maven Central): shows getItemCount() items in ListView rows of setNumColumns(n) cells.
package com.plattysoft.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public abstract class ListAsGridBaseAdapter extends BaseAdapter {
	private final Context mContext;
	private int mNumColumns = 1;

	public ListAsGridBaseAdapter(Context context) {
		mContext = context;
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
		notifyDataSetChanged();
	}

	public abstract int getItemCount();

	protected abstract View getItemView(int position, View convertView, ViewGroup parent);

	/** The number of rows. */
	@Override
	public int getCount() {
		return (getItemCount() + mNumColumns - 1) / mNumColumns;
	}

	@Override
	public View getView(int row, View convertView, ViewGroup parent) {
		LinearLayout layout = (LinearLayout) convertView;
		if (layout == null) {
			layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.HORIZONTAL);
		}
		// Each cell is a FrameLayout holding the item's view, so the item view is reused with its cell.
		for (int i = 0; i < mNumColumns; i++) {
			FrameLayout cell;
			if (i < layout.getChildCount()) {
				cell = (FrameLayout) layout.getChildAt(i);
			} else {
				cell = new FrameLayout(mContext);
				layout.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
			int position = row * mNumColumns + i;
			if (position < getItemCount()) {
				View item = getItemView(position, old, cell);
				if (item != old) {
					cell.removeAllViews();
					cell.addView(item);
				}
			} else if (old != null) {
				cell.removeAllViews();
			}
		}
		return layout;
	}
}
