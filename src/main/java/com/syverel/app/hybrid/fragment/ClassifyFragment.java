/*
 * Shows a paged, two-column list of goods for one category, loaded from a remote JSON endpoint.
 * The category number comes from the "num" argument set by newInstance, and the type comes from
 * setType. onRefresh and onLoadMore post a task, delayed by 500 ms, that sets the page and calls
 * loadData. loadData logs an analytics event and sends a GET with p, cid and type; on success,
 * page 1 replaces the list and later pages are appended. MyHandler swaps the loading view for the
 * list once a response arrives.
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

public class ClassifyFragment extends Fragment implements XListView.IXListViewListener {
    /**
     * Kept across onCreateView calls so the view is inflated only once; onDestroyView detaches it
     * so that it can be attached again.
     */
    private View mFragmentView;
    private LinearLayout layout_loading;
    private MyHandler hintHandler;

    private ListAsGridExampleAdapter mAdapter;
    private List<Goods> mList;
    private XListView mListView;
    private Handler mHandler;
    /**
     * Page 1 means replace the list; higher pages append to it.
     */
    private int page = 1;
    /**
     * Category number, sent as the cid parameter.
     */
    private int index;
    /**
     * Sent as-is, so an unset type is sent as an empty value.
     */
    private String type = "";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public static ClassifyFragment newInstance(int num) {
        ClassifyFragment fragment = new ClassifyFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires the list; later calls reuse the retained view.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.goods_list, container, false);
            layout_loading = (LinearLayout) mFragmentView.findViewById(R.id.layout_loading);
            mListView = (XListView) mFragmentView.findViewById(R.id.list_view_goods);
            mListView.setXListViewListener(this);
        }
        // Defaults to category 1 when no arguments were set.
        index = getArguments() != null ? getArguments().getInt("num") : 1;
        hintHandler = new MyHandler(this);
        mHandler = new Handler();
        // Every view creation starts a reload from page 1.
        onRefresh();
        // Keeps this instance across configuration changes, so mFragmentView and the list survive.
        setRetainInstance(true);
        return mFragmentView;
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment alive;
     * what 0 is the only message it acts on.
     */
    static class MyHandler extends Handler {
        WeakReference<ClassifyFragment> mFragment;

        MyHandler(ClassifyFragment fragment) {
            mFragment = new WeakReference<ClassifyFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ClassifyFragment theFragment = mFragment.get();
            switch (msg.what) {
                case 0:
                    theFragment.mListView.setVisibility(View.VISIBLE);
                    theFragment.layout_loading.setVisibility(View.GONE);
                    break;
            }
        }
    }

    protected void loadData() {
        Map<String, Object> kv = new HashMap<String, Object>();
        kv.put("category", "分类");
        kv.put("type", type);
        TCAgent.onEvent(getActivity(), "分类", "", kv);
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("p", String.valueOf(page));
        params.addQueryStringParameter("cid", String.valueOf(index));
        params.addQueryStringParameter("type", type);
        Log.i("Fragment", String.valueOf(page));
        Log.i("Fragment", String.valueOf(index));
        Log.i("Fragment", type);
        HttpUtils httpUtils = new HttpUtils();
        // The request runs asynchronously, and its outcome arrives in the callbacks below.
        httpUtils.send(HttpRequest.HttpMethod.GET, "http://www.deals.example/index.php/mvip/items?", params, new RequestCallBack<String>() {
            public void onFailure(HttpException error, String msg) {
                // Undoes the increment made by onLoadMore so the next load-more asks for the same
                // page again, e.g. a failed load of page 3 leaves page at 2; page 1 stays 1.
                if (page > 1) page--;
                onStopLoad();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            }

            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The list is shown as soon as any response arrives, even if parsing then fails.
                hintHandler.sendEmptyMessage(0);
                if (page == 1 && mList != null)
                    mList.clear();
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    // Expects a JSON object with an items_list array; a missing key or bad JSON
                    // throws and is handled in the catch below.
                    JSONArray jsArray = json.getJSONArray("items_list");
                    String s = jsArray.toString();
                    Gson gson = new GsonBuilder().create();
                    List<Goods> list = gson.fromJson(s, new TypeToken<List<Goods>>() {
                    }.getType());
                    // The first page builds a new adapter over the fresh list, while later pages
                    // extend the existing list in place and only notify the adapter.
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
                    // After a failed parse on page 1 this shows the list cleared above; the
                    // refresh and load-more indicators are still stopped.
                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                    onStopLoad();
                }
            }
        });
    }

    public void onRefresh() {
        // The 500 ms delay is applied before each reload; the page is reset inside the task.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                page = 1;
                loadData();
            }
        }, 500);
    }

    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Incremented before the request; onFailure rolls it back.
                page++;
                loadData();
            }
        }, 500);
    }
    /**
     * Stops both indicators, because either a refresh or a load-more may have started the request.
     */
    private void onStopLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    public void onDestroyView() {
        super.onDestroyView();
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }
}
