/*
 * Renders points-mall goods in goods_item rows. Each cell shows a picture, a title, a points label
 * and a VIP level label. Tapping a cell first sends a start_view_item event through TCAgent with
 * the item's url and id, then opens PointsMallGoodsAct from the static MainActivity.mactivity,
 * passing the item's fields in a Bundle. Both cells use one width computed from the screen, and
 * the right cell's visibility is set on every bind. Rows are recycled through an xUtils-injected
 * ViewHolder stored as the view's tag.
 */
package com.syverel.app.hybrid.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.ui.MainActivity;
import com.syverel.app.hybrid.ui.PointsMallGoodsAct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each list entry is one row holding one or two goods maps; index 0 fills the left cell and index 1
 * fills the right cell, which stays empty on a one-item row.
 */
public class PointsMallGoodsListAdp extends BaseAdapter{
	ArrayList<List<HashMap<String, String>>> listData;
	HashMap<String, String> hs;
	Context context;
	
	public PointsMallGoodsListAdp(Context context,ArrayList<List<HashMap<String, String>>> listData){
		this.listData = listData;
		this.context = context;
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
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.goods_item, null);
			holder = new ViewHolder();
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder)convertView.getTag();
		// Every row list must hold at least one map; an empty one makes get(0) throw.
		final HashMap<String, String> hs_0 = listData.get(position).get(0);
        DisplayMetrics dm = parent.getContext().getResources().getDisplayMetrics();
        float density = dm.density;
        // 40dp of margin is removed before halving, and each picture is two thirds as tall as it
        // is wide. Example: 1080 px at density 3 gives (1080 - 120) / 2 = 480 by 320.
        int w = (int) (dm.widthPixels - 40*density)/2;
		ViewGroup.LayoutParams lp = holder.img_good_0.getLayoutParams();
		lp.width = w;
		lp.height = w * 2 /3;
		holder.img_good_0.setLayoutParams(lp);
		
		Picasso.with(parent.getContext()).load(hs_0.get("pic_url")).placeholder(R.drawable.default_pic).into(holder.img_good_0);
		holder.title_0.setText(hs_0.get("title"));
		holder.score_0.setText("积分："+hs_0.get("score"));
		// setTextSize with a bare number uses sp units, so the points label is 12sp on every bind.
		holder.score_0.setTextSize(12);
		holder.level_0.setText("等级：VIP"+hs_0.get("level_lower"));
		
		holder.good_0.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Map<String, Object> kv = new HashMap<String, Object>();
				kv.put("url", hs_0.get("click_url"));
				kv.put("id", hs_0.get("id"));
				TCAgent.onEvent(context, "start_view_item", "", kv);
				// The intent is started from MainActivity.mactivity, not from the adapter's own
				// context, so that static field must be set before any cell is tapped.
				Intent intent = new Intent(MainActivity.mactivity,PointsMallGoodsAct.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("pic", hs_0.get("pic_url"));
				mBundle.putString("id", hs_0.get("id"));
				mBundle.putString("title", hs_0.get("title"));
				mBundle.putString("level_lower", hs_0.get("level_lower"));
				mBundle.putString("score", hs_0.get("score"));
				mBundle.putString("stock", hs_0.get("stock"));
				mBundle.putString("price", hs_0.get("price"));
				intent.putExtras(mBundle);
				MainActivity.mactivity.startActivity(intent);
			}});
		
		// INVISIBLE keeps the right cell's space, so a lone item keeps the same width as items in
		// full rows. The early return leaves that hidden cell holding whatever it last showed.
		if(listData.get(position).size()<2){
			holder.good_1.setVisibility(View.INVISIBLE);
			return convertView;
		}
		// Needed because a recycled row may have been hidden by an earlier one-item row.
		holder.good_1.setVisibility(View.VISIBLE);
		final HashMap<String, String> hs_1 = listData.get(position).get(1);
		lp = holder.img_good_1.getLayoutParams();
		lp.width = w;
		lp.height = w * 2 /3;
		holder.img_good_1.setLayoutParams(lp);
		
		Picasso.with(parent.getContext()).load(hs_1.get("pic_url")).placeholder(R.drawable.default_pic).into(holder.img_good_1);
		holder.title_1.setText(hs_1.get("title"));
		holder.score_1.setText("积分："+hs_1.get("score"));
		holder.score_1.setTextSize(12);
		holder.level_1.setText("等级：VIP"+hs_1.get("level_lower"));
		
		// This listener mirrors the left cell's: it logs the same event, then opens the same
		// screen with the second map's fields.
		holder.good_1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Map<String, Object> kv = new HashMap<String, Object>();
				kv.put("url", hs_1.get("click_url"));
				kv.put("id", hs_1.get("id"));
				TCAgent.onEvent(context, "start_view_item", "", kv);
				Intent intent = new Intent(MainActivity.mactivity,PointsMallGoodsAct.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("pic", hs_1.get("pic_url"));
				mBundle.putString("id", hs_1.get("id"));
				mBundle.putString("title", hs_1.get("title"));
				mBundle.putString("level_lower", hs_1.get("level_lower"));
				mBundle.putString("score", hs_1.get("score"));
				mBundle.putString("stock", hs_1.get("stock"));
				mBundle.putString("price", hs_1.get("price"));
				intent.putExtras(mBundle);
				MainActivity.mactivity.startActivity(intent);
			}});
				
		
		return convertView;
	}
	class ViewHolder{
		@ViewInject(R.id.good_0)
		LinearLayout good_0;
		@ViewInject(R.id.img_good_0)
		ImageView img_good_0;
		@ViewInject(R.id.title_0)
		TextView title_0;
		/**
		 * The points label is bound to the price_0 view and the VIP level to value_0; the right
		 * cell uses price_1 and value_1 the same way.
		 */
		@ViewInject(R.id.price_0)
		TextView score_0;
		@ViewInject(R.id.value_0)
		TextView level_0;
		@ViewInject(R.id.good_1)
		LinearLayout good_1;
		@ViewInject(R.id.img_good_1)
		ImageView img_good_1;
		@ViewInject(R.id.title_1)
		TextView title_1;
		@ViewInject(R.id.price_1)
		TextView score_1;
		@ViewInject(R.id.value_1)
		TextView level_1;
	}
}
