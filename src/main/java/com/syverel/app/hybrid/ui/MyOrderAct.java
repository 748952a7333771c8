/*
 * Lists the signed-in user's orders in a pull-to-refresh, load-more list, requesting one server
 * page per load. Pull-down and pull-up go through onRefresh and onLoadMore, which wait 500 ms on
 * mHandler, set page, and call loadData. loadData sends a GET with "p" and the stored access
 * token, then parses the reply into listData. On page 1 it clears listData and binds a new
 * MyOrderAdp over it, and on later pages it appends and notifies. Any reply hides the loading
 * panel through hintHandler, and a failed later page steps page back by one.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.Adapter.MyOrderAdp;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.utils.ToolKits;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyOrderAct extends Activity implements XListView.IXListViewListener {
	
	private XListView mListView;
	private MyOrderAdp mAdapter;
	/**
	 * Current page, starting at 1; reset by refresh, raised by load-more, lowered again when a
	 * later page fails.
	 */
	private int page = 1;
	/**
	 * Main-thread handler used only for the 500 ms delay before each load.
	 */
	private Handler mHandler;
	private MyHandler hintHandler;
	/**
	 * Order rows with keys name, status, number and time; given to the adapter on page 1 and
	 * appended to on later pages.
	 */
	private ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
	private LinearLayout layout_loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_ppt);
		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);
		
		mListView = (XListView) findViewById(R.id.list_view_goods);
		mListView.setXListViewListener(this);
		
		hintHandler = new MyHandler(MyOrderAct.this);
		
		mHandler = new Handler();
		
		// The load waits 500 ms on mHandler, so the handler has to be created before this call.
		onRefresh();
		// 添加标题和返回按键
		((TextView) findViewById(R.id.title)).setText("我的订单");
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Requests the orders for the current page; the token from ToolKits under "user_access_token"
	 * is put in the URL and the page is sent as "p".
	 */
	protected void loadData() {	
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("p",String.valueOf(page));
		String url = "https://www.mall-app.example/index.php/mvip/orders/";
		String user_access_token = ToolKits.fetchString(this, "user_access_token");
		String urlString = url + "?user_access_token=" + user_access_token;
			// HttpUtils 初始化
			HttpUtils http = new HttpUtils();
			// 发送 请求 传参
			http.send(HttpRequest.HttpMethod.GET, urlString, params,new RequestCallBack<String>() {
								@Override
								public void onFailure(HttpException error,
										String msg) {		
									Toast.makeText(MyOrderAct.this, "网络异常", Toast.LENGTH_SHORT).show();
									// Takes back the load-more increment so the next pull-up asks
									// for the same page; page 1 is never lowered below 1.
									if (page > 1) page--;
									// Stops both indicators whether the failure came from refresh
									// or load-more.
									onStopLoad();
								}	
								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									// Sent before parsing, so the list is shown even when the body
									// cannot be parsed.
									hintHandler.sendEmptyMessage(0);
									// Refresh starts from an empty list, so page 1 never
									// duplicates old rows.
									if (page == 1) {
										listData.clear();
									}
										JSONObject jsonObject;
										try {
											jsonObject = new JSONObject(
													responseInfo.result);
											Log.i("myorder", responseInfo.result);
											// Only status "1" adds rows; other statuses skip
											// parsing and still rebind or notify below.
											if (jsonObject.getString("status")
													.equals("1")) {
												// A JSON null in "list" reads back from getString as
												// "null" and is shown as having no orders.
												if (jsonObject.getString("list")
														.equals("null")) {
													Toast.makeText(MyOrderAct.this, "您目前没有订单", Toast.LENGTH_SHORT).show();
												}else{
													JSONArray jsArray = jsonObject
															.getJSONArray("list");
													for (int i = 0; i < jsArray.length(); i++) {
														HashMap<String, String> hs = new HashMap<String, String>();
														JSONObject obj = jsArray
																.getJSONObject(i);
														// Maps server fields to row keys: order_item_name to
														// name, order_status to status, order_no to number,
														// success_time to time.
														hs.put("name",obj.getString("order_item_name"));
														hs.put("status",obj.getString("order_status"));
														hs.put("number",obj.getString("order_no"));
														hs.put("time",obj.getString("success_time"));
														listData.add(hs);
													}
												}
									}
										// A new adapter on page 1; for page 2 and later the rows
										// were already appended, so notifying is enough.
										if (page == 1) {
											mAdapter = new MyOrderAdp(listData);
											mListView.setAdapter(mAdapter);
										} else {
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
				// Set inside the task so the reset applies just before the request.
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
				// Incremented before the request; onFailure undoes this when the request fails.
				page++;
				loadData();
			}
		}, 500);
	}

	private void onStopLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	
	/**
	 * Static, and reaches the activity through a weak reference so pending messages do not keep it
	 * reachable; only message 0 is acted on.
	 */
	static class MyHandler extends Handler {
		WeakReference<MyOrderAct> mActivity;
		MyHandler(MyOrderAct activity) {
			mActivity = new WeakReference<MyOrderAct>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			MyOrderAct theActivity = mActivity.get();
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
}
