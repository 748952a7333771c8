/*
 * Shows the goods of one topic, chosen by the "position" extra, as a two-column grid inside a
 * pull-to-refresh list. Each load requests the topic array with page "p", takes the entry at
 * position, sets the title from its topic_name, and maps its items into Goods with Gson. Page 1
 * replaces mList and builds a new adapter, while later pages append to mList and notify. The
 * static mActivity exposes the live instance and is cleared in onDestroy only if it still points
 * to this one.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPTGoodsActivity extends Activity implements XListView.IXListViewListener {

	private XListView mListView;
	private ListAsGridExampleAdapter mAdapter;
	private List<Goods> mList;
	/**
	 * Page sent as "p": reset to 1 on refresh, raised on load-more, lowered when a later page
	 * fails.
	 */
	private int page = 1;
	private Handler mHandler;
	private MyHandler hintHandler;
	private TextView textView;
	private ImageView back;
	/**
	 * Index into the topic array returned by the server.
	 */
	private int position;
	private LinearLayout layout_loading;
	/**
	 * Latest created instance, set in onCreate and cleared in onDestroy.
	 */
	public static PPTGoodsActivity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_ppt);
		
		mActivity = this;
		
		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);
		mListView = (XListView) findViewById(R.id.list_view_goods);
		
		mListView.setXListViewListener(this);
		
		hintHandler = new MyHandler(PPTGoodsActivity.this);

		mHandler = new Handler();

		// The load runs 500 ms later on the main thread, after onCreate returns, so position and
		// textView are set by the time it runs.
		onRefresh();

		// 添加标题和返回按键
		textView = (TextView) findViewById(R.id.title);
		Intent intent = getIntent();
		// The launching intent must carry extras with "position", since getExtras() is
		// dereferenced directly.
		position = intent.getExtras().getInt("position");
		back = (ImageView) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void loadData() {
		// Logs a TCAgent event on every load, refresh or load-more alike.
		TCAgent.onEvent(this, "获取PPT_item数据");
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("p", String.valueOf(page));
		// HttpUtils 初始化
		HttpUtils http = new HttpUtils();
		// 发送 请求 传参
		http.send(HttpRequest.HttpMethod.GET, "http://www.mall-app.example/index.php/mvip/app_api/?is_pp=1", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						// Shows the failure message from the HTTP library as it is.
						Toast.makeText(PPTGoodsActivity.this, msg,
								Toast.LENGTH_SHORT).show();
						if (page > 1) page--;
						onStopLoad();
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						hintHandler.sendEmptyMessage(0);
						// mList is null until the first success, hence the guard.
						if (page == 1 && mList != null) {
							mList.clear();
						}
						try {
							JSONArray jsonArray = new JSONArray(
									responseInfo.result);
							// An index past the array's end throws JSONException, which the catch
							// handles by leaving the list unchanged and stopping the indicators.
							JSONObject jsObject = jsonArray
									.getJSONObject(position);
							String topic_name = jsObject
									.getString("topic_name");
							textView.setText(topic_name);
							JSONArray jsArray = jsObject.getJSONArray("items");
							// The items are turned back into a string so that Gson can map them
							// into a List of Goods using a TypeToken for the generic type.
							String s = jsArray.toString();
							Gson gson = new GsonBuilder().create();
							List<Goods> list = gson
									.fromJson(
											s,
											new TypeToken<List<Goods>>() {}.getType());
							if (page == 1) {
								// Page 1 takes the parsed list as the new mList and binds a new
								// adapter over it.
								mList = list;
								mAdapter = new ListAsGridExampleAdapter(
										PPTGoodsActivity.this, mList);
								// Shows two goods per row.
								mAdapter.setNumColumns(2);
								mListView.setAdapter(mAdapter);
							} else {
								// Later pages append to the list the adapter was built with, then
								// notify.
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
	 * Stops both indicators, since refresh and load-more end the same way.
	 */
	private void onStopLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/**
	 * Static with a weak reference so queued messages do not keep the activity reachable; message
	 * 0 shows the list and hides the loading panel.
	 */
	static class MyHandler extends Handler {
		WeakReference<PPTGoodsActivity> wActvity;

		MyHandler(PPTGoodsActivity activity) {
			wActvity = new WeakReference<PPTGoodsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PPTGoodsActivity theActivity = wActvity.get();
			switch (msg.what) {
			case 0:
				theActivity.mListView.setVisibility(View.VISIBLE);
				theActivity.layout_loading.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static only if it still refers to this instance, so a newer instance that has
		// already replaced it is kept.
		if (mActivity == this) mActivity = null;
	}

}
