/*
 * Binds upcoming goods maps into tomorrow_item rows showing a picture, title, price,
 * struck-through original price and start time, plus an alarm icon when the item's id is found
 * through dbManager. Tapping a row toggles that item's alarm record: it adds or deletes an
 * AlarmGoods through TomorrowActivity.mActivity.dbManager, refreshes that activity's adapter and
 * reschedules through UpdateAlarm. Both the icon and the toggle go through the static
 * TomorrowActivity.mActivity, so it must be set while the list is shown.
 */
package com.syverel.app.hybrid.Adapter;

import android.database.Cursor;
import android.graphics.Paint;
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
import com.syverel.app.hybrid.broadcast.UpdateAlarm;
import com.syverel.app.hybrid.db.AlarmGoods;
import com.syverel.app.hybrid.ui.TomorrowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class TomorrowAdp extends BaseAdapter{
	ArrayList<HashMap<String, String>> listData;

	
	public TomorrowAdp(ArrayList<HashMap<String, String>> listData){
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
		final HashMap<String, String> hs = listData.get(position);
		
		ViewHolder holder;
		if(convertView==null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tomorrow_item, null);
			holder = new ViewHolder();
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder)convertView.getTag();
		
		//删除线
		holder.original_price.setPaintFlags(holder.original_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		//开抢时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 开抢",Locale.getDefault());
		// Fixing the zone to GMT+8 makes the shown time independent of the device's zone. Example:
		// a start_time of 0 seconds prints as 1970-01-01 08:00:00 开抢.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		Date date = new Date(Long.parseLong(hs.get("start_time")) * 1000);
		String remain_time = sdf.format(date);
	    holder.remain_time.setText(remain_time);
	    
		Picasso.with(parent.getContext()).load(hs.get("pic_url")).into(holder.img_goods);
		holder.title.setText(hs.get("title"));
		holder.price.setText(hs.get("price"));
		holder.original_price.setText(hs.get("original_price"));

		holder.goods.setTag(holder);
		// A cursor that yields any row means an alarm is stored for this id. The cursor is closed
		// right after the check.
		Cursor alarm = TomorrowActivity.mActivity.dbManager.queryTheId(hs.get("id"));
		if(alarm.moveToNext()){
			holder.iv_alarm.setVisibility(View.VISIBLE);
			holder.iv_alarm.setImageResource(R.drawable.alarm_item_tag);
		}else{
			// Explicitly hidden so that a recycled row does not keep the icon from a previous
			// item.
			holder.iv_alarm.setVisibility(View.INVISIBLE);

		}
		alarm.close();
		
		holder.goods.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The alarm state is read again at tap time rather than taken from the bind, so
				// the toggle follows whatever the table holds at that moment.
				Cursor alarm = TomorrowActivity.mActivity.dbManager.queryTheId(hs.get("id"));
				boolean set = alarm.moveToNext();
				alarm.close();
				if(!set){
					// The scheduled alarm is cleared before the table changes and set again after
					// it, so both branches bracket their database update the same way.
					UpdateAlarm updateAlarm = new UpdateAlarm();
					updateAlarm.deleteAlarm(TomorrowActivity.mActivity);
					ArrayList<AlarmGoods> alarmGoods = new ArrayList<AlarmGoods>();
					
					AlarmGoods alarmgoods = new AlarmGoods(hs.get("id"),hs.get("title"),hs.get("price"),hs.get("start_time"),hs.get("pic_url"),hs.get("click_url"),hs.get("end_time"));
					alarmGoods.add(alarmgoods);
					TomorrowActivity.mActivity.dbManager.add(alarmGoods);
					// notifyDataSetChanged makes the list rebind its rows, which refreshes the
					// alarm icon from the updated table.
					TomorrowActivity.mActivity.mAdapter.notifyDataSetChanged();	
					updateAlarm.setAlarm(TomorrowActivity.mActivity);
					updateAlarm.closeDb();
					
				}else{
					UpdateAlarm updateAlarm = new UpdateAlarm();
					updateAlarm.deleteAlarm(TomorrowActivity.mActivity);
					// Only the id is filled in, since that is the field this record carries into
					// deleteOldAlarmGoods.
					AlarmGoods alarmgoods = new AlarmGoods();
					alarmgoods.id = hs.get("id");
					TomorrowActivity.mActivity.dbManager.deleteOldAlarmGoods(alarmgoods);
					TomorrowActivity.mActivity.mAdapter.notifyDataSetChanged();	
					updateAlarm.setAlarm(TomorrowActivity.mActivity);
					updateAlarm.closeDb();
				}
				};
		});

		return convertView;
	}
	class ViewHolder{
		@ViewInject(R.id.goods)
		View goods;
		@ViewInject(R.id.img_goods)
		ImageView img_goods;
		@ViewInject(R.id.iv_alarm)
		ImageView iv_alarm;
		@ViewInject(R.id.title)
		TextView title;
		@ViewInject(R.id.price)
		TextView price;
		@ViewInject(R.id.original_price)
		TextView original_price;
		@ViewInject(R.id.remain_time)
		TextView remain_time;
	}
}
