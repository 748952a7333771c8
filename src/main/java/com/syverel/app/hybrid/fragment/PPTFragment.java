/*
 * Shows a paged list of topics fetched over HTTP in an XListView, where pull-to-refresh reloads
 * page 1 and load-more appends the next page. onCreateView inflates the layout once and then calls
 * onRefresh. onRefresh and onLoadMore each post a 500 ms delayed task on mHandler that sets page
 * and calls loadData. On success, loadData maps each JSON element into listData, then either
 * builds a new PPTAdp or notifies the existing one, and sends message 0 to MyHandler to swap the
 * loading panel for the list. Item clicks go to the host activity, which onAttach requires to
 * implement OnPPTSelectedListener.
 */
package com.syverel.app.hybrid.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.syverel.app.hybrid.Adapter.PPTAdp;
import com.syverel.app.hybrid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPTFragment extends Fragment implements AdapterView.OnItemClickListener,XListView.IXListViewListener{
    private View mFragmentView; //Fragment布局
    private PPTAdp mAdapter;
    private MyHandler hintHandler;
    private LinearLayout layout_loading;
    private XListView mListView;
    private Handler mHandler;
    /**
     * One-based page number sent as the "p" query parameter; onRefresh sets it to 1, onLoadMore
     * raises it, and a failed request lowers it but never below 1.
     */
    private int page=1;
    private TextView tv_title;
   
    //活动列表
    ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
    
    
    //activity接口
    public interface OnPPTSelectedListener{
		/**
		 * Receives a zero-based index into listData, because onItemClick has already subtracted
		 * the header row.
		 */
		public void onPPTGoodsSelected(int position);
	}
	/**
	 * Set in onAttach; onItemClick uses it without a null check, so it depends on onAttach having
	 * run first.
	 */
	OnPPTSelectedListener mCallback;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflation and view lookups happen only on the first call; later calls reuse the cached
		// view, which onDestroyView detached from its old parent.
		if(mFragmentView==null){
			// 生成视图
			mFragmentView = inflater.inflate(R.layout.frag_ppt,container,false);
			layout_loading=(LinearLayout) mFragmentView.findViewById(R.id.layout_loading);
			mListView=(XListView) mFragmentView.findViewById(R.id.list_view_goods);
			//设置XListView监听
			mListView.setXListViewListener(this);
			tv_title=(TextView) mFragmentView.findViewById(R.id.title);
			tv_title.setText(R.string.ppt);
		}
		
		// Recreated on every call, but it holds the fragment only through a weak reference, so a
		// queued message does not keep the fragment alive.
		hintHandler=new MyHandler(PPTFragment.this);
		
		//监听
        mHandler = new Handler();
        //加载数据
        onRefresh();
        
		// Keeps this instance across configuration changes, so listData, page and the cached view
		// survive recreation of the activity.
		setRetainInstance(true);
		//点击事件
    	mListView.setOnItemClickListener(this);
		return mFragmentView;
	}
	
	//页面统计
	@Override
	public void onResume() {
		super.onResume();
		TCAgent.onPageStart(getActivity(),"ppzk");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(getActivity(),"ppzk");
	}
	
	 /**
	  * Requests the page held in page and merges the result into listData; the callbacks run
	  * later, so page may already have changed when they read it.
	  */
	 protected void loadData() {
		 TCAgent.onEvent(getActivity(),"获取PPT数据");
    	RequestParams params = new RequestParams();   
	    params.addQueryStringParameter("p", String.valueOf(page));	    
	    HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, "http://www.mall.example/index.php/mvip/app_api/?is_pp=1",params,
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
                    	// The panel swap is queued on MyHandler rather than done here; it happens
                    	// even if parsing below fails.
                    	hintHandler.sendEmptyMessage(0);
                    	// Page 1 replaces the list and later pages append to it; for example,
                    	// after pages 1 and 2 of ten rows each, listData holds 20 rows.
                    	if(page ==1){
            				listData.clear();
            			}
                        try {            	
                        	// Expects a top-level JSON array whose elements all carry the four
                        	// keys read below; a missing key throws into the catch, and rows added
                        	// before that element stay in listData.
                        	JSONArray jsArray=new JSONArray(responseInfo.result);
                    		for (int i=0;i<jsArray.length();i++){
                    			HashMap<String, String> hs=new HashMap<String, String>();
                    			JSONObject obj=jsArray.getJSONObject(i);
                    			hs.put("topic_name", obj.getString("topic_name"));
                    			// Renames server keys for the adapter: "ppimg" becomes "ppt_logo"
                    			// and "img" becomes "img_goods_url".
                    			hs.put("ppt_logo", obj.getString("ppimg"));
                    			hs.put("img_goods_url", obj.getString("img"));
                    			hs.put("topic_title", obj.getString("topic_title"));
                    			listData.add(hs);
                    		}
                    		
                    		// Page 1 installs a fresh adapter over listData; later pages only
                    		// notify it, which relies on an adapter created by an earlier page-1
                    		// success.
                    		if(page==1){
                				mAdapter=new PPTAdp(listData);
                				mListView.setAdapter(mAdapter);
                			}else{
                				mAdapter.notifyDataSetChanged();
                			}
                    		
                    		onStopLoad();
                    		
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Even when parsing fails, rows parsed before the error are shown and
                            // both list indicators are stopped.
                            if (mAdapter != null) mAdapter.notifyDataSetChanged();
                            onStopLoad();
                        }
                    }
                });
    }

	@Override
	public void onRefresh() {
		// The 500 ms delay runs the reset and request on the main thread through mHandler.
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
            	// a failed request steps page back, so a retry asks for the same page
            	page++;
            	loadData();
            }
        }, 500);
		
	}
	/**
	 * Stops both indicators whichever one started the request, so one helper serves every
	 * callback.
	 */
	private void onStopLoad(){
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	
	//Handler，给子线程与主线程提供连接
	static class MyHandler extends Handler{
		/**
		 * Weak, so the handler never keeps the fragment from being collected.
		 */
		WeakReference<PPTFragment> mFragment;
		
		MyHandler(PPTFragment fragment){
			mFragment = new WeakReference<PPTFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			PPTFragment theFragment=mFragment.get();
			// Only what == 0 is handled: it shows the list and hides the loading layout.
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
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A view can have only one parent, so the cached view is removed from its container here
		// so the next onCreateView can attach it again.
		if(mFragmentView!=null){
	    	ViewGroup p = (ViewGroup)mFragmentView.getParent();
	    	p.removeView(mFragmentView);
	    }
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Hides the root view while the page is not the visible menu page, for example in a pager,
		// and shows it again when it becomes visible.
		if(getView() !=null){
        	getView().setVisibility(menuVisible? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * The first row clicked arrives as position 1 and is passed on as index 0.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		//XListView的头部占第一个位置，需减1
        mCallback.onPPTGoodsSelected(position-1);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast with a descriptive message if the host activity cannot receive item
			// selections.
			mCallback=(OnPPTSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement OnPPTSelectedListener");
		}
	}

}
