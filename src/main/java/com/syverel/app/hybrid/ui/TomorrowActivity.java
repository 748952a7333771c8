/*
 * Shows a paged list of goods from the server's "yugao" endpoint in an XListView with
 * pull-to-refresh and load-more. onRefresh and onLoadMore each wait 500 ms, then reset or advance
 * the shared page counter and call loadData. Page 1 clears listData and builds a new adapter,
 * while later pages append rows and notify the existing adapter. On every successful response
 * MyHandler hides the loading layout and shows the list. The static mActivity holds the latest
 * instance and is cleared on destroy only if it still points to that instance.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.Adapter.TomorrowAdp;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.db.DBManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TomorrowActivity extends Activity implements
		AdapterView.OnItemClickListener, XListView.IXListViewListener
{

	private XListView mListView;

	private ImageButton back;
	private Button mytx;

	private LinearLayout layout_loading;

	/**
	 * Page sent as "p"; 1 means the first page and makes loadData clear the old rows.
	 */
	private int page = 1;

	public DBManager dbManager;

	/**
	 * Each row maps id, title, price, original_price, pic_url, click_url, start_time and end_time
	 * to strings from the response.
	 */
	private ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

	public TomorrowAdp mAdapter;

	private MyHandler hintHandler;

	private Handler mHandler;

	public static TomorrowActivity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tomorrow);

		dbManager = new DBManager(this);

		mActivity = this;

		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);
		mListView = (XListView) findViewById(R.id.list_view_goods);
		mListView.setXListViewListener(this);

		// Holds the activity weakly, so a queued message does not keep it in memory.
		hintHandler = new MyHandler(this);

		// Created before onRefresh is called, because onRefresh posts its delayed task to this
		// handler.
		mHandler = new Handler();

		// 加载数据
		onRefresh();
		mListView.setOnItemClickListener(this);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		mytx = (Button)findViewById(R.id.mytx);

		mytx.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(
						TomorrowActivity.this,KQTXAct.class);
				startActivity(intent);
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

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dbManager.closeDB();
		// Clears the static only when it still points to this instance, so a newer instance stays
		// registered.
		if (mActivity == this) mActivity = null;
	}

	/**
	 * Row clicks are accepted but do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

	}

	/**
	 * Requests the current page and parses the response as a bare JSON array of goods; every path
	 * ends in onStopLoad, so the refresh and load-more indicators always stop.
	 */
	protected void loadData()
	{
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("p", String.valueOf(page));

		HttpUtils http = new HttpUtils();

		http.send(HttpRequest.HttpMethod.GET, "http://www.shopdeals.example/index.php/mvip/yugao", params,
				new RequestCallBack<String>()
				{
					@Override
					public void onFailure(HttpException error, String msg)
					{
						Toast.makeText(TomorrowActivity.this, "网络异常",
								Toast.LENGTH_SHORT).show();
						// Rolls back a failed load-more, so the next attempt asks for the same
						// page again: page 3 fails, drops to 2, and the next onLoadMore requests
						// 3.
						if (page > 1) page--;
						onStopLoad();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						// Sent on every success, even when the body fails to parse, so the loading
						// layout never stays up after a reply.
						hintHandler.sendEmptyMessage(0);
						if (page == 1)
						{
							// Clearing happens before parsing, so a failed page-1 parse leaves
							// only the rows read before the error.
							listData.clear();
						}
						try
						{
							JSONArray jsArray = new JSONArray(
									responseInfo.result);
							Log.i("tomorrow", responseInfo.result);

							for (int i = 0; i < jsArray.length(); i++)
							{
								HashMap<String, String> hs = new HashMap<String, String>();
								JSONObject obj = jsArray.getJSONObject(i);
								hs.put("id", obj.getString("id"));
								hs.put("title", obj.getString("title"));
								hs.put("price", obj.getString("coupon_price"));
								hs.put("original_price", obj.getString("price"));
								hs.put("pic_url", obj.getString("pic_url"));
								hs.put("click_url", obj.getString("click_url"));

								hs.put("start_time",
										obj.getString("coupon_start_time"));
								hs.put("end_time",
										obj.getString("coupon_end_time"));

								listData.add(hs);
							}

							if (page == 1)
							{
								// A fresh adapter on page 1 also returns the list to the top after
								// a refresh.
								mAdapter = new TomorrowAdp(listData);
								mListView.setAdapter(mAdapter);
							}
							else
							{
								mAdapter.notifyDataSetChanged();
							}
							onStopLoad();
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// Rows added before the parse error stay in listData, and the adapter
							// is notified so they appear.
							if (mAdapter != null) mAdapter.notifyDataSetChanged();
							onStopLoad();
						}
					}
				});
	}

	@Override
	public void onRefresh()
	{
		// Sets page inside the delayed task, so a load-more posted in the same 500 ms window can
		// still change it before the refresh runs.
		mHandler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				page = 1;
				loadData();
			}
		}, 500);
	}

	@Override
	public void onLoadMore()
	{
		mHandler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				// page is advanced before the request, and onFailure rolls it back if the request
				// fails.
				page++;
				loadData();
			}
		}, 500);
	}

	/**
	 * Stops both indicators, whichever gesture started the load.
	 */
	private void onStopLoad()
	{
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	static class MyHandler extends Handler
	{
		WeakReference<TomorrowActivity> wActvity;

		MyHandler(TomorrowActivity activity)
		{
			wActvity = new WeakReference<TomorrowActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// get() returns the activity while it is still referenced.
			TomorrowActivity theActivity = wActvity.get();
			switch (msg.what)
			{
			case 0:
				theActivity.mListView.setVisibility(View.VISIBLE);
				theActivity.layout_loading.setVisibility(View.GONE);
				break;
			}
		}
	}
}
