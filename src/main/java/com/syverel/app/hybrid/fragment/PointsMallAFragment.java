/*
 * Loads points-mall items page by page and shows them in an XListView as rows of up to two items.
 * onCreateView inflates the layout once and calls onRefresh. onRefresh resets page to 1 and
 * onLoadMore advances it, each after a 500 ms post on mHandler, and both end in loadData. loadData
 * walks an array of groups, pairs each group's items into two-item rows in listData, and gives
 * listData to PointsMallGoodsListAdp. MyHandler message 0 swaps the loading panel for the list,
 * and a failed request steps the page back.
 */
package com.syverel.app.hybrid.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.Adapter.PointsMallGoodsListAdp;
import com.syverel.app.hybrid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsMallAFragment extends Fragment implements XListView.IXListViewListener{
    private View mFragmentView; //Fragment布局
    private PointsMallGoodsListAdp mAdapter;
    private MyHandler hintHandler;
    private LinearLayout layout_loading;
    private XListView mListView;
    private Handler mHandler;
    /**
     * One-based page number sent as "p"; it drops on failure but stays at least 1.
     */
    private int page=1;
    
    /**
     * Each element is one list row holding one or two item maps, in the order the server returned
     * them.
     */
    ArrayList<List<HashMap<String, String>>> listData = new ArrayList<List<HashMap<String, String>>>();
    /**
     * Row under construction while parsing; after each flush into listData it is replaced, so no
     * flushed row is ever appended to again.
     */
    ArrayList<HashMap<String, String>> list;
	
	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Only the first call inflates and wires the view; later calls reuse it after
		// onDestroyView has detached it.
		if(mFragmentView==null){
			// 生成视图
			mFragmentView = inflater.inflate(R.layout.goods_list,container,false);
			layout_loading=(LinearLayout) mFragmentView.findViewById(R.id.layout_loading);
			mListView=(XListView) mFragmentView.findViewById(R.id.list_view_goods);
			// 设置XListView监听
			mListView.setXListViewListener(this);
		}
		
		// Weak reference wrapper, recreated on each onCreateView.
		hintHandler=new MyHandler(PointsMallAFragment.this);
		
		//监听
        mHandler = new Handler();
        //加载数据
        onRefresh();
        
		return mFragmentView;
	}
	
    //页面统计
	@Override
	public void onResume() {
		super.onResume();
		TCAgent.onPageStart(getActivity(),"jifen");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(getActivity(),"jifen");
	}
	
	 /**
	  * Sends page as "p" and rebuilds or extends listData from the reply; the callbacks read page
	  * when they run, not when the request was sent.
	  */
	 protected void loadData() {
		 TCAgent.onEvent(getActivity(),"获取Jifen数据");
    	RequestParams params = new RequestParams();   
	    params.addQueryStringParameter("p", String.valueOf(page));	    
	    HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, "http://www.mall.example/index.php/mvip/welfare_items",params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {                    	
                    	if (getActivity() != null)
                    		Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                    	if (page > 1) page--;
                    	onStopLoad();
                    }
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {                    	
                    	// Queued to the main-thread handler, so the list is revealed even if
                    	// parsing fails.
                    	hintHandler.sendEmptyMessage(0);
                    	list=new ArrayList<HashMap<String, String>>();
                    	// Page 1 replaces all rows and later pages append rows.
                    	if(page==1){
            				listData.clear();
            			}
                      
                        try {            	
                        	// Expects an array of group objects, each with an "items_list" key; a
                        	// missing key or a malformed item throws into the catch, and rows
                        	// flushed before that stay in listData.
                        	JSONArray jsArr=new JSONArray(responseInfo.result);
                        	Log.i("jifen", responseInfo.result);
                        	for (int j = 0; j < jsArr.length(); j++) {
								JSONObject jsObj=jsArr.getJSONObject(j);
								
								// A JSON null under "items_list" reads back as the text "null", so
								// such groups add no rows.
								if(!"null".equals(jsObj.getString("items_list"))){
									JSONArray jsArray=jsObj.getJSONArray("items_list");
		                    		for (int i=0;i<jsArray.length();i++){
		                    			HashMap<String, String> hs=new HashMap<String, String>();
		                    			JSONObject obj=jsArray.getJSONObject(i);
		                    			// Even positions start a row and odd positions close it.
		                    			// With three items the rows are [0, 1] and [2]; with four
		                    			// items they are [0, 1] and [2, 3].
		                    			if(i%2==0){
		                    				hs.put("id", obj.getString("id"));
			                    			hs.put("title", obj.getString("title"));
			                    			hs.put("pic_url", obj.getString("pic_url"));
			                    			hs.put("level_lower", obj.getString("level_lower"));
			                    			hs.put("score", obj.getString("score"));
			                    			hs.put("stock", obj.getString("stock"));
			                    			hs.put("price", obj.getString("price"));
			                    			list.add(hs);
			                    			// Flushes a lone last item from a group with an odd
			                    			// count, so pairing restarts at each group and never
			                    			// mixes items from two groups.
			                    			if(i==jsArray.length()-1){
			                    				listData.add(list);
			                    				list=new ArrayList<HashMap<String, String>>();
			                    			}
		                    			}else{
			                    			//2、给HashMap<String, String>添字段
			                    			hs.put("id", obj.getString("id"));
			                    			hs.put("title", obj.getString("title"));
			                    			hs.put("pic_url", obj.getString("pic_url"));
			                    			hs.put("level_lower", obj.getString("level_lower"));
			                    			hs.put("score", obj.getString("score"));
			                    			hs.put("stock", obj.getString("stock"));
			                    			hs.put("price", obj.getString("price"));
			                    			list.add(hs);
			                				//3、将List<HashMap<String, String> list添入ArrayList
			                    			listData.add(list);
			                    			list=new ArrayList<HashMap<String, String>>();
		                    			}
		                    		}
		                    	}                                
							}
                        	
                        	// Page 1 builds a new adapter over listData; later pages only notify
                        	// it, which relies on an adapter left by an earlier page-1 success.
                        	if(page==1){
                				mAdapter=new PointsMallGoodsListAdp(getActivity(), listData);
                				mListView.setAdapter(mAdapter);
                			}else{
                				mAdapter.notifyDataSetChanged();
                			}
                    		
                    		onStopLoad();
                    		
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Shows whatever rows were parsed before the error and stops both
                            // indicators.
                            if (mAdapter != null) mAdapter.notifyDataSetChanged();
                            onStopLoad();
                        }
                    }
                });
    }

	@Override
	public void onRefresh() {
		// After 500 ms, resets to the first page and reloads on the main thread.
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	page=1;
            	loadData();
            }
        }, 500);
		
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	// A failed request steps the page counter back.
            	page++;
            	loadData();
            }
        }, 500);
		
	}
	/**
	 * Stops both the refresh and the load-more indicator, since either may have started the
	 * request.
	 */
	private void onStopLoad(){
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	
	//Handler，给子线程与主线程提供连接
	static class MyHandler extends Handler{
		/**
		 * A pending message does not keep the fragment alive.
		 */
		WeakReference<PointsMallAFragment> mFragment;
		
		MyHandler(PointsMallAFragment fragment){
			mFragment = new WeakReference<PointsMallAFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			PointsMallAFragment theFragment=mFragment.get();
			switch (msg.what) {
			// Only message 0 is handled: it reveals the list and hides the loading panel.
			case 0:
				theFragment.mListView.setVisibility(View.VISIBLE);
				theFragment.layout_loading.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	    // Removes the cached view from its old container so it can be attached again later.
	    if(mFragmentView!=null){
	    	ViewGroup p = (ViewGroup)mFragmentView.getParent();
	    	p.removeView(mFragmentView);
	    }
	}
}
