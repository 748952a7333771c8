// Stand-in for astuetz' PagerSlidingTabStrip (the 1.0.1 on Maven Central lacks setSelectedTextColor): one text tab per ViewPager page, with an underline and a sliding indicator.
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {
	private final LinearLayout mTabs;
	private final Paint mPaint = new Paint();
	private ViewPager mPager;
	private int mScrollPosition, mSelected;
	private float mScrollOffset;

	private boolean mShouldExpand;
	private int mDividerColor = 0x1A000000, mUnderlineColor = 0x1A000000, mIndicatorColor = 0xFF666666;
	private static final int TEXT_COLOR = 0xFF666666;
	private int mSelectedTextColor = TEXT_COLOR;
	private int mUnderlineHeight, mIndicatorHeight, mTextSize, mTabPadding, mTabBackground;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	/**
	 * Custom attributes in the AttributeSet are ignored in this stub, unlike the library, which
	 * reads its own styleable attributes; only the setters change the defaults below.
	 */
	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		float density = getResources().getDisplayMetrics().density;
		mUnderlineHeight = (int) (2 * density);
		mIndicatorHeight = (int) (8 * density);
		mTabPadding = (int) (24 * density);
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		mTabs = new LinearLayout(context);
		addView(mTabs, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		mScrollPosition = mSelected = pager.getCurrentItem();
		// This stub replaces the pager's listener and forwards nothing, unlike the library, which
		// passes page changes on to a listener given to its own setOnPageChangeListener.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mScrollPosition = position;
				mScrollOffset = positionOffset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				mSelected = position;
				updateTabs();
				smoothScrollTo(mTabs.getChildAt(position).getLeft(), 0);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mTabs.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// A pager without an adapter fails here with a NullPointerException, unlike the library,
		// which throws IllegalStateException. Every tab is plain text, with no icon tabs and no
		// upper-casing of titles, which the library does by default.
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			mTabs.addView(tab);
		}
		updateTabs();
	}

	/** Applies the current settings to every tab. */
	private void updateTabs() {
		for (int i = 0; i < mTabs.getChildCount(); i++) {
			TextView tab = (TextView) mTabs.getChildAt(i);
			tab.setLayoutParams(mShouldExpand ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
					: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			tab.setPadding(mTabPadding, 0, mTabPadding, 0);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			tab.setTextColor(i == mSelected ? mSelectedTextColor : TEXT_COLOR);
			tab.setBackgroundResource(mTabBackground);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mTabs.getChildCount();
		if (count == 0)
			return;
		int height = getHeight();
		mPaint.setColor(mUnderlineColor);
		canvas.drawRect(0, height - mUnderlineHeight, mTabs.getWidth(), height, mPaint);
		mPaint.setColor(mDividerColor);
		int inset = height / 4;
		for (int i = 0; i < count - 1; i++) {
			int right = mTabs.getChildAt(i).getRight();
			canvas.drawRect(right, inset, right + 1, height - inset, mPaint);
		}
		// The indicator slides from the current tab toward the next one as the pager scrolls.
		View tab = mTabs.getChildAt(mScrollPosition);
		float left = tab.getLeft(), right = tab.getRight();
		if (mScrollOffset > 0 && mScrollPosition < count - 1) {
			View next = mTabs.getChildAt(mScrollPosition + 1);
			left += mScrollOffset * (next.getLeft() - left);
			right += mScrollOffset * (next.getRight() - right);
		}
		mPaint.setColor(mIndicatorColor);
		canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
	}

	public void setShouldExpand(boolean shouldExpand) {
		mShouldExpand = shouldExpand;
		updateTabs();
	}

	public void setDividerColor(int color) {
		mDividerColor = color;
		invalidate();
	}

	public void setUnderlineHeight(int px) {
		mUnderlineHeight = px;
		invalidate();
	}

	public void setIndicatorHeight(int px) {
		mIndicatorHeight = px;
		invalidate();
	}

	public void setIndicatorColor(int color) {
		mIndicatorColor = color;
		invalidate();
	}

	/** Text size in pixels. */
	public void setTextSize(int px) {
		mTextSize = px;
		updateTabs();
	}

	public void setSelectedTextColor(int color) {
		mSelectedTextColor = color;
		updateTabs();
	}

	/** A drawable resource for each tab's background; 0 for none. */
	public void setTabBackground(int resId) {
		mTabBackground = resId;
		updateTabs();
	}

	public void setTabPaddingLeftRight(int px) {
		mTabPadding = px;
		updateTabs();
	}
}
