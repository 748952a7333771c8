/*
 * Form with one order-number field that posts the number to the orders endpoint, identified by the
 * user_access_token stored at login. The server's msg is always shown as a toast. The screen
 * closes only when the reply status is "1"; otherwise the user can correct the number and send
 * again.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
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
import com.syverel.app.hybrid.utils.ToolKits;

import net.sf.json.JSONObject;

// 提交订单号，提交后在“我的订单”里可以看到
public class SubOrderAct extends Activity {
	@ViewInject(R.id.order_no)
	EditText order_no;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_order);
		// Binds order_no and routes the back and submit taps to onclick.
		ViewUtils.inject(this);
	}

	@OnClick({ R.id.back, R.id.submit })
	public void onclick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			submit();
			break;
		default:
			break;
		}
	}

	private void submit() {
		RequestParams params = new RequestParams();
		// The field's text is sent as is; an empty field posts an empty order_no, and the server's
		// reply decides.
		params.addBodyParameter("order_no", order_no.getText().toString());
		// The token is read from the default preferences file; with no login, fetchString returns
		// null and the query ends in the text "null".
		String url = "https://www.mall-app.example/index.php/mvip/orders/?user_access_token="
				+ ToolKits.fetchString(this, "user_access_token");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject jsonObject = JSONObject.fromObject(responseInfo.result);
				Toast.makeText(SubOrderAct.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
				// Status "1" means accepted; a reply such as status 0 with a msg keeps the form
				// open after the toast.
				if (jsonObject.get("status").toString().equals("1")) {
					finish();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Network or HTTP errors show the library's message and leave the entered number
				// in place.
				Toast.makeText(SubOrderAct.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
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
	}
}
