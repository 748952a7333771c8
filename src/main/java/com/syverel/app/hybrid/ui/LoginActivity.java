/*
 * Signs a user in either with a username and password or through TaobaoAuthAct. A password login
 * posts the form, stores the returned id, username and token in the default preferences, then
 * fetches the user's info by id and stores it as "userinfo". Only after that second request does
 * it flag the application for a home refresh and close. A status of "0" or a network failure shows
 * a toast and keeps the screen open.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.utils.MyApplication;
import com.syverel.app.hybrid.utils.ToolKits;

import net.sf.json.JSONObject;

public class LoginActivity extends Activity {
	@ViewInject(R.id.username)
	EditText username;
	@ViewInject(R.id.password)
	EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Fills the @ViewInject fields and binds the @OnClick handler below; it must follow
		// setContentView so the views exist.
		ViewUtils.inject(this);
	}

	@OnClick({ R.id.back, R.id.login, R.id.taobao_login })
	public void onclick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.login:
			login();
			break;
		case R.id.taobao_login:
			// Request code 0 is not checked on return; onActivityResult acts on the result code
			// alone.
			startActivityForResult(new Intent(this, TaobaoAuthAct.class), 0);
			break;
		default:
			break;
		}
	}

	private void login() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", username.getText().toString());
		params.addBodyParameter("password", password.getText().toString());
		HttpUtils http = new HttpUtils();
		// Asynchronous; the callbacks below show the toasts and store the results themselves.
		http.send(HttpRequest.HttpMethod.POST, "https://www.shopdeals.example/index.php/mvip/user_api/?type=login", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject jsonObject = JSONObject.fromObject(responseInfo.result);
						// Only a status of "0" counts as a refused login, and the server's msg is
						// shown. Any other status is taken as success and must carry a data object
						// with id, username and user_access_token.
						if (jsonObject.get("status").toString().equals("0")) {
							Toast.makeText(LoginActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							return;
						}
						// 与淘宝授权登录存同样的键
						JSONObject js = jsonObject.getJSONObject("data");
						ToolKits.putString(LoginActivity.this, "type", "login");
						ToolKits.putString(LoginActivity.this, "id", js.getString("id"));
						ToolKits.putString(LoginActivity.this, "username", js.getString("username"));
						ToolKits.putString(LoginActivity.this, "user_access_token", js.getString("user_access_token"));
						// The screen stays open until this second request succeeds. A failure here
						// leaves the credentials stored but the screen open and no refresh
						// flagged.
						getInfo(js.getString("id"));
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void getInfo(String id) {
		HttpUtils http = new HttpUtils();
		// The id from the login reply selects the user.
		http.send(HttpRequest.HttpMethod.GET, "http://www.shopdeals.example/index.php/mvip/user_api/?type=get_info&userid=" + id,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject jsonObject = JSONObject.fromObject(responseInfo.result);
						// The whole data object is kept as one JSON string.
						ToolKits.putString(LoginActivity.this, "userinfo", jsonObject.getJSONObject("data").toString());
						// 登录后首页需要刷新数据
						((MyApplication) getApplication()).setLabel(true);
						Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK closes this screen; any other result code, such as one from a back press,
		// leaves it open for another try.
		super.onActivityResult(requestCode, resultCode, data);
		// 淘宝授权登录成功
		if (resultCode == RESULT_OK) {
			((MyApplication) getApplication()).setLabel(true);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TCAgent is told of each resume and its matching pause.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
