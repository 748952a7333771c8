/*
 * Drives the account screen: it injects its views, switches between a logged-out layout (only the
 * login button) and a logged-in layout (account panels and logout button), and sends taps on its
 * rows to other activities. Login state is read from values stored through ToolKits on each
 * resume. A stored "id" starts a background fetch whose result is written back as "userinfo". The
 * score and level text are filled from the cached "userinfo", so a freshly fetched value shows
 * only on a later resume. The version row runs UpdateTask, which compares the installed version
 * code with one parsed from a remote XML file, then shows the update dialog or a toast.
 */
package com.syverel.app.hybrid.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.ui.ChangePwdAct;
import com.syverel.app.hybrid.ui.KQTXAct;
import com.syverel.app.hybrid.ui.LoginActivity;
import com.syverel.app.hybrid.ui.MipcaActivityCapture;
import com.syverel.app.hybrid.ui.MyAddressAct;
import com.syverel.app.hybrid.ui.MyGiftAct;
import com.syverel.app.hybrid.ui.MyIdentityAct;
import com.syverel.app.hybrid.ui.MyOrderAct;
import com.syverel.app.hybrid.ui.SignInAct;
import com.syverel.app.hybrid.ui.SubOrderAct;
import com.syverel.app.hybrid.ui.WebActivity;
import com.syverel.app.hybrid.utils.IsSign;
import com.syverel.app.hybrid.utils.MyApplication;
import com.syverel.app.hybrid.utils.ParseXmlService;
import com.syverel.app.hybrid.utils.ToolKits;
import com.syverel.app.hybrid.utils.UpdateManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.json.JSONObject;

public class MyFragment extends Fragment {
	@ViewInject(R.id.signin)
	ImageButton img_sign_in;
	@ViewInject(R.id.tv_user_name)
	TextView username;
	@ViewInject(R.id.tv_grade)
	TextView vip;
	@ViewInject(R.id.tv_point)
	TextView score;
	@ViewInject(R.id.img_user)
	ImageView img_user;

	@ViewInject(R.id.tv_identity_2)
	TextView identityString;

	@ViewInject(R.id.lay_0)
	LinearLayout lay_0;
	@ViewInject(R.id.lay_1)
	LinearLayout lay_1;
	@ViewInject(R.id.lay_2)
	LinearLayout lay_2;
	@ViewInject(R.id.view_1)
	View view_1;
	@ViewInject(R.id.view_2)
	View view_2;
	@ViewInject(R.id.cancel)
	Button cancel;
	@ViewInject(R.id.btn_login)
	Button btn_login;

	Boolean flag = false;
	private MyApplication app;
	/**
	 * Today's date as yyyy.MM.dd, computed once in onCreateView and reused by every onResume for
	 * the sign-in button refresh.
	 */
	String dateString;

	/**
	 * Supplies the installed version code to UpdateTask and shows the update dialog when a newer
	 * version is found.
	 */
	UpdateManager manager;
	/**
	 * Filled by UpdateTask from the parsed update XML; only its "version" entry is read.
	 */
	HashMap<String, String> mHashMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_my, null);
		// Injection must run before any annotated field is touched, including the IsSign refresh
		// below; it also binds the @OnClick handler.
		ViewUtils.inject(this, view);
		this.dateString = getStandardTime(System.currentTimeMillis());

		manager = new UpdateManager(getActivity());
		// Requires the application object to be a MyApplication; it is read by setTextOfIndentity
		// in onStart and by UpdateTask.
		app = (MyApplication) getActivity().getApplication();
		IsSign.reFreshView(img_sign_in, getActivity(), dateString);

		// btn_login is not in the @OnClick id list, so it gets its own listener here.
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("MyFragment", "onStart");
		setTextOfIndentity();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("MyFragment", "onResume");
		IsSign.reFreshView(img_sign_in, getActivity(), dateString);
		IsSign.reFreshViewOnLine(img_sign_in, getActivity(), dateString);

		// A stored "id" is treated as the login marker; without it the logged-out layout is shown
		// and the text fields keep their current contents.
		if (ToolKits.fetchString(getActivity(), "id") != null) {
			getInfo(ToolKits.fetchString(getActivity(), "id"));
			if (ToolKits.fetchString(getActivity(), "userinfo") != null) {
				// Uses whatever "userinfo" is already cached, which may come from an earlier
				// getInfo call, because the request started just above completes asynchronously.
				JSONObject js = JSONObject.fromObject(ToolKits.fetchString(getActivity(), "userinfo"));
				score.setText("我的积分:" + js.getString("score"));
				vip.setText("等级:" + "VIP " + js.getString("vip"));
			}
			setOnVisibility();
			username.setText(ToolKits.fetchString(getActivity(), "username"));
		} else {
			setOffVisibility();
		}
	}

	/**
	 * Maps the stored identity to its label. Comparing from the literal side keeps a null identity
	 * from throwing, and any unmatched value leaves the text unchanged.
	 */
	private void setTextOfIndentity() {
		if ("boy".equals(app.getIdentityString())) {
			identityString.setText("男");
		} else if ("girl".equals(app.getIdentityString())) {
			identityString.setText("女");
		} else if ("baby".equals(app.getIdentityString())) {
			identityString.setText("辣妈");
		}
	}

	/**
	 * The zone is fixed to GMT+8, so the result does not depend on the device zone. For example,
	 * timestamp 0 (midnight UTC) becomes 08:00 in GMT+8 and formats as 1970.01.01.
	 */
	public String getStandardTime(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		Date date = new Date(timestamp);
		return sdf.format(date);
	}

	/**
	 * One handler serves every id listed in the annotation; ids outside the switch fall to the
	 * default and do nothing.
	 */
	@OnClick({ R.id.identity, R.id.signin, R.id.lay_0, R.id.tbdd, R.id.tbwl, //
			R.id.tbgwc, R.id.cancel, R.id.sys, R.id.kqtx, R.id.tjdd, R.id.wddd, //
			R.id.wdlp, R.id.wdshxx, R.id.xgmm, R.id.version })
	public void onclick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			// Logout clears the general stored values and then the "status_signin" store, resets
			// the texts to their bare labels, and switches to the logged-out layout.
			ToolKits.clearShare(getActivity());
			ToolKits.clearShare("status_signin", getActivity());
			username.setText("");
			score.setText("我的积分:");
			vip.setText("等级:");
			setOffVisibility();
			break;
		case R.id.signin:
			TCAgent.onEvent(getActivity(), "签到");
			// The sign-in button checks for a stored "type" value; without one it shows a centered
			// toast and opens the login screen instead.
			if (ToolKits.fetchString(getActivity(), "type") != null) {
				Intent intent = new Intent(getActivity(), SignInAct.class);
				startActivity(intent);
			} else {
				Toast toast = Toast.makeText(getActivity(), "您还未登录", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			break;
		// Opens sign-in with no login check. lay_0 is GONE in the logged-out layout, so it can
		// only be tapped while logged in.
		case R.id.lay_0:
			TCAgent.onEvent(getActivity(), "签到");
			// The intent is declared in this case, and the later cases reuse it because all cases
			// of a switch share one scope.
			Intent intent = new Intent(getActivity(), SignInAct.class);
			startActivity(intent);
			break;
		case R.id.identity:
			intent = new Intent(getActivity(), MyIdentityAct.class);
			startActivity(intent);
			break;
		case R.id.sys:
			intent = new Intent(getActivity(), MipcaActivityCapture.class);
			startActivity(intent);
			break;
		case R.id.kqtx:
			intent = new Intent(getActivity(), KQTXAct.class);
			startActivity(intent);
			break;
		case R.id.tjdd:
			intent = new Intent(getActivity(), SubOrderAct.class);
			startActivity(intent);
			break;
		case R.id.wddd:
			intent = new Intent(getActivity(), MyOrderAct.class);
			startActivity(intent);
			break;
		case R.id.wdlp:
			intent = new Intent(getActivity(), MyGiftAct.class);
			startActivity(intent);
			break;
		case R.id.wdshxx:
			intent = new Intent(getActivity(), MyAddressAct.class);
			startActivity(intent);
			break;
		case R.id.xgmm:
			intent = new Intent(getActivity(), ChangePwdAct.class);
			startActivity(intent);
			break;
		// These three cases open WebActivity with a page address under the "url" key and differ
		// only in that address.
		case R.id.tbdd:
			intent = new Intent(getActivity(), WebActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("url", "http://h5.m.taobao.com/awp/mtb/mtb.htm#!/awp/mtb/olist.htm?sta=4");
			intent.putExtras(mBundle);
			startActivity(intent);
			break;
		case R.id.tbwl:
			intent = new Intent(getActivity(), WebActivity.class);
			mBundle = new Bundle();
			mBundle.putString("url", "http://h5.m.taobao.com/awp/mtb/mtb.htm#!/awp/mtb/olist.htm?sta=5");
			intent.putExtras(mBundle);
			startActivity(intent);
			break;
		case R.id.tbgwc:
			intent = new Intent(getActivity(), WebActivity.class);
			mBundle = new Bundle();
			mBundle.putString("url", "http://h5.m.taobao.com/awp/base/cart.htm#!/awp/base/cart.htm");
			intent.putExtras(mBundle);
			startActivity(intent);
			break;
		case R.id.version:
			// The version check needs the network, so it runs in an AsyncTask instead of on the
			// main thread.
			new UpdateTask().execute("http://www.shopapp.example/mobile/update.xml");
			break;
		default:
			break;
		}
	}

	/**
	 * Exact mirror of setOffVisibility: the login button and the account views are always shown in
	 * opposite states.
	 */
	public void setOnVisibility() {
		btn_login.setVisibility(View.GONE);
		lay_0.setVisibility(View.VISIBLE);
		lay_1.setVisibility(View.VISIBLE);
		lay_2.setVisibility(View.VISIBLE);
		view_1.setVisibility(View.VISIBLE);
		view_2.setVisibility(View.VISIBLE);
		cancel.setVisibility(View.VISIBLE);
	}

	public void setOffVisibility() {
		btn_login.setVisibility(View.VISIBLE);
		lay_0.setVisibility(View.GONE);
		lay_1.setVisibility(View.GONE);
		lay_2.setVisibility(View.GONE);
		view_1.setVisibility(View.GONE);
		view_2.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (getView() != null) {
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}

	// 获取用户信息
	private void getInfo(final String id) {
		// The thread only issues the xUtils request, which delivers its own callbacks. On success
		// the "data" object is stored as JSON text under "userinfo". Failures and parse errors are
		// ignored, so the previous cached value stays in place.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.GET, "http://www.shopapp.example/index.php/mvip/user_api/?type=get_info&userid=" + id,
						new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {
									JSONObject jsonObject = JSONObject.fromObject(responseInfo.result);
									JSONObject js = jsonObject.getJSONObject("data");
									String userInfo = js.toString();
									ToolKits.putString(getActivity(), "userinfo", userInfo);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
							}
						});
			}
		}).start();
	}

	/**
	 * The Boolean result has three states: null when the connection or parsing throws, true when
	 * the server version is higher, and false otherwise.
	 */
	private class UpdateTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... urls) {
			InputStream inputStream = null;
			try {
				URL url = new URL(urls[0]);
				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				inputStream = urlConn.getInputStream();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Returning null here makes onPostExecute show the network error toast.
				return null;
			}
			// 获取当前App的版本
			int versionCode = manager.getVersionCode(app);
			System.out.println("version" + versionCode);
			// 获取解析器
			ParseXmlService service = new ParseXmlService();
			try {
				mHashMap = service.parseXml(inputStream);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			if (null != mHashMap) {
				// For example, if the installed code is 5, a server "version" of "6" gives 6 > 5,
				// so the result is true and the dialog opens. A server value of "5" returns false
				// and shows the up-to-date toast.
				int serviceCode = Integer.valueOf(mHashMap.get("version"));
				// 版本判断
				System.out.println("service" + serviceCode);
				if (serviceCode > versionCode) {
					Log.i("", "1");
					return true;
				}
			}
			Log.i("", "2");
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The task can finish after the fragment is detached; with no activity there is
			// nothing to show a toast or dialog on.
			if (getActivity() == null)
				return;
			if (result == null) {
				Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
			} else if (result) {
				// 显示提示更新的对话框
				manager.showUpdataDialog();
			} else {
				Toast.makeText(getActivity(), "您的版本已经是最新的", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
