/*
 * Shows a paged two-column list of "9.9" goods in an XListView with pull-to-refresh and load-more.
 * Both gestures post a 500 ms delayed task on mHandler that sets page (reset to 1 or incremented)
 * and calls loadData. loadData requests that page, then either replaces the list with a new
 * adapter (page 1) or appends to the current one. Each successful response also sends MyHandler a
 * message to swap the loading layout for the list. onCreateView starts the first refresh itself.
 */
package com.syverel.app.hybrid.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.Adapter.ListAsGridExampleAdapter;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.bean.Goods;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class NineFragment extends Fragment implements XListView.IXListViewListener {
	private List<Goods> mList;
	private ListAsGridExampleAdapter mAdapter;

	private String type = "";
	private XListView mListView;
	private Handler mHandler;
	private MyHandler hintHandler;
	/**
	 * Page numbers start at 1. onLoadMore increments page before the request, and a failed request
	 * rolls it back.
	 */
	private int page = 1;
	private LinearLayout layout_loading;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.goods_list, null);
		layout_loading = (LinearLayout) view.findViewById(R.id.layout_loading);
		mListView = (XListView) view.findViewById(R.id.list_view_goods);
		mListView.setXListViewListener(this);
		hintHandler = new MyHandler(this);
		mHandler = new Handler();
		onRefresh();
		return view;
	}

	/** 加载数据 */
	protected void loadData() {
		Map<String, Object> kv = new HashMap<String, Object>();
		kv.put("category", "9.9包邮");
		// An analytics event is logged on every load, including each extra page.
		TCAgent.onEvent(getActivity(), "分类", "", kv);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("p", String.valueOf(page));
		params.addQueryStringParameter("type", "9.9");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, "http://www.shopapp.example/index.php/mvip/items?", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						// Rolling back lets the next load-more ask for the same page again. For
						// example, if page 3 fails, page becomes 2 and the next load-more requests
						// 3. Page 1 is never lowered.
						if (page > 1) page--;
						onStopLoad();
						if (getActivity() != null)
							Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Sent before parsing, so the list is revealed even if the response later
						// fails to parse.
						hintHandler.sendEmptyMessage(0);
						// On a refresh the old items are cleared first, so stale rows are not kept
						// if parsing fails.
						if (page == 1 && mList != null) {
							mList.clear();
						}
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							JSONArray jsArray = jsonObject.getJSONArray("items_list");
							String s = jsArray.toString();
							Gson gson = new GsonBuilder().create();
							List<Goods> list = gson.fromJson(s, new TypeToken<List<Goods>>() {
							}.getType());
							// Page 1 builds a fresh two-column adapter around the new list; later
							// pages append to the same list and notify the existing adapter.
							if (page == 1) {
								mList = list;
								mAdapter = new ListAsGridExampleAdapter(getActivity(), mList);
								mAdapter.setNumColumns(2);
								mListView.setAdapter(mAdapter);
							} else {
								mList.addAll(list);
								mAdapter.notifyDataSetChanged();
							}
							onStopLoad();
						} catch (Exception e) {
							e.printStackTrace();
							if (mAdapter != null) mAdapter.notifyDataSetChanged();
							onStopLoad();
						}

					}
				});
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				loadData();
			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page++;
				loadData();
			}
		}, 500);
	}

	/**
	 * Stops both the refresh and the load-more indicators, whichever gesture started the load.
	 */
	private void onStopLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/**
	 * Holds the fragment weakly, so a pending message does not keep it alive. It is built in
	 * onCreateView, so it handles messages on the main thread's looper.
	 */
	static class MyHandler extends Handler {
		WeakReference<NineFragment> mFragment;

		MyHandler(NineFragment fragment) {
			mFragment = new WeakReference<NineFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			NineFragment theFragment = mFragment.get();
			switch (msg.what) {
			case 0:

				theFragment.mListView.setVisibility(View.VISIBLE);
				theFragment.layout_loading.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

}
