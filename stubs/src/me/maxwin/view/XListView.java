// Stand-in for Maxwin's XListView (not served by Maven Central): a ListView with a pull-down-to-refresh header row and a load-more footer row.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final String PULL = "下拉刷新", REFRESHING = "正在刷新...";
	private static final String MORE = "查看更多", LOADING = "正在加载...";

	private final TextView mHeader, mFooter;
	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;
	private boolean mPullLoad, mRefreshing, mLoading, mFooterShown;
	private float mDownY;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = label(context, PULL);
		mFooter = label(context, MORE);
		// Not selectable, so a tap on it reaches no OnItemClickListener; it still takes position 0.
		addHeaderView(mHeader, null, false);
		// Load more is on unless the app turns it off: most of its lists page on without turning it on.
		setPullLoadEnable(true);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mScrollListener != null)
					mScrollListener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Load more when the footer comes into view below at least one item.
				boolean shown = mPullLoad && firstVisibleItem + visibleItemCount >= totalItemCount
						&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
				// This stub loads more when the footer scrolls into view. Maxwin's XListView loads
				// more on a pull up past the footer or a tap on it.
				if (shown && !mFooterShown)
					startLoadMore();
				mFooterShown = shown;
				if (mScrollListener != null)
					mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}

	private static TextView label(Context context, String text) {
		TextView label = new TextView(context);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		label.setPadding(pad, pad, pad, pad);
		label.setGravity(Gravity.CENTER);
		label.setText(text);
		return label;
	}

	/** Keeps the app's listener; the list's own listener forwards to it. */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		if (!enable)
			removeFooterView(mFooter);
		else if (getFooterViewsCount() == 0)
			addFooterView(mFooter);
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeader.setText(PULL);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooter.setText(MORE);
	}

	/** A tap on the footer loads more. */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (view == mFooter) {
			startLoadMore();
			return true;
		}
		return super.performItemClick(view, position, id);
	}

	/** A drag down, counted from where the list reached its top, refreshes. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE && !atTop()) {
			mDownY = ev.getY();
		} else if (action == MotionEvent.ACTION_UP && atTop() && !mRefreshing
				&& ev.getY() - mDownY > 50 * getResources().getDisplayMetrics().density) {
			// Only the header's text changes here. Maxwin's header grows with the drag.
			mRefreshing = true;
			mHeader.setText(REFRESHING);
			if (mListener != null)
				mListener.onRefresh();
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private void startLoadMore() {
		if (!mPullLoad || mLoading)
			return;
		mLoading = true;
		mFooter.setText(LOADING);
		if (mListener != null)
			mListener.onLoadMore();
	}
}
