/*
 * Binds a list of topic maps into frag_ppt_item rows, each showing a wide banner picture, a logo
 * and the topic name. Image paths in each map are resolved against one fixed base URL before
 * Picasso loads them. The java.net.URL resolution rules apply here: a relative path is joined to
 * the base, and an absolute URL replaces it. Row sizes are recomputed from the display metrics on
 * every bind, and rows are recycled through an xUtils-injected ViewHolder stored as the view's
 * tag.
 */
package com.syverel.app.hybrid.Adapter;

import android.util.DisplayMetrics;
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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PPTAdp extends BaseAdapter{
	ArrayList<HashMap<String, String>> listData;
	/**
	 * These URLs are fields reused across every bind; a failed parse sets the row's one to null, so
	 * the row shows no picture rather than the previous row's.
	 */
	URL absoluteUrl,parseUrl,logoUrl;
	public PPTAdp(ArrayList<HashMap<String, String>> listData){
		this.listData = listData;
	}
	@Override
	public int getCount() {
		return listData==null?0:listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData!=null&&position<listData.size()?listData.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_ppt_item, null);
			holder = new ViewHolder();
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder)convertView.getTag();
		HashMap<String, String> hs = listData.get(position);
		DisplayMetrics dm = parent.getContext().getResources().getDisplayMetrics();
        float density = dm.density;
        // The banner is the screen width less 20dp, with a third of that as its height. Example:
        // 1080 px at density 3 gives 1020 by 340.
        int w = (int) (dm.widthPixels - 20*density);
		ViewGroup.LayoutParams lp = holder.img_goods.getLayoutParams();
		lp.width = w;
		lp.height = w/3;
		holder.img_goods.setLayoutParams(lp);
		
		// The logo is a quarter of the screen width and a third of that high, so 1080 px gives 270
		// by 90. The title is given the same 270 px width so it lines up with the logo.
		int view_w = dm.widthPixels / 4;
		lp = holder.ppt_logo.getLayoutParams();
		lp.width = view_w;
		lp.height = view_w/3;
		holder.ppt_logo.setLayoutParams(lp);
		
		lp = holder.title.getLayoutParams();
		lp.width = view_w;
		holder.title.setLayoutParams(lp);
		
		try {
			// absoluteUrl is assigned here, and the logo lookup further down resolves against it
			// as well, so the logo step depends on this block running first.
			absoluteUrl = new URL("http://www.shop.example");
			parseUrl = new URL(absoluteUrl,hs.get("img_goods_url"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			parseUrl = null;
		}
		Picasso.with(parent.getContext()).load(parseUrl == null ? null : parseUrl.toString()).into(holder.img_goods);
		holder.title.setText(hs.get("topic_name"));
		try {
			// If img_goods_url or ppt_logo holds an absolute URL, that URL is used as given;
			// otherwise the path is resolved against the same base as the banner.
			logoUrl = new URL(absoluteUrl,hs.get("ppt_logo"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			logoUrl = null;
		}
		Picasso.with(parent.getContext()).load(logoUrl == null ? null : logoUrl.toString()).into(holder.ppt_logo);
		return convertView;
	}

	class ViewHolder{
		@ViewInject(R.id.ppt_title)
		TextView title;
		@ViewInject(R.id.img_goods)
		ImageView img_goods;
		@ViewInject(R.id.ppt_logo)
		ImageView ppt_logo;
	}

}
