/*
 * Shows a paged, two-column goods list fetched over HTTP GET, with pull-to-refresh, pull-up
 * load-more, a back-to-top button and a sign-in button. onRefresh and onLoadMore each post a 500
 * ms delayed task that resets or bumps the shared page counter and then calls loadData. The
 * success callback parses the page count and item array, then replaces or appends to mList, and
 * always stops the list's indicators. hintHandler swaps the loading view for the list once any
 * response arrives. onStart and onResume update the sign-in button with today's GMT+8 date, and
 * onStart reloads when the application flag is set.
 */
package com.syverel.app.hybrid.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.syverel.app.hybrid.Adapter.ImageAdapter;
import com.syverel.app.hybrid.Adapter.ListAsGridExampleAdapter;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.bean.Goods;
import com.syverel.app.hybrid.ui.ClassifyListActivity;
import com.syverel.app.hybrid.ui.LoginActivity;
import com.syverel.app.hybrid.ui.SignInAct;
import com.syverel.app.hybrid.utils.IsSign;
import com.syverel.app.hybrid.utils.MyApplication;
import com.syverel.app.hybrid.utils.ToolKits;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the list listener so that XListView's pull gestures call onRefresh and onLoadMore
 * below.
 */
public class JJZFragment extends Fragment implements XListView.IXListViewListener {

	private ImageButton img_search;// 搜索按钮
	private ImageButton img_sign_in;// 签到按钮
	private ImageButton btn_to_top;// 返回顶部按钮
	private ArrayList<Drawable> imageList;// 顶部广告图数据集
	private ImageAdapter imageAdapter;// 顶部广告图适配器
	private View view;
	private TextView networkTextView;// 无网络提示textview
	private LinearLayout layout_loading;// 加载动画view
	private RelativeLayout layout_list;// 有数据视图
	private List<Goods> mList;// 商品列表数据集
	private ListAsGridExampleAdapter mAdapter;// 商品列表适配器
	private MyHandler hintHandler;
	private XListView mListView;// 自定义listview

	private Handler mHandler;
	/**
	 * Sent as query parameter "p"; reset to 1 by refresh and incremented by load-more.
	 */
	private int page = 1;// 页数
	/**
	 * Overwritten from the "pages" field on each successfully parsed response and compared with
	 * page to detect the last page.
	 */
	private int pageCount = 1;// 总页数
	private MyApplication app;// 全局变量
	/**
	 * Static, so it is shared by all instances; drawableFromUrl clears it at the start of every
	 * call.
	 */
	private static Bitmap bitmap;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.frag_jjz, null);
		//初始化控件
		networkTextView = (TextView) view.findViewById(R.id.tv_network);
		layout_loading = (LinearLayout) view.findViewById(R.id.layout_loading);
		layout_list = (RelativeLayout) view.findViewById(R.id.rl_list);
		//设置控件,获取实例
		hintHandler = new MyHandler(this);
		app = (MyApplication) getActivity().getApplication();

		// 商品列表初始化
		mListView = (XListView) view.findViewById(R.id.xListView);
		// Turns on the footer that triggers onLoadMore.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);

		mHandler = new Handler();
		btn_to_top = (ImageButton) view.findViewById(R.id.btn_to_top);
		img_search = (ImageButton) view.findViewById(R.id.search);
		img_sign_in = (ImageButton) view.findViewById(R.id.signin);
		img_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						ClassifyListActivity.class);
				startActivity(intent);

			}
		});

		btn_to_top.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button is hidden immediately instead of waiting for the scroll to finish.
				mListView.smoothScrollToPosition(0);//滚动到第一行
				btn_to_top.setVisibility(View.GONE);
				
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Visibility is only re-evaluated when a finger drag starts, so a fling alone
				// leaves the button as it was.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					// A first visible index of 16 or more shows the button; for example, index 20
					// shows it and index 3 hides it.
					if (mListView.getFirstVisiblePosition() < 16) {
						btn_to_top.setVisibility(View.GONE);
					} else {
						btn_to_top.setVisibility(View.VISIBLE);
					}
				}
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// 加载数据

		onRefresh();
		// The view is returned before any data arrives, because onRefresh only schedules the first
		// load.
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("JJZFragment","onStart");
		// Computed here so that onResume, which runs after onStart, has a date to pass.
		dateString = getStandardTime(System.currentTimeMillis());
		
		IsSign.reFreshView(img_sign_in, getActivity(),dateString);
		
		// The listener is set again on every onStart and replaces the previous one.
		img_sign_in.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TCAgent.onEvent(getActivity(), "签到");
				// 判断用户是否登录
				Object type = ToolKits.fetchString(getActivity(), "type");
				if (type != null) {// 已登录
					Intent intent = new Intent(getActivity(), SignInAct.class);
					startActivity(intent);
				} else {
					Toast toast = Toast.makeText(getActivity(), "您还未登录",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}

			}
		});
		
		//登陆与退出时，需要刷新数据
		if (app.isLabel()) {
			onRefresh();
			// The flag is cleared right after the reload is posted, so later onStart calls do not
			// reload again.
			app.setLabel(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("JJZFragment","omResume");
		IsSign.reFreshView(img_sign_in, getActivity(),dateString);
		IsSign.reFreshViewOnLine(img_sign_in, getActivity(),dateString);
		// Paired with the page-end call in onPause under the same "Home" name.
		TCAgent.onPageStart(getActivity(), "Home");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("JJZFragment","onPause");
		TCAgent.onPageEnd(getActivity(), "Home");
	}

	String dateString;

	/**
	 * Formats in GMT+8 whatever the device zone; for example, timestamp 0 is 08:00 on 1 January
	 * 1970 there, giving "1970.01.01".
	 */
	public String getStandardTime(long timestamp) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
		TimeZone tz = TimeZone.getTimeZone("GMT+8");
		sdf.setTimeZone(tz);
		Date date = new Date(timestamp);
		return sdf.format(date); // 格式化时间戳
	}

	/**
	 * Blocks while it downloads, so it must not run on the main thread. On an I/O error or OOM the
	 * returned drawable wraps a null bitmap.
	 */
	public static Drawable drawableFromUrl(String url) {
		bitmap = null;
		URL imageUrl = null;
		try {
			imageUrl = new URL(url);

		} catch (MalformedURLException e1) {
			Log.e("JJZFragment", "MalformedURLException");
			e1.printStackTrace();
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) imageUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();

			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.e("JJZFragment", "IOException");
		} catch (OutOfMemoryError e) {
			Log.e("JJZFragment", "OOM");
		}

		return new BitmapDrawable(bitmap);
	}


	protected void loadData() {

		TCAgent.onEvent(getActivity(), "获取Home数据");
		// 创建请求参数
		RequestParams params = new RequestParams();
		// 添加请求参数,获取第几页数据
		params.addQueryStringParameter("p", String.valueOf(page));
		// The gender parameter comes from the application's identity string.
		params.addQueryStringParameter("gender", app.getIdentityString());

		HttpUtils http = new HttpUtils();
		// 发送请求
		http.send(HttpRequest.HttpMethod.GET, "http://www.mall.example/index.php/mvip/home",
				params, new RequestCallBack<String>() {

					// 失败回调
					@Override
					public void onFailure(HttpException error, String msg) {
						// The callback runs after the delay and the network round trip, so
						// getActivity() returns null here if the fragment has been detached.
						if (page > 1) page--;
						// Both indicators are stopped because the same request serves refresh and
						// load-more; page is only stepped back above 1, so it never drops below 1.
						onStopLoad();
						if (getActivity() != null)
							Toast.makeText(getActivity(), "网络异常",
									Toast.LENGTH_SHORT).show();
					}

					// 成功回调
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Sent before parsing, so the list layout is shown even when the body
						// cannot be parsed.
						hintHandler.sendEmptyMessage(1);

						// 判断是否是第一页，是就清空列表，不是就追加
						if (page == 1 && mList != null) {
							// Cleared before parsing, so a failed parse during a refresh leaves an
							// empty list, which the catch block then shows.
							mList.clear();
						}
						try {
							// Expects an object whose "pages" string parses as an int and whose
							// "items_list" is an array of goods.
							JSONObject jsObj = new JSONObject(
									responseInfo.result);
							// 获得总页数
							pageCount = Integer.parseInt(jsObj
									.getString("pages"));

							JSONArray jsArray = jsObj
									.getJSONArray("items_list");

							String s = jsArray.toString();
							Gson gson = new GsonBuilder().create();

							// The anonymous TypeToken subclass keeps the generic List<Goods> type
							// so Gson can build Goods objects.
							Type type = new TypeToken<List<Goods>>() {
							}.getType();

							List<Goods> glist = gson.fromJson(s, type);

							// 初始化商品信息
							if (page == 1) {
								// Page 1 replaces both the list and the adapter. Later pages
								// append to the same list and rely on an earlier page-1 success
								// having set mList and mAdapter.
								mList = glist;
								mAdapter = new ListAsGridExampleAdapter(
										getActivity(), mList);
								mAdapter.setNumColumns(2);
								mListView.setAdapter(mAdapter);
							} else {
								mList.addAll(glist);
								mAdapter.notifyDataSetChanged();
							}

							// This is an exact match, so with "pages" equal to 3 the toast appears
							// only when page is 3.
							if (page == pageCount) {

								Toast.makeText(getActivity(), "亲，逛到尾咯~",
										Toast.LENGTH_SHORT).show();
							}

							onStopLoad();
						} catch (Exception e) {
							e.printStackTrace();
							// Notifies the adapter so that a list cleared above is redrawn, then
							// stops the indicators.
							if (mAdapter != null) mAdapter.notifyDataSetChanged();
							onStopLoad();
						}

					}

				});
	}


	static class MyHandler extends Handler {

		WeakReference<JJZFragment> mFragment;

		MyHandler(JJZFragment theFragment) {
			mFragment = new WeakReference<JJZFragment>(theFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			JJZFragment theFragment = mFragment.get();
			// In the shown code only message 1 is sent; message 0 switches to the no-network text.
			switch (msg.what) {
			// 0:无网络 1:有网络
			case 0:
				theFragment.networkTextView.setVisibility(View.VISIBLE);
				theFragment.layout_loading.setVisibility(View.GONE);
				theFragment.layout_list.setVisibility(View.GONE);
				theFragment.networkTextView.setText("当前处于无网络状态，请检查设置");

				break;
			case 1:
				theFragment.layout_list.setVisibility(View.VISIBLE);
				theFragment.layout_loading.setVisibility(View.GONE);
				theFragment.networkTextView.setVisibility(View.GONE);

				break;

			}
		}

	}
	
	


	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		// getView is null before onCreateView, so until then only the superclass call takes
		// effect.
		if (this.getView() != null)
			this.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
		
	}
	
	/** 停止刷新 */
	private void onStopLoad() {
		
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/** 下拉刷新 */
	@Override
	public void onRefresh() {
	
		// Page is reset inside the delayed task, not when the gesture fires, so it changes only
		// after 500 ms.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				// Setting page to 1 makes the success callback clear and rebuild the list instead
				// of appending to it.
				page = 1;
				loadData();
				
			}
		}, 500);

	}
	/** 上拉加载 */
	@Override
	public void onLoadMore() {
	mHandler.postDelayed(new Runnable() {
		
		@Override
		public void run() {
			// Incremented here, reset to 1 in onRefresh and stepped back by a failed request, so
			// the next load-more asks for that page again.
			page ++;
			// The page is bumped before the request, so a load-more from page 2 asks for page 3.
			loadData();
		}
	}, 500);
		

	}

}
