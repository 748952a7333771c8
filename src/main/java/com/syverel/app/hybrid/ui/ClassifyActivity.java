/*
 * Category browser with 12 tabs laid out by PagerSlidingTabStrip over a ViewPager, opened at the
 * tab given by the intent extra "index", plus a price filter dropdown. Picking a price option maps
 * its position to spin_type and calls notifyDataSetChanged on the pager adapter. Because
 * getItemPosition returns POSITION_NONE, instantiateItem runs again for each page, and it passes
 * spin_type to every ClassifyFragment through setType. Tab 1 is a NineFragment and gets no filter.
 */
package com.syverel.app.hybrid.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.fragment.ClassifyFragment;
import com.syverel.app.hybrid.fragment.NineFragment;
import com.syverel.app.hybrid.spin.AbstractSpinnerAdapter;
import com.syverel.app.hybrid.spin.SpinnerPopWindow;

import java.util.ArrayList;
import java.util.List;

public class ClassifyActivity extends FragmentActivity implements
        AbstractSpinnerAdapter.IOnItemSelectListener {
    private MyPagerAdapter mAdapter;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private ImageView back;
    private TextView tv_value;
    private int index = 0;
    private SpinnerPopWindow mSpinnerPopWindow;
    private List<String> nameList = new ArrayList<String>();
    ArrayAdapter<String> priceAdapter = null;
    private String[] prices = {"全部价格", "9.9包邮", "20元封顶"};
    private String spin_type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classify);
        // The intent must carry extras; a missing "index" key yields 0, the first tab.
        index = this.getIntent().getExtras().getInt("index");
        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mAdapter = new MyPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(mAdapter);
        // Keeps up to three pages on each side of the current one alive, so nearby tabs keep their
        // fragments while swiping.
        pager.setOffscreenPageLimit(3);
        pager.setCurrentItem(index);

        // setTabsValue ends with setViewPager, which reads tab titles from the adapter, so it runs
        // after pager.setAdapter.
        setTabsValue();
        setUpSpinner();
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showSpinWindow() {
        // The dropdown spans the full screen width.
        mSpinnerPopWindow.setWidth(getResources().getDisplayMetrics().widthPixels);
        mSpinnerPopWindow.showAsDropDown(tv_value);
    }

    private void setPrice(int pos) {
        // Ignores positions outside the option list, leaving the label unchanged.
        if (pos >= 0 && pos < nameList.size()) {
            String value = nameList.get(pos);
            tv_value.setText(value);
        }
    }

    @Override
    public void onItemClick(int pos) {
        setPrice(pos);
        // Maps the option position to the filter value, e.g. position 1 gives "9.9" and position 2
        // gives "tttj"; position 0 and any other value clear the filter.
        switch (pos) {
            case 0:
                spin_type = "";
                break;
            case 1:
                spin_type = "9.9";
                break;
            case 2:
                spin_type = "tttj";
                break;
            default:
                spin_type = "";
                break;
        }
        // Triggers the POSITION_NONE path so every page receives the new spin_type.
        mAdapter.notifyDataSetChanged();
    }

    private void setUpSpinner() {

        tv_value = (TextView) findViewById(R.id.tv_value);
        tv_value.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showSpinWindow();
            }
        });

        // Runs once from onCreate, so the option list is filled exactly once and matches prices by
        // position.
        for (int i = 0; i < prices.length; i++) {
            nameList.add(prices[i]);
        }
        mSpinnerPopWindow = new SpinnerPopWindow(this);
        mSpinnerPopWindow.setAnimationStyle(R.style.popwin_anim_style);
        // Fills the dropdown with the options and marks position 0 as selected initially.
        mSpinnerPopWindow.refreshData(nameList, 0);

        mSpinnerPopWindow.setItemListener(this);

    }

    private void setTabsValue() {
        tabs.setBackgroundColor(getResources().getColor(R.color.white));// 设置Tab本身的背景色
        tabs.setDividerColor(Color.TRANSPARENT);// 设置Tab分割线的颜色(设置为透明)
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts dp to pixels for the current density, e.g. 1 dp at density 2.0 gives 2 px.
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));// 设置Tab底部分割线的高度
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));// 设置indicator底部滑动条的高度
        tabs.setTabPaddingLeftRight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm));// 设置Tab的左右间距
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, dm));// 设置Tab标题文字的大小(sp)
        tabs.setIndicatorColor(Color.parseColor("#FF3333"));// 设置indicator底部滑动条的颜色
        tabs.setSelectedTextColor(Color.parseColor("#FF3333"));// 设置选中Tab文字的颜色
        tabs.setTabBackground(0);// 设置Tab被选中的背景颜色
        tabs.setViewPager(pager);
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        private final String[] titles = {"所有分类", "9.9包邮", "时尚女装",
                "时尚男装", "数码家电", "箱包鞋靴", "食品酒水", "配饰百货", "化妆护理", "文娱体育",
                "母婴玩具", "家居生活"};
        /**
         * Category number set by getItem and then passed to ClassifyFragment.newInstance.
         */
        int classify_num;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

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
            // Maps tab position to category number: tab 0 gives 0, tab 2 gives 10, and tabs 3 to
            // 11 give 1 to 9, so tab 4 yields 2.
            switch (position) {
                case 0:
                    classify_num = 0;
                    break;
                case 1://9.9包邮
                    return new NineFragment();

                case 2:
                    classify_num = 10;
                    break;
                case 3:
                    classify_num = 1;
                    break;
                case 4:
                    classify_num = 2;
                    break;
                case 5:
                    classify_num = 3;
                    break;
                case 6:
                    classify_num = 4;
                    break;
                case 7:
                    classify_num = 5;
                    break;
                case 8:
                    classify_num = 6;
                    break;
                case 9:
                    classify_num = 7;
                    break;
                case 10:
                    classify_num = 8;
                    break;
                case 11:
                    classify_num = 9;
                    break;
            }
            return ClassifyFragment.newInstance(classify_num);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Tab 1 holds a NineFragment, so it skips the ClassifyFragment cast and the filter.
            if (position == 1) {
                return super.instantiateItem(container, position);
            }
            // super.instantiateItem returns the fragment already in the FragmentManager when one
            // exists, so setType reaches existing pages as well as new ones.
            ClassifyFragment classifyFrag = (ClassifyFragment) super.instantiateItem(container, position);
            classifyFrag.setType(spin_type);
            return classifyFrag;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so the pager re-instantiates all of them after
            // notifyDataSetChanged.
            return POSITION_NONE;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        TCAgent.onResume(this);
    }

    protected void onPause() {

        super.onPause();
        TCAgent.onPause(this);
    }
}
