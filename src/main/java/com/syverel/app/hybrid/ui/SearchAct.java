/*
 * Runs a keyword search and shows the results as a two-column grid in an XListView with
 * pull-to-refresh and load-more. onRefresh and onLoadMore each post to mHandler with a 500 ms
 * delay, set the shared page counter and call loadData. loadData logs a "Search" analytics event
 * and sends a GET with the page and the "keywords" extra. On reply it either replaces the list
 * (page 1) or appends to it, and it stops both XListView indicators. MyHandler reveals the list
 * and hides the loading layout once a response arrives.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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

public class SearchAct extends Activity implements XListView.IXListViewListener {
	private XListView mListView;
	private ListAsGridExampleAdapter mAdapter;
	private List<Goods> mList;
	private Handler mHandler;// 上拉刷新下拉加载的
	private MyHandler hintHandler;// 提示信息
	/**
	 * Filled from the response's "pages" field; here it only serves to detect an empty result
	 * (zero).
	 */
	private int pageCount = 1;
	/**
	 * One-based page to request; page 1 means a fresh result set that replaces the old list and
	 * adapter.
	 */
	private int page = 1;
	private Bundle bundle;
	/*
	 * XML布局
	 */
	private LinearLayout layout_loading;

	/*
	 * 按钮
	 */
	private ImageView back;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		bundle = getIntent().getExtras();
		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);
		mListView = (XListView) findViewById(R.id.list_view_goods);
		mListView.setXListViewListener(this);
		hintHandler = new MyHandler(this);
		mHandler = new Handler();
		// The first load goes through onRefresh, so it starts after the 500 ms delay with page 1.
		onRefresh();
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 刷新更多列数据
	 */
	protected void loadData() {
		Map<String, Object> kv = new HashMap<String, Object>();
		kv.put("keywords", bundle.getString("keywords"));
		TCAgent.onEvent(SearchAct.this, "Search", "", kv);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("p", String.valueOf(page));
		params.addQueryStringParameter("keywords", bundle.getString("keywords"));
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, "http://www.points-shop.example/index.php/mvip/items", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(SearchAct.this, "网络异常", Toast.LENGTH_SHORT)
								.show();
						// Undoes the increment from onLoadMore so the next load-more asks for the
						// same page again, e.g. a failed page 3 puts page back to 2; it never
						// drops below 1.
						if (page > 1) page--;
						onStopLoad();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Sent on every successful HTTP reply, even one whose body later fails to
						// parse, so the loading layout goes away either way.
						hintHandler.sendEmptyMessage(0);
						// A successful refresh drops the old items before the new page is parsed.
						if (page == 1 && mList != null) {
							mList.clear();
						}
						try {
							JSONObject jsObj = new JSONObject(
									responseInfo.result);
							Log.i("search", responseInfo.result);
							// A "pages" value that is not a number throws here and ends in the
							// catch block below, which still stops the indicators.
							pageCount = Integer
									.parseInt(jsObj.getString("pages"));
							if (pageCount == 0) {
								Toast.makeText(SearchAct.this, "未找到任何商品",
										Toast.LENGTH_SHORT).show();
							} else {
								JSONArray jsArray = jsObj
										.getJSONArray("items_list");
								String s = jsArray.toString();
								Gson gson = new GsonBuilder().create();
								List<Goods> list = gson
										.fromJson(
												s,
												new TypeToken<List<Goods>>() {
												}.getType());
								// Page 1 builds a new adapter set to two columns; later pages add
								// to mList and notify the adapter already on the list view.
								if (page == 1) {
									mList = list;
									mAdapter = new ListAsGridExampleAdapter(
											SearchAct.this, mList);
									mAdapter.setNumColumns(2);
									mListView.setAdapter(mAdapter);
								} else {
									mList.addAll(list);
									mAdapter.notifyDataSetChanged();
								}
							}
							// Both indicators are stopped because the callback does not know
							// whether a refresh or a load-more started the request.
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
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);  //会话开始
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);  //会话结束
	}
	
	
	/*************************************** 上啦刷新下啦加载 *****************************/
	@Override
	public void onRefresh() {
		// Both gestures wait 500 ms on the main-thread handler before touching page, so the
		// counter is only changed on that thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				loadData();
			}
		}, 500L);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page++;
				loadData();
			}
		}, 500L);
	}

	private void onStopLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/*************************************** 显示更新UI *****************************/
	static class MyHandler extends Handler {
		// 对Activity的弱引用，防止内存泄漏
		WeakReference<SearchAct> mActivity;

		/**
		 * The handler holds the activity weakly so a pending message does not keep the activity
		 * alive.
		 */
		MyHandler(SearchAct activity) {
			mActivity = new WeakReference<SearchAct>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchAct theActivity = mActivity.get();
			// Message 0 is the only one handled; other codes are ignored.
			switch (msg.what) {
			case 0:
				theActivity.mListView.setVisibility(View.VISIBLE);
				theActivity.layout_loading.setVisibility(View.GONE);
				break;
			}
		}
	}
}
