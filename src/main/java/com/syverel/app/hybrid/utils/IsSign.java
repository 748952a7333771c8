/*
 * Keeps the sign-in button image in step with the sign-in state stored in the "status_signin"
 * preferences file. reFreshView draws from the stored flag and date. reFreshViewOnLine first
 * updates that stored state from the server for the logged-in user and then calls reFreshView.
 */
package com.syverel.app.hybrid.utils;

import android.app.Activity;
import android.widget.ImageButton;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.syverel.app.hybrid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class IsSign {

	// 按本地记录的签到状态显示签到按钮，date为当天日期(yyyy.MM.dd)
	public static void reFreshView(ImageButton btn, Activity act, String date) {
		// The signed image shows only when the flag is "y" and the stored date equals the given
		// one; a "y" stored with yesterday's date shows not signed.
		if ("y".equals(ToolKits.fetchString("status_signin", act, "is_sign"))
				&& date.equals(ToolKits.fetchString("status_signin", act, "sign_date"))) {
			btn.setImageResource(R.drawable.sign_in_yes);
		} else {
			btn.setImageResource(R.drawable.sign_in_no);
		}
	}

	// 已登录时向服务器查询签到状态，存入status_signin后刷新按钮
	public static void reFreshViewOnLine(final ImageButton btn, final Activity act, final String date) {
		String id = ToolKits.fetchString(act, "id");
		// No stored id means no login; the button keeps whatever reFreshView last drew.
		if (id == null) {
			return;
		}
		new HttpUtils().send(HttpRequest.HttpMethod.GET, "http://www.points-shop.example/index.php/mvip/user_api/?type=get_info&userid=" + id, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.getString("status").equals("1")) {
						JSONObject js = jsonObject.getJSONObject("data");
						// The score is stored whether or not the user has signed.
						ToolKits.putString("status_signin", act, "score", js.getString("score"));
						if (js.getString("is_sign").equals("y")) {
							ToolKits.putString("status_signin", act, "is_sign", "y");
							// The stored date is the caller's own, so the local check matches it
							// for the rest of that day.
							ToolKits.putString("status_signin", act, "sign_date", date);
						} else {
							// sign_date is left unchanged here; the "n" flag alone makes the
							// button show not signed.
							ToolKits.putString("status_signin", act, "is_sign", "n");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even after a parse error or a status other than "1", redrawing from
				// whatever was stored before.
				reFreshView(btn, act, date);
			}

			// A failed request changes nothing and does not redraw.
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}
}
