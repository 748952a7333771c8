/*
 * Binds each map in the list to a record_item row of four text views. A view holder kept in the
 * row's tag lets recycled rows skip the view lookups. The third column's label and map key live in
 * two fields that a subclass may reassign in its constructor, so the same row code can show other
 * records.
 */
package com.syverel.app.hybrid.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.syverel.app.hybrid.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的礼品：每行显示 name、status、score、time
 */
public class MyGiftAdp extends BaseAdapter{
	/**
	 * Held by reference and may be null; getCount then reports zero, so no row is ever asked for.
	 */
	ArrayList<HashMap<String, String>> listData;
	// 第三栏：礼品是积分，订单（MyOrderAdp）是订单号
	String valueKey = "score", valueLabel = "积分：";
	public MyGiftAdp(ArrayList<HashMap<String, String>> listData){
		this.listData = listData;
	}
	@Override
	public int getCount() {
		return listData==null?0:listData.size();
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
		// The first use inflates the row and injects the holder's @ViewInject fields once; later
		// uses read the holder back from the tag.
		if(convertView==null){
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_item, null);
			holder = new ViewHolder();
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder)convertView.getTag();
		HashMap<String, String> hs = listData.get(position);
		holder.name.setText(hs.get("name"));
		holder.status.setText("状态：" + hs.get("status"));
		// With the defaults, a map {score=50} gives "积分：50"; a missing key shows the text "null".
		holder.value.setText(valueLabel + hs.get(valueKey));
		holder.time.setText("时间：" + hs.get("time"));
		return convertView;
	}

	class ViewHolder{
		@ViewInject(R.id.record_name)
		TextView name;
		@ViewInject(R.id.record_status)
		TextView status;
		@ViewInject(R.id.record_value)
		TextView value;
		@ViewInject(R.id.record_time)
		TextView time;
	}

}
