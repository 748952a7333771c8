/*
 * Screen with a search box and a plain list of category titles. The search button starts SearchAct
 * with the typed text under "keywords". A row tap starts ClassifyActivity with the row position
 * under "index", so that position has to match the order of titles. The back button simply
 * finishes.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.syverel.app.hybrid.R;

/**
 * Search box and category list; item i opens ClassifyActivity at tab i.
 */
public class ClassifyListActivity extends Activity {
	// ClassifyActivity's tab titles, same order
	private final String[] titles = {"所有分类", "9.9包邮", "时尚女装",
			"时尚男装", "数码家电", "箱包鞋靴", "食品酒水", "配饰百货", "化妆护理", "文娱体育",
			"母婴玩具", "家居生活"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classify_list);
		final EditText search_text = (EditText) findViewById(R.id.search_text);
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ClassifyListActivity.this, SearchAct.class);
				// The text is read at tap time, so an empty box sends an empty string.
				intent.putExtra("keywords", search_text.getText().toString());
				startActivity(intent);
			}
		});
		ListView list = (ListView) findViewById(R.id.classify_list);
		// Each title is drawn with the platform's one-line list layout.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ClassifyListActivity.this, ClassifyActivity.class);
				// Position 0 is "所有分类", so tapping it opens tab 0; "家居生活" at position 11 opens tab
				// 11.
				intent.putExtra("index", position);
				startActivity(intent);
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
