/*
 * Shows a paginated list of deal items fetched as JSON over HTTP, with pull-to-refresh and
 * load-more driven by XListView callbacks. onRefresh and onLoadMore each post a 500 ms delayed
 * task that sets or advances the shared page counter and then calls loadData, which sends that
 * page as query parameter "p". The success callback reads the total page count, appends rows to
 * listData, and creates the adapter on page 1 or notifies it on later pages. Each successful
 * response also messages MyHandler, which swaps the loading layout for the list. Tapping a row
 * logs an analytics event and opens GoodsActivity with the row's url.
 */
package com.syverel.app.hybrid.fragment;

import android.content.Intent;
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
import com.syverel.app.hybrid.Adapter.ZDMAdp;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.ui.GoodsActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZDMFragment extends Fragment implements AdapterView.OnItemClickListener,XListView.IXListViewListener {
    private XListView mListView;
    private View mFragmentView;
    private LinearLayout layout_loading;
    private TextView tv_title;
    /**
     * 1-based page of the latest request: refresh resets it to 1, load-more increments it, and a
     * failed request above page 1 steps it back.
     */
    private int page=1;
    /**
     * Total page count taken from the server's "pages" field; reaching it shows the end-of-list
     * toast.
     */
    private int count=1;
    private MyHandler hintHandler;
    private Handler mHandler;
    /**
     * Rows shared by all pages, each a map with id, title, pic_url, url, reason, price and type.
     * The same list object is handed to ZDMAdp on page 1, so later pages appear through
     * notifyDataSetChanged alone.
     */
    ArrayList<HashMap<String, String>> listData =new ArrayList<HashMap<String, String>>();
    private ZDMAdp mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated and wired only on the first call; because the instance is
        // retained, later calls reuse the cached view and skip the lookups.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.frag_ppt, container, false);
            layout_loading=(LinearLayout)mFragmentView.findViewById(R.id.layout_loading);
            mListView=(XListView)mFragmentView.findViewById(R.id.list_view_goods);

            mListView.setXListViewListener(this);
            tv_title=(TextView)mFragmentView.findViewById(R.id.title);
            tv_title.setText(R.string.zdm);
        }
        // The handlers are recreated on every call, including when the cached view is reused.
        hintHandler = new MyHandler(this);
        mHandler = new Handler();

        // Every onCreateView schedules a fresh load of page 1, even when the cached view already
        // holds data.
        onRefresh();
        // Keeps this instance, and so the cached view and list data, across configuration changes
        // of the host activity.
        setRetainInstance(true);

        mListView.setOnItemClickListener(this);
        return mFragmentView;
    }
    @Override
    public void onResume(){
        super.onResume();
        // Starts page-time analytics for this screen; onPause ends it under the same page name.
        TCAgent.onPageStart(getActivity(), "smzdm");
    }
    public void onPause(){
        super.onPause();
        TCAgent.onPageEnd(getActivity(), "smzdm");
    }
    /**
     * Sends a GET for the current page; every outcome ends in onStopLoad so the list's refresh and
     * load-more indicators are stopped.
     */
    protected void loadData() {
        TCAgent.onEvent(getActivity(),"获取ZDM数据");
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("p", String.valueOf(page));
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                "http://www.shop-portal.example/index.php/mvip/zhi/?cid=0",params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(),"网络异常",Toast.LENGTH_SHORT).show();
                        // Rolls back the increment so the next load-more asks for the same page
                        // again, e.g. page 3 fails, page becomes 2, and the next onLoadMore
                        // requests 3 again.
                        if (page > 1) page--;
                        onStopLoad();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        // Hides the loading layout and shows the list through MyHandler.
                        hintHandler.sendEmptyMessage(0);
                        // A page-1 response replaces the existing rows instead of appending to
                        // them.
                        if(page==1){
                            listData.clear();
                        }
                        try {
                            JSONObject jsObject=new JSONObject(responseInfo.result);
                            // "pages" is read as a string and parsed, so a non-numeric value
                            // throws and lands in the catch block.
                            count=Integer.parseInt(jsObject.getString("pages"));
                            JSONArray jsArray=jsObject.getJSONArray("items_list");
                            for(int i=0;i<jsArray.length();i++){
                                HashMap<String,String> hs=new HashMap<String, String>();
                                JSONObject obj=jsArray.getJSONObject(i);
                                hs.put("id",obj.getString("id"));
                                hs.put("title",obj.getString("title"));
                                hs.put("pic_url",obj.getString("pic_url"));
                                hs.put("url",obj.getString("url"));
                                hs.put("reason",obj.getString("reason"));
                                hs.put("price",obj.getString("price"));
                                // Tags each row with a fixed type, which onItemClick forwards to
                                // analytics.
                                hs.put("type","ZDM");
                                listData.add(hs);
                            }
                            if(page==1){
                                mAdapter=new ZDMAdp(listData);
                                mListView.setAdapter(mAdapter);
                            }else {
                                mAdapter.notifyDataSetChanged();
                            }
                            // With count 5, loading page 5 shows the end-of-list toast.
                            if(page==count){
                                Toast.makeText(getActivity(),"亲，逛到尾咯~",Toast.LENGTH_SHORT).show();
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
        // Delays the reset and load by 500 ms after the pull gesture.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page must be reset before loadData reads it to build the request.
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
                page++;
                loadData();
            }}, 500);

    }
    /**
     * Stops both the header and the footer indicator, whichever one started the load.
     */
    private void onStopLoad(){
        mListView.stopRefresh();

        mListView.stopLoadMore();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached view from its old parent so the next onCreateView can return it
        // again; Android rejects adding a view that already has a parent.
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    /**
     * Ties the root view's visibility to menu visibility, so when a host marks this fragment as
     * not shown its view becomes GONE.
     */
    @Override public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (this.getView() != null) {
            this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        // The adapter item is one of the row maps built in loadData.
        HashMap<String,String> hs=(HashMap<String, String>)parent.getAdapter().getItem(position);
        Map<String,Object> kv=new HashMap<String,Object>();
        kv.put("url",hs.get("url"));
        kv.put("id",hs.get("id"));
        // Sends an empty string to analytics when a row has no type.
        kv.put("type",hs.get("type")!=null?hs.get("type"):"");
        TCAgent.onEvent(getActivity(),"start_view_item","",kv);
        String url=hs.get("url");
        Intent intent=new Intent();
        intent.setClass(getActivity(), GoodsActivity.class);
        Bundle mBundle = new Bundle();
        // Only the item url is passed on to GoodsActivity.
        mBundle.putString("url", url);
        intent.putExtras(mBundle);
        startActivity(intent);

    }

    /**
     * Holds the fragment through a weak reference so queued messages do not keep it alive; only
     * message 0, which reveals the list, has an effect.
     */
    static class MyHandler extends Handler {
        WeakReference<ZDMFragment> mFragment;
        MyHandler(ZDMFragment fragment) {
            mFragment = new WeakReference<ZDMFragment>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            ZDMFragment theFragment = mFragment.get();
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
