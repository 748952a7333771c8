/*
 * Hosts two tabs in a ViewPager tied to a PagerSlidingTabStrip: points exchange and points
 * lottery. onCreateView inflates the layout, sets MyPagerAdapter on the pager, links the strip to
 * the pager, and then styles the strip with sizes converted using the screen's DisplayMetrics.
 */
package com.syverel.app.hybrid.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;

public class PointsMallFragment extends Fragment{
	private PagerSlidingTabStrip tabs;//标题	
	/**
	 * Read in onCreateView before setTabsValue, which needs it to convert dp and sp values to
	 * pixels.
	 */
	private DisplayMetrics dm;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.frag_pointsmall, null);
		dm = getResources().getDisplayMetrics();
		
		ViewPager pager = (ViewPager) view.findViewById(R.id.pm_pager);
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.pm_tabs);
		
		//ViewPage适配器
		 pager.setAdapter(new MyPagerAdapter(getFragmentManager()));
		 //将TabStrip与ViewPager关联
		 tabs.setViewPager(pager);
		//设置Tabs的相关属性
		 setTabsValue();
		
		return view;
	}

	//	ViewPage适配器
	 public class MyPagerAdapter extends FragmentPagerAdapter {
	        public MyPagerAdapter(FragmentManager fm) {
	            super(fm);
	        }
	        //Tabs的标题
	        private final String[] titles = {"积分兑换", "积分抽奖"};
	        /**
	         * The title array drives both the tab labels and getCount, so both tabs come from its
	         * two entries.
	         */
	        @Override
	        public CharSequence getPageTitle(int position) {
	            return titles[position];
	        }
	        @Override
	        public int getCount() {
	            return titles.length;
	        }

	        @Override
	        public Fragment getItem(int position) {
	        	//根据位置判断显示的内容,前面一定要加break否则，不满足条件时，会继续向下执行直到条件满足才返回;
	        	Fragment fragment;
	        	// Position 0 creates the exchange list and 1 the lottery page; any other position
	        	// also falls back to the exchange list.
	        	switch (position) {
				case 0:
					fragment=new PointsMallAFragment();
					break;
				case 1:
					fragment=new PointsMallBFragment();
					break;
				default:
					fragment=new PointsMallAFragment();
					break;
				}
	        	return fragment;
	        }
	    }
	 
	//页面统计
	@Override
	public void onResume() {
		super.onResume();
		TCAgent.onPageStart(getActivity(),"Welfare");

	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(getActivity(),"Welfare");
	}
	/**
	 * 设置Tabs的相关属性
	 */
	private void setTabsValue() {
		tabs.setBackgroundColor(getResources().getColor(R.color.white));
        // 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
        // 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
        // 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        // 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
        // 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
        // 设置Tab Indicator的颜色
		tabs.setIndicatorColor(Color.parseColor("#FF3333"));
        // 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(Color.parseColor("#FF3333"));
        // 取消点击Tab时的背景色
		tabs.setTabBackground(0);
	}
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Hides the root view while this page is not the visible menu page and shows it again once
		// it is.
		if(getView() !=null){
        	getView().setVisibility(menuVisible? View.VISIBLE : View.GONE);
        }
	}
	
}
