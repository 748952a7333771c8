/*
 * Screen for changing the account password. Tapping the change button posts the stored user id
 * with the old, new and repeated new password to the user API, then shows the server's msg text. A
 * status of "0" keeps the screen open so the user can correct the input, while any other status
 * shows the message and closes the screen. A network failure only shows the error message.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.utils.ToolKits;

import net.sf.json.JSONObject;

public class ChangePwdAct extends Activity {
	@ViewInject(R.id.old_pwd)
	EditText old_pwd;
	@ViewInject(R.id.new_pwd)
	EditText new_pwd;
	@ViewInject(R.id.re_new_pwd)
	EditText re_new_pwd;
	@ViewInject(R.id.change)
	Button change;
	@ViewInject(R.id.back)
	ImageView back;
	RequestParams params;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepwd);
		// Binds the @ViewInject fields to views in the layout, so it must come after
		// setContentView and before the listeners are set on those fields.
		ViewUtils.inject(this);
		change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Parameters are rebuilt on each tap so repeated taps do not accumulate body
				// fields.
				params=new RequestParams();
				// The user id is read from the key "id" in ToolKits storage.
				params.addBodyParameter("userid", ToolKits.fetchString(ChangePwdAct.this, "id"));
				params.addBodyParameter("oldpassword", old_pwd.getText().toString());
				params.addBodyParameter("password", new_pwd.getText().toString());
				params.addBodyParameter("repassword", re_new_pwd.getText().toString());
				HttpUtils http= new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, "https://www.shop-portal.example/index.php/mvip/user_api/?type=change_password",params, 
						new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(ChangePwdAct.this, msg, Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject jsonObject=JSONObject.fromObject(responseInfo.result);
						// The status is compared via toString, so both a numeric 0 and the string
						// "0" count as the failure branch.
						if(jsonObject.get("status").toString().equals("0")){
							Toast.makeText(ChangePwdAct.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(ChangePwdAct.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							ChangePwdAct.this.finish();
						}
					}
				});
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangePwdAct.this.finish();
			}
		});
	}
	@Override
	protected void onResume() {

		super.onResume();
		// Reports the session resume to TCAgent; onPause reports the matching pause.
		TCAgent.onResume(this);
	}
	protected void onPause() {

		super.onPause();
		TCAgent.onPause(this);
	}
}
