// Stand-in for Chris Banes' PullToRefreshBase (the published one keeps mCurrentMode private): a header label, the refreshable view and a footer label; a pull from either end calls the OnRefreshListener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Only three modes in this stub, unlike the library, which also has DISABLED and
	 * MANUAL_REFRESH_ONLY.
	 */
	public enum Mode {
		BOTH, PULL_FROM_START, PULL_FROM_END
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The labels shown in the header and footer. */
	public class LoadingLayoutProxy {
		public void setPullLabel(CharSequence label) {
			mPullLabel = label;
		}

		public void setRefreshingLabel(CharSequence label) {
			mRefreshingLabel = label;
			if (mRefreshing)
				label(mCurrentMode).setText(label);
		}

		public void setReleaseLabel(CharSequence label) {
			mReleaseLabel = label;
		}
	}

	/** The end being refreshed. */
	public Mode mCurrentMode = Mode.PULL_FROM_START;

	protected final T mRefreshableView;
	private final TextView mHeader, mFooter;
	private final LoadingLayoutProxy mProxy = new LoadingLayoutProxy();
	private CharSequence mPullLabel = "下拉刷新", mRefreshingLabel = "正在加载...", mReleaseLabel = "松开刷新";
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mListener;
	private boolean mRefreshing, mScrollingWhileRefreshing, mCanPullStart, mCanPullEnd;
	private float mDownY;

	/**
	 * The refreshable view comes in as an argument, and the AttributeSet goes only to
	 * LinearLayout. The library instead builds the view through an abstract createRefreshableView
	 * and reads its own attributes.
	 */
	protected PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mRefreshableView = refreshableView;
		mHeader = new TextView(context);
		mFooter = new TextView(context);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		for (TextView label : new TextView[] { mHeader, mFooter }) {
			label.setGravity(Gravity.CENTER);
			label.setPadding(pad, pad, pad, pad);
			label.setVisibility(GONE);
		}
		addView(mHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public LoadingLayoutProxy getLoadingLayoutProxy() {
		return mProxy;
	}

	public void setScrollingWhileRefreshingEnabled(boolean enabled) {
		mScrollingWhileRefreshing = enabled;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	/** Refreshes from the start, as a pull down does. */
	public void setRefreshing() {
		refresh(Mode.PULL_FROM_START);
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return !mScrollingWhileRefreshing || super.dispatchTouchEvent(ev);
		}
		float dy = ev.getY() - mDownY;
		boolean far = Math.abs(dy) > 50 * getResources().getDisplayMetrics().density;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mCanPullStart = mMode != Mode.PULL_FROM_END && !mRefreshableView.canScrollVertically(-1);
			mCanPullEnd = mMode != Mode.PULL_FROM_START && !mRefreshableView.canScrollVertically(1);
			break;
		case MotionEvent.ACTION_MOVE:
			show(mHeader, mCanPullStart && dy > 0, far ? mReleaseLabel : mPullLabel);
			show(mFooter, mCanPullEnd && dy < 0, far ? mReleaseLabel : mPullLabel);
			break;
		case MotionEvent.ACTION_UP:
			onRefreshComplete();
			if (far && mCanPullStart && dy > 0)
				refresh(Mode.PULL_FROM_START);
			else if (far && mCanPullEnd && dy < 0)
				refresh(Mode.PULL_FROM_END);
			break;
		case MotionEvent.ACTION_CANCEL:
			onRefreshComplete();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void refresh(Mode mode) {
		mCurrentMode = mode;
		mRefreshing = true;
		show(label(mode), true, mRefreshingLabel);
		if (mListener != null)
			mListener.onRefresh(this);
	}

	private TextView label(Mode mode) {
		return mode == Mode.PULL_FROM_END ? mFooter : mHeader;
	}

	private static void show(TextView label, boolean shown, CharSequence text) {
		label.setText(text);
		label.setVisibility(shown ? VISIBLE : GONE);
	}
}
