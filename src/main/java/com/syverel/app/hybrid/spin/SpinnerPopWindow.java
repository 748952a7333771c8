/*
 * Popup that shows strings in a ListView through a NormalSpinnerAdapter and forwards row taps.
 * Callers fill it with refreshData and set a listener before showing it. Each tap passes the row
 * index to that listener, and then the popup closes.
 */
package com.syverel.app.hybrid.spin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.syverel.app.hybrid.R;

import java.util.List;

/**
 * A drop-down list of strings; a tap on row i calls the listener with i and closes it.
 */
public class SpinnerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener
{
	private NormalSpinnerAdapter mAdapter;
	private AbstractSpinnerAdapter.IOnItemSelectListener mItemSelectListener;

	public SpinnerPopWindow(Context context)
	{
		super(context);
		// Inflated without a parent because the popup, not a view group, hosts the content; its
		// width and height then follow the content.
		View view = LayoutInflater.from(context).inflate(R.layout.spinner_window, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// focusable with a background: a tap outside closes it
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		ListView listView = (ListView) view.findViewById(R.id.listview);
		mAdapter = new NormalSpinnerAdapter(context);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Passes straight through to the adapter; the given list replaces all rows.
	 */
	public void refreshData(List<String> list, int selIndex)
	{
		mAdapter.refreshData(list, selIndex);
	}

	public void setItemListener(AbstractSpinnerAdapter.IOnItemSelectListener listener)
	{
		mItemSelectListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		// The listener is called without a null check, so setItemListener must come before the
		// first tap. It runs before dismiss.
		mItemSelectListener.onItemClick(pos);
		dismiss();
	}
}
