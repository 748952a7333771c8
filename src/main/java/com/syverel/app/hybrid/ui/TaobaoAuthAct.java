/*
 * Runs an OAuth authorization page in a WebView, catches the redirect that carries the
 * authorization code, trades the code for a token response, and uses the nick and user id from
 * that response to log in to the app's own server. Control passes from onCreate to loadUrl, then
 * to onPageStarted spotting the callback, the token POST, socialLogin and finally getInfo, which
 * stores the profile and finishes with RESULT_OK. Each step starts only from the previous
 * request's onSuccess, and a failure shows a toast and leaves the page open. mHandler and dialog
 * are shared by the page callbacks: message 0 shows the loading dialog and message 1 dismisses it.
 */
package com.syverel.app.hybrid.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.element.MyDialog;
import com.syverel.app.hybrid.utils.ToolKits;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

public class TaobaoAuthAct extends Activity {

	WebView wv;
	/**
	 * Loading dialog, null until the first message 0 is handled and then replaced only when no
	 * dialog is showing.
	 */
	Dialog dialog;

	/**
	 * Assigned at the end of onCreate; it can be used earlier only because loadUrl defers its work
	 * through view.post.
	 */
	Handler mHandler;

	@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		wv = (WebView) findViewById(R.id.wv);
		// The load is posted to the view's queue, so it runs after onCreate returns, when mHandler
		// and both clients below are already set.
		loadUrl(
			wv,
			"https://oauth.taobao.com/authorize?response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=http://oauthcallback.app.shopdeals.example&state=1&view=wap");
		wv.getSettings().setJavaScriptEnabled(true);

		wv.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// Every link loads in this same WebView, so the redirect to the callback host
					// still reaches onPageStarted instead of leaving the app.
					view.loadUrl(url);

					return true;
				}

				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {

					super.onPageStarted(view, url, favicon);
					Log.i("Started", url);

					// Matches the callback host followed by "/?code" anywhere in the URL, ignoring
					// case, so the provider's own pages never trigger the exchange.
					String regex = "oauthcallback.app.shopdeals.example/\\?code";
					Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(url);
					boolean blnp = m.find();

					if (blnp) {
						// The callback host only carries the code, so its page is not loaded any
						// further.
						wv.stopLoading();
						Log.i("callback", "true");

						// Takes the value of the first query parameter, for example
						// ".../?code=abc&state=1" splits to "code=abc&state=1", then "code=abc",
						// then "abc"; this relies on code being the first parameter.
						String code = url.split("\\?")[1].split("&")[0].split("=")[1];//code的值

						// Only the code goes in the POST body; grant type, client and redirect
						// parameters travel in the query string.
						String url_ = "https://oauth.taobao.com/token?&grant_type=authorization_code&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&redirect_uri=urn:ietf:wg:oauth:2.0:oob";
						RequestParams params = new RequestParams();
						params.addBodyParameter("code", code);
						HttpUtils httpUtils = new HttpUtils();
						httpUtils.send(HttpRequest.HttpMethod.POST, url_, params,
							new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException error,
										String msg) {
									Toast.makeText(TaobaoAuthAct.this, msg,
										Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									// The token response must hold taobao_user_nick and
									// taobao_user_id; getString throws if either key is absent.
									JSONObject jsonObject = JSONObject.fromObject(
										responseInfo.result);

									String nickName = jsonObject
										.getString("taobao_user_nick");
									String userId = jsonObject
										.getString("taobao_user_id");

									socialLogin(nickName, userId);
								}
							});
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					Log.i("Finished", url);
				}
			});

		wv.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onCloseWindow(WebView window) {
					super.onCloseWindow(window);

				}
				
				public void onProgressChanged(WebView view, int progress) {
					// Progress 100 is reported for each page that finishes, so message 1 is sent
					// once per completed load, not only for the first page.
					if (progress==100) {
						mHandler.sendEmptyMessage(1);
					}
					super.onProgressChanged(view, progress);
				}

			});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages handled on an interrupted thread are dropped without touching the
				// dialog.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
						case 0:
							// Prevents stacking a second loading dialog over one that is still
							// visible.
							if (dialog != null && dialog.isShowing()) {
								break;
							}
							dialog = MyDialog.createLoadingDialog(
								TaobaoAuthAct.this, "正在加载中...");
							dialog.show();
							break;
						case 1:
							// dialog is set here only because loadUrl queues message 0 before it
							// starts the load, so message 0 is handled before any message 1 that
							// progress sends.
							dialog.dismiss();
							break;
						default:
							break;
					}
				}
				super.handleMessage(msg);
			}
		};

	}

	/**
	 * Sends message 0 and then starts the load, both on the UI thread once the view handles its
	 * queue, so the loading dialog is requested before any progress callback can dismiss it.
	 */
	public void loadUrl(final WebView view, final String url) {
		view.post(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
				view.loadUrl(url);
			}
		});
	}

	/**
	 * Posts the provider nick and id as keyname and keyid with type "taobao"; a status of "0"
	 * counts as a failed login, and any other status stores the session fields through ToolKits
	 * and continues with getInfo.
	 */
	private void socialLogin(String nickname, String uid) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("keyname", nickname);
		params.addBodyParameter("keyid", uid);
		params.addBodyParameter("type", "taobao");

		HttpUtils http = new HttpUtils();
		http.send(
			HttpRequest.HttpMethod.POST,
			"https://www.shopdeals.example/index.php/mvip/user_api/?type=outh_login",
			params, new RequestCallBack<String>() {
				@Override
				public void onStart() {

				}

				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {

				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					JSONObject jsonObject = JSONObject.fromObject(
						responseInfo.result);
					// data is read before the status check, so the response must contain a "data"
					// object even when login fails.
					JSONObject js = jsonObject.getJSONObject("data");

					if (jsonObject.get("status").toString().equals("0")) {

						Toast.makeText(
							TaobaoAuthAct.this,
							"授权失败", Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(
							TaobaoAuthAct.this,
							jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();

						ToolKits.putString(
							TaobaoAuthAct.this, "type",
							"auth");
						ToolKits.putString(
							TaobaoAuthAct.this, "id",
							js.getString("id"));
						ToolKits.putString(
							TaobaoAuthAct.this,
							"username",
							js.getString("username"));
						ToolKits
								.putString(
										TaobaoAuthAct.this,
										"user_access_token",
										js.getString("user_access_token"));

						// getInfo runs only after the id and token are saved, and it is what
						// finishes this activity.
						getInfo(js.getString("id"));

						Toast.makeText(
							TaobaoAuthAct.this, "登录成功",
							Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(TaobaoAuthAct.this, msg,
						Toast.LENGTH_SHORT).show();
				}
			});

	}

	/**
	 * Fetches the profile for the given id and saves its data object as a JSON string under
	 * "userinfo", then returns RESULT_OK with an empty intent to the caller.
	 */
	private void getInfo(String id) {

		HttpUtils http = new HttpUtils();
		http.send(
			HttpRequest.HttpMethod.GET,
			"http://www.shopdeals.example/index.php/mvip/user_api/?type=get_info&userid="
					+ id, new RequestCallBack<String>() {
				@Override
				public void onStart() {
				}

				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					JSONObject jsonObject = JSONObject.fromObject(
						responseInfo.result);
					JSONObject js = jsonObject.getJSONObject("data");

					String userInfo = js.toString();
					ToolKits.putString(TaobaoAuthAct.this,
						"userinfo", userInfo);

					// 返回登录结果给上个页面
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(TaobaoAuthAct.this, msg,
						Toast.LENGTH_SHORT).show();
				}
			});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history; the activity closes only when there is no
		// page left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
		// A dialog left showing when the window goes away would be leaked, so it is dismissed
		// here.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed last, after the activity's own teardown has run.
		wv.destroy();
	}

}
