/*
 * Supplies one ImageView per Drawable in the list to an AdapterView. getItem returns the Drawable
 * and the row id is its position. The list is held by reference, so a caller that changes it must
 * notify the adapter.
 */
package com.syverel.app.hybrid.Adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * 顶部广告图适配器: each banner Drawable in an ImageView.
 */
public class ImageAdapter extends BaseAdapter{
	private List<Drawable> imageList;
	public ImageAdapter(List<Drawable> imageList){
		this.imageList = imageList;
	}
	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public Object getItem(int position) {
		return imageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row can be cast straight back to ImageView because this adapter never creates
		// any other kind of row.
		ImageView iv = convertView == null ? new ImageView(parent.getContext()) : (ImageView) convertView;
		iv.setImageDrawable(imageList.get(position));
		return iv;
	}
}
