/*
 * Loads the stored alarm goods once in onCreate, copies each into a string map under fixed keys
 * and shows them in an XListView through KQTXAdp inside the frag_ppt layout. The database helper
 * opened in onCreate stays open for the activity's life and is closed in onDestroy.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.Adapter.KQTXAdp;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.db.AlarmGoods;
import com.syverel.app.hybrid.db.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

// 我的提醒：本地数据库里设了开抢提醒的商品
public class KQTXAct extends Activity {

	/**
	 * Kept as a field so that onDestroy can close the same helper.
	 */
	private DBManager dbManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_ppt);
		dbManager = new DBManager(this);

		// Every row carries these five keys. The list is built only here, so alarms added later
		// appear only when the screen is opened again.
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
		for (AlarmGoods goods : dbManager.query()) {
			HashMap<String, String> hs = new HashMap<String, String>();
			hs.put("pic_url", goods.pic_url);
			hs.put("title", goods.title);
			hs.put("price", goods.price);
			hs.put("start_time", goods.start_time);
			hs.put("click_url", goods.click_url);
			listData.add(hs);
		}
		XListView mListView = (XListView) findViewById(R.id.list_view_goods);
		mListView.setAdapter(new KQTXAdp(this, listData));
		mListView.setVisibility(View.VISIBLE);
		// The reused layout includes a loading indicator; the data is ready at once, so the
		// indicator is hidden and the list shown.
		findViewById(R.id.layout_loading).setVisibility(View.GONE);

		((TextView) findViewById(R.id.title)).setText("我的提醒");
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the DBManager created in onCreate.
		dbManager.closeDB();
	}
}
