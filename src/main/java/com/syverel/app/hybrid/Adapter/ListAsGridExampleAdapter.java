/*
 * Feeds Goods items to ListAsGridBaseAdapter through getItemCount, getItem and getItemView; the
 * base class takes the context and decides where cells are placed. Each cell shows a square
 * picture sized so two fit across the screen, optional new and shop-type badges, the coupon price
 * and the struck-through list price. Tapping a cell opens GoodsActivity with the item's click URL.
 * Cells are recycled through a ViewHolder that xUtils fills from annotations and that is kept as
 * the view's tag.
 */
package com.syverel.app.hybrid.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.plattysoft.ui.ListAsGridBaseAdapter;
import com.squareup.picasso.Picasso;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.bean.Goods;
import com.syverel.app.hybrid.ui.GoodsActivity;

import java.util.List;

public class ListAsGridExampleAdapter extends ListAsGridBaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<Goods> mList;

    /**
     * The inflater and context are taken once here; mContext is later used to start GoodsActivity
     * from click handlers.
     */
    public ListAsGridExampleAdapter(Context context, List<Goods> list) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mList = list;
        mContext = context;
    }
    
    @Override
    public Object getItem(int position) {
        return mList!=null&&position<mList.size()?mList.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0:mList.size();
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        
        final ViewHolder holder;
        
        if(convertView == null){
        		convertView = mInflater.inflate(R.layout.simple_list_item,null);
	            holder = new ViewHolder();
	            ViewUtils.inject(holder, convertView);
	            // The strike-through flag stays on the TextView's paint, so it is set once when
	            // the cell is inflated rather than on every bind.
	            holder.value.setPaintFlags(holder.value.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            convertView.setTag(holder);
        }else{
	        holder = (ViewHolder) convertView.getTag();
        }
        
        DisplayMetrics dm = parent.getContext().getResources().getDisplayMetrics();
        float density = dm.density;
        // Subtracts 16dp of margin, then halves the result. Example: widthPixels 1080 at density 3
        // gives (1080 - 48) / 2 = 516 px, so the picture is 516 by 516. The cast happens before
        // the division, so the halving is integer division.
        int w = (int) (dm.widthPixels - 16*density)/2;
		ViewGroup.LayoutParams lp = holder.img_good.getLayoutParams();
		lp.width = w;
		lp.height = w;
		holder.img_good.setLayoutParams(lp);
		
		final Goods goods = mList.get(position);
		Picasso.with(parent.getContext()).load(goods.getPic_url()).placeholder(R.drawable.default_pic).into(holder.img_good);
		// Resource id 0 clears the background, so a recycled cell does not keep the previous
		// item's badge when this item is not new.
		holder.img_new.setBackgroundResource("1".equals(goods.getIs_new()) ? R.drawable.new_item_tag : 0);
		// Only shop type "B" gets the tmall_tag badge; every other value, including null, clears
		// it.
		holder.img_shoptype.setBackgroundResource("B".equals(goods.getShop_type()) ? R.drawable.tmall_tag : 0);
		holder.title.setText(goods.getTitle());
		// A null price prints as "null" after the currency sign.
		holder.price.setText("￥"+goods.getCoupon_price());
		holder.value.setText("￥"+goods.getPrice());
		
		// The listener is set again on each bind and captures this position's goods, so a recycled
		// cell opens its current item.
		holder.good.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,GoodsActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("url", goods.getClick_url());
				intent.putExtras(mBundle);
				mContext.startActivity(intent);
				Log.i("goods","click");
			}});
        return convertView;
    }
    

	class ViewHolder{
		@ViewInject(R.id.good)
		LinearLayout good;
		@ViewInject(R.id.img_good)
		ImageView img_good;
		@ViewInject(R.id.img_new)
		ImageView img_new;
		@ViewInject(R.id.img_shoptype)
		ImageView img_shoptype;
		@ViewInject(R.id.title)
		TextView title;
		@ViewInject(R.id.price)
		TextView price;
		@ViewInject(R.id.value)
		TextView value;
	}
}
