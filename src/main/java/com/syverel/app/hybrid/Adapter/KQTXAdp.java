/*
 * Binds a list of string-keyed maps, one per good, into tomorrow_item rows that show a picture,
 * title, price and either a started label or a countdown to the start time. Tapping a row opens
 * GoodsActivity with that row's click_url. getView recycles rows through a ViewHolder whose fields
 * xUtils fills from the annotations, and the holder is stored as the view's tag so later binds can
 * fetch it without looking the views up again.
 */
package com.syverel.app.hybrid.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.syverel.app.hybrid.ui.GoodsActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class KQTXAdp extends BaseAdapter{
	ArrayList<HashMap<String, String>> listData;
	Context context;
	public KQTXAdp(Context context, ArrayList<HashMap<String, String>> listData){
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
		// Declared final because the click listener created below captures this map.
		final HashMap<String, String> hs = listData.get(position);
		ViewHolder holder;
		// Only a fresh row is inflated and injected; a recycled row already carries its holder in
		// its tag.
		if(convertView==null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tomorrow_item, null);
			holder = new ViewHolder();
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder)convertView.getTag();
		Picasso.with(parent.getContext()).load(hs.get("pic_url")).into(holder.img_goods);
		holder.title.setText(hs.get("title"));
		holder.price.setText(hs.get("price"));
		// start_time holds seconds, so it is scaled by 1000 to compare with the millisecond clock;
		// a value that is not a number makes parseLong throw.
		if(System.currentTimeMillis()>=Long.parseLong(hs.get("start_time"))*1000)
			holder.status.setText("已经开始");
		else{
			// The countdown is worked out once per bind and does not tick until the row is bound
			// again. Example: 90061000 ms left gives 1 day, leaving 3661000; then 1 hour, leaving
			// 61000; then 1 minute and 1 second, shown as 1天1小时1分1秒.
			Long timeP = Long.parseLong(hs.get("start_time"))*1000 - System.currentTimeMillis();
			Long day = timeP/(1000*60*60*24); 
			Long hr = (timeP-day*24*60*60*1000)/(1000*60*60); 
			Long min = (timeP-day*24*60*60*1000-hr*1000*60*60)/(1000*60); 
			Long sec = (timeP-day*24*60*60*1000-hr*1000*60*60-min*60*1000)/1000; 
			holder.status.setText(day+"天"+hr+"小时"+min+"分"+sec+"秒");
		}
		// The listener is replaced on every bind so that a recycled row opens the item it now
		// shows, not the item it was first built for.
		holder.goods.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,GoodsActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("url", hs.get("click_url"));
				intent.putExtras(mBundle);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	class ViewHolder{
		@ViewInject(R.id.goods)
		View goods;
		@ViewInject(R.id.img_goods)
		ImageView img_goods;
		@ViewInject(R.id.title)
		TextView title;
		@ViewInject(R.id.price)
		TextView price;
		@ViewInject(R.id.remain_time)
		TextView status;

	}

}
