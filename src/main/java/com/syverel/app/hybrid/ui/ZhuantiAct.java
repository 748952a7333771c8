/*
 * Lists the goods of one topic, named by the "id" intent extra, in a two-column grid on a
 * PullToRefreshListView. About 200 ms after onCreate a refresh starts by itself, and a pull from
 * the top resets page to 1 and calls loadData. A pull from the bottom loads nothing: it shows an
 * end-of-list toast and closes the indicator after 2 s. loadData reads the "items" array with Gson
 * into Goods, and page 1 replaces mList and builds a new adapter.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZhuantiAct extends Activity {
	PullToRefreshListView list_view_goods;
	TextView back, textView;
	
	private ListAsGridExampleAdapter mAdapter;
	private List<Goods> mList;

	/**
	 * Only the pull-from-top path here sets page, and it sets it to 1.
	 */
	private int page = 1;
	
	String id; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ppt_goods);

		list_view_goods = (PullToRefreshListView) findViewById(R.id.list_view_goods);
		list_view_goods.setMode(PullToRefreshBase.Mode.BOTH);
		
		list_view_goods.getLoadingLayoutProxy().setPullLabel("刷新");// 刚下拉时，显示的提示
		list_view_goods.getLoadingLayoutProxy().setRefreshingLabel(
				"商品正在赶来...");// 刷新时
		list_view_goods.getLoadingLayoutProxy().setReleaseLabel("松开加载商品");// 下来达到一定距离时，显示的提示
		
		list_view_goods.setScrollingWhileRefreshingEnabled(true);
		list_view_goods.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// The list's current mode tells which edge the user pulled, since the mode is set
				// to BOTH.
				if (list_view_goods.mCurrentMode == PullToRefreshBase.Mode.PULL_FROM_START)
				{
					// 下拉刷新,要做的事情
					page = 1;
					loadData();
				}
				else if (list_view_goods.mCurrentMode == PullToRefreshBase.Mode.PULL_FROM_END)
				{
					// 上拉刷新,要做的事情
					Toast.makeText(ZhuantiAct.this, "亲，逛到尾咯~",
							Toast.LENGTH_SHORT).show();
					// The code here never sets this label back, so later pull-down refreshes show
					// it as well.
					list_view_goods.getLoadingLayoutProxy().setRefreshingLabel(
							"无更多商品...");
					// The indicator closes after 2 s, so the end-of-list state stays visible for a
					// moment.
					new Handler(new Handler.Callback()
					{
						public boolean handleMessage(Message message)
						{
							list_view_goods.onRefreshComplete();
							return true;
						};
					}).sendEmptyMessageDelayed(0, 2000);
				}
			}
		});

		// Messages go to the main looper, so this runs after onCreate returns, once id has been
		// read from the intent.
		new Handler(new Handler.Callback()
		{
			public boolean handleMessage(Message message)
			{
				list_view_goods.setRefreshing();
				return true;
			};
		}).sendEmptyMessageDelayed(0, 200);
		
		textView = (TextView)findViewById(R.id.topic_name);
		textView.setText("专题活动");
		
		id = getIntent().getStringExtra("id");
		
		back = (TextView)findViewById(R.id.back);
		back.setText("返回");
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	protected void loadData()
	{
		
		// Logs one analytics event for each page request.
		TCAgent.onEvent(this, "获取zhuanti_item数据");
		
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("p", String.valueOf(page));
		params.addQueryStringParameter("id", id);
		
		new HttpUtils().send(HttpRequest.HttpMethod.GET, "http://www.shopdeals.example/index.php/mvip/zhuanti", params,
			new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(ZhuantiAct.this, msg,
							Toast.LENGTH_SHORT).show();
					list_view_goods.onRefreshComplete();
				}

				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// mList is still null on the first load, so it is cleared only when a previous
					// list exists.
					if (page == 1 && mList != null) {
						mList.clear();
					}
					try {
						JSONObject obj = new JSONObject(
								responseInfo.result);
						JSONArray jsArray = obj.getJSONArray("items");
						String s = jsArray.toString();
						Gson gson = new GsonBuilder().create();
						List<Goods> list = gson.fromJson(s,
								new TypeToken<List<Goods>>(){}.getType());
						if (page == 1) {
							// The parsed list itself becomes mList, so later pages can append to
							// it with addAll.
							mList = list;
							mAdapter = new ListAsGridExampleAdapter(ZhuantiAct.this,
									mList);
							// Two columns set the grid layout that the adapter uses to arrange the
							// goods.
							mAdapter.setNumColumns(2);
							list_view_goods.setAdapter(mAdapter);						
						} else {
							mList.addAll(list);
							mAdapter.notifyDataSetChanged();
						}
						list_view_goods.onRefreshComplete();
					} catch (Exception e) {
						e.printStackTrace();
						if (mAdapter != null) mAdapter.notifyDataSetChanged();
						// The refresh is completed even when parsing fails, so the indicator does
						// not stay spinning.
						list_view_goods.onRefreshComplete();
					}
				}
			});

		}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		TCAgent.onPause(this);
	}
	
}
