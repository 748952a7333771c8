/*
 * Shows a goods detail page from a bundled HTML template in a WebView, with a floating bar pinned
 * to the bottom of the screen whose button sends a redemption request. onCreate builds the
 * floating window through initView first, then reads the "id" extra and hands the whole extras
 * Bundle to the JavaScript bridge named "Android". A click checks the stored "type" value through
 * ToolKits to decide whether the user is logged in. If so, it posts the id and stored access token
 * and toasts the server's "msg" field. The floating view lives in the WindowManager apart from the
 * content view, so it is removed by hand on back or in onDestroy.
 */
package com.syverel.app.hybrid.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.inf.WebAppInterface;
import com.syverel.app.hybrid.utils.ToolKits;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsMallGoodsAct extends Activity {
    LayoutInflater inflater;
    WindowManager wm;
    WindowManager.LayoutParams wmlay;
    View view;
    Button suspend_btn;
    String idString;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        initView();
        Bundle bundle = getIntent().getExtras();
        // Read after initView has wired the button, but idString is only used inside the click
        // handler, so it is set before any click can reach it.
        idString = bundle.getString("id");
        // 从assets目录下面的加载html
        WebView mWebView = (WebView) findViewById(R.id.wv);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // GBK is only the fallback for content that declares no charset of its own.
        webSettings.setDefaultTextEncodingName("GBK");
        // Page JavaScript reaches WebAppInterface as window.Android and it receives the same
        // extras this activity got.
        mWebView.addJavascriptInterface(new WebAppInterface(this, bundle),
                "Android");
        mWebView.loadUrl("file:///android_asset/welfare_detail_template.html");
        // onJsAlert only delegates to the default handling, so page alerts behave as with a plain
        // WebChromeClient.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    protected void initView() {

        inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.suspend_view, null);
        // ---create a floating window mode---
        wm = getWindowManager();
        wmlay = new WindowManager.LayoutParams();
        // The bar is its own window added through the WindowManager rather than a child of the
        // layout, so it stays above the WebView content.
        wmlay.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmlay.format = PixelFormat.RGBA_8888;

        wmlay.width = WindowManager.LayoutParams.FILL_PARENT;
        // Height is in raw pixels, not dp, so the bar's physical size differs between screen
        // densities.
        wmlay.height = 150;
        wmlay.gravity = Gravity.BOTTOM;

        // A non-focusable window takes no key input, which lets the Back key reach this activity's
        // onKeyDown while the bar is shown.
        wmlay.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wm.addView(view, wmlay);
        suspend_btn = (Button) view.findViewById(R.id.suspend);
        suspend_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing "type" value is taken as not logged in; no request is sent in that
                // case.
                if (ToolKits.fetchString(PointsMallGoodsAct.this, "type") == null) {
                    Toast toast = Toast.makeText(PointsMallGoodsAct.this,
                            "先登录再来兑换哦", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    RequestParams params = new RequestParams();
                    params.addQueryStringParameter("id", idString);
                    params.addQueryStringParameter("user_access_token", ToolKits.fetchString(PointsMallGoodsAct.this, "user_access_token"));
                    HttpUtils http = new HttpUtils();
                    // Although the method is POST, id and token travel as query-string parameters.
                    http.send(HttpRequest.HttpMethod.POST, "https://www.points-shop.example/index.php/mvip/welfare_detail/?action=welfare", params, new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException error, String msg) {
                            Toast.makeText(PointsMallGoodsAct.this, msg, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            System.out.println(responseInfo.result);
                            try {
                                // A body that is not JSON or lacks "msg" is only printed; the user
                                // then sees no toast.
                                JSONObject jsObject = new JSONObject(responseInfo.result);
                                Toast.makeText(PointsMallGoodsAct.this, jsObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        // Back is always consumed here; the overlay is removed before finish so the window is not
        // left attached.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (view != null) {
                wm.removeView(view);
                finish();
            }
            bRet = true;
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;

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

    @Override
    protected void onDestroy() {
        // After the back key has removed the view its parent is null, so the check keeps
        // removeView from running a second time on the same view.
        super.onDestroy();
        // the back key removes the floating window already; any other way out leaves it to here
        if (view.getParent() != null)
            wm.removeView(view);
    }

}
