/*
 * Daily sign-in screen that shows the user's point score and a button to claim today's points.
 * Sign-in state is cached in the "status_signin" store through ToolKits as score, is_sign and
 * sign_date, the date being today's GMT+8 day from getStandardTime. initView restores the cached
 * score and disables the button if sign_date is today. onResume then calls getScore, whose server
 * reply overrides the cache and sets the button's label and enabled state. A click disables the
 * button at once, sends the sign request and, on status "1", fetches user info again to refresh
 * the score, label and cache. A network failure on the sign request puts back the earlier label
 * and re-enables the button.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.utils.ToolKits;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInAct extends Activity {
    private TextView score;
    private Button sign_in_btn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);
        ImageView back = (ImageView) findViewById(R.id.back);
        score = (TextView) findViewById(R.id.score);
        // Here only the cached score is applied; onResume calls initView again once the button is
        // bound, which is when the sign_date check can take effect.
        initView();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sign_in_btn = (Button) findViewById(R.id.sign_in_btn);
        sign_in_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept so the failure branch can put back whatever label the button had before the
                // tap.
                final CharSequence label = sign_in_btn.getText();
                // Disabling before the request stops repeated taps from sending more sign requests
                // while one is in flight.
                sign_in_btn.setText("明日签到");
                sign_in_btn.setEnabled(false);
                RequestParams params = new RequestParams();
                params.addQueryStringParameter("type", "sign");
                // The user id comes from ToolKits' default store, not the "status_signin" store
                // used for the sign state.
                params.addQueryStringParameter("user_id", ToolKits.fetchString(SignInAct.this, "id"));
                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.GET, "http://www.points-shop.example/index.php/mvip/user_api", params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            Log.i("dianji", responseInfo.result);
                            // Only status "1" leads to the info refresh; any other status leaves
                            // the button disabled with the temporary label and shows no message.
                            if (jsonObject.getString("status").equals("1")) {
                                // Same get_info query that getScore sends, with the user id
                                // appended straight into the URL.
                                new HttpUtils().send(HttpRequest.HttpMethod.GET, "http://www.points-shop.example/index.php/mvip/user_api/?type=get_info&userid=" + ToolKits.fetchString(SignInAct.this, "id"), new RequestCallBack<String>() {
                                    @Override
                                    public void onSuccess(ResponseInfo<String> responseInfo) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                                            Log.i("signin", responseInfo.result);
                                            if (jsonObject.getString("status").equals("1")) {
                                                JSONObject js = jsonObject.getJSONObject("data");
                                                Log.i("signin", js.toString());
                                                ToolKits.putString("status_signin",  SignInAct.this, "score", js.getString("score"));
                                                score.setText(js.getString("score"));
                                                // The cached sign_date is written only when the
                                                // server confirms is_sign "y", and initView compares
                                                // it with today's GMT+8 date.
                                                if (js.getString("is_sign").equals("y")) {
                                                    Log.i("signin", "y");
                                                    sign_in_btn.setText("明日签到+" + js.getString("sign_score_tomorrow"));
                                                    ToolKits.putString("status_signin",SignInAct.this, "is_sign", "y");
                                                    String dateString = getStandardTime(System.currentTimeMillis());
                                                    ToolKits.putString("status_signin", SignInAct.this, "sign_date", dateString);
                                                }
                                                // Shown whenever the info request returns status
                                                // "1", whether or not is_sign was "y".
                                                Toast.makeText(SignInAct.this, "签到成功", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(HttpException error, String msg) {
                                        // If the info request fails after a successful sign, the
                                        // score falls back to the cached value.
                                        score.setText(ToolKits.fetchString("status_signin",SignInAct.this, "score"));
                                    }

                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Reverts the optimistic label change and re-enables the button so the
                        // user can try again.
                        sign_in_btn.setText(label);
                        sign_in_btn.setEnabled(true);
                        Toast.makeText(SignInAct.this, "网络异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void initView() {
        // With no cached score nothing is restored, so the button keeps its layout state until
        // getScore answers.
        if (ToolKits.fetchString("status_signin", this, "score") != null) {
            score.setText(ToolKits.fetchString("status_signin", this, "score"));
            // the button is not yet bound on the first call from onCreate
            if (sign_in_btn != null && getStandardTime(System.currentTimeMillis()).equals(ToolKits.fetchString("status_signin", this, "sign_date"))) {
                // The button is disabled when the cached sign_date equals today's GMT+8 date.
                sign_in_btn.setEnabled(false);
            }
        }
    }

    /**
     * Asks the server for the user's score and sign state, writes both to the "status_signin"
     * cache and sets the button to match.
     */
    private void getScore() {
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, "http://www.points-shop.example/index.php/mvip/user_api/?type=get_info&userid=" + ToolKits.fetchString(SignInAct.this, "id"), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getString("status").equals("1")) {
                        JSONObject js = jsonObject.getJSONObject("data");
                        ToolKits.putString("status_signin",SignInAct.this, "score", js.getString("score"));
                        score.setText(js.getString("score"));
                        // When the user has already signed, the button is disabled and shows
                        // tomorrow's points; otherwise it is enabled with today's points and
                        // is_sign is cached as "n".
                        if (js.getString("is_sign").equals("y")) {
                            sign_in_btn.setEnabled(false);
                            sign_in_btn.setText("明日签到+" + js.getString("sign_score_tomorrow"));
                            ToolKits.putString("status_signin", SignInAct.this, "is_sign", "y");
                            String dateString = getStandardTime(System.currentTimeMillis());
                            ToolKits.putString("status_signin", SignInAct.this, "sign_date", dateString);
                        } else {
                            sign_in_btn.setEnabled(true);
                            sign_in_btn.setText("今日签到+" + js.getString("sign_score"));
                            ToolKits.putString("status_signin", SignInAct.this, "is_sign", "n");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure the screen keeps the last cached score, which is null before any
                // successful fetch.
                score.setText(ToolKits.fetchString("status_signin",SignInAct.this, "score"));
            }

        });
    }

    /**
     * Formats a millisecond timestamp as a GMT+8 calendar day, so the daily boundary is midnight
     * GMT+8 whatever the device's zone; for example, timestamp 0 gives "1970.01.01", since it is
     * 08:00 on that day in GMT+8.
     */
    public String getStandardTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        Date date = new Date(timestamp);
        return sdf.format(date);
    }


    @Override
    protected void onResume() {
        super.onResume();
        initView();
        // Runs after initView so the server's answer replaces the cached state that initView
        // applied.
        getScore();
        TCAgent.onResume(this);  //会话开始
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);  //会话结束
    }
}
