/*
 * Adapts a list of string maps to zdm_item rows, caching the four child views in a holder stored
 * in the row tag. Each bind loads the picture asynchronously through Picasso and fills the texts
 * from fixed map keys.
 */
package com.syverel.app.hybrid.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.squareup.picasso.Picasso;
import com.syverel.app.hybrid.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the worth-buying list: picture, title, reason and price; getItem is the row's map.
 */
public class ZDMAdp extends BaseAdapter{
	ArrayList<HashMap<String, String>> listData;
	public ZDMAdp(ArrayList<HashMap<String, String>> listData){
		this.listData = listData;
	}
	@Override
	public int getCount() {
		// Unlike the gift adapter, this one needs a non-null list.
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			// Inflating against the parent with attachToRoot false keeps the layout's root params
			// without adding the row to the list itself.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zdm_item, parent, false);
			holder = new ViewHolder();
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder)convertView.getTag();
		HashMap<String, String> hs = listData.get(position);
		// Picasso shows default_pic until the image arrives. Loading into the holder's view lets a
		// recycled row drop the request left over from its earlier position.
		Picasso.with(parent.getContext()).load(hs.get("pic_url")).placeholder(R.drawable.default_pic).into(holder.img_goods);
		holder.title.setText(hs.get("title"));
		holder.reason.setText(hs.get("reason"));
		// A price of "9.9" shows as "￥9.9".
		holder.price.setText("￥"+hs.get("price"));
		return convertView;
	}

	class ViewHolder{
		@ViewInject(R.id.img_goods)
		ImageView img_goods;
		@ViewInject(R.id.title)
		TextView title;
		@ViewInject(R.id.reason)
		TextView reason;
		@ViewInject(R.id.price)
		TextView price;
	}

}
