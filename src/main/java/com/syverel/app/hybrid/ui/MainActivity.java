package com.syverel.app.hybrid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.fragment.JJZFragment;
import com.syverel.app.hybrid.fragment.MyFragment;
import com.syverel.app.hybrid.fragment.PPTFragment;
import com.syverel.app.hybrid.fragment.PointsMallFragment;
import com.syverel.app.hybrid.fragment.ZDMFragment;

/**
 * The launcher: five tab fragments in one container, switched by the bottom bar. The shown tab
 * gets setMenuVisibility(true), the others false; each fragment hides its view by it.
 */
public class MainActivity extends FragmentActivity implements PPTFragment.OnPPTSelectedListener {
	/**
	 * Static reference to the latest instance, set in onCreate.
	 */
	public static MainActivity mactivity;
	/**
	 * New instances on every creation; after a restore they are replaced by the ones the fragment
	 * manager rebuilt.
	 */
	private Fragment[] tabs = {new JJZFragment(), new PPTFragment(), new ZDMFragment(),
			new PointsMallFragment(), new MyFragment()};
	/**
	 * Not saved across a restore, so it starts again at tab 0.
	 */
	private int current = 0;// 当前标签

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mactivity = this;
		setContentView(R.layout.activity_main);
		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			FragmentTransaction ft = fm.beginTransaction();
			for (int i = 0; i < tabs.length; i++)
				ft.add(R.id.container, tabs[i], "tab" + i);
			ft.commit();
		} else {
			// the fragment manager has restored the tabs already
			for (int i = 0; i < tabs.length; i++)
				tabs[i] = fm.findFragmentByTag("tab" + i);
		}
		RadioGroup tab_bar = (RadioGroup) findViewById(R.id.tab_bar);
		tab_bar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The tab index is the button's position in the RadioGroup, so the buttons must be
				// in the same order as tabs.
				current = group.indexOfChild(group.findViewById(checkedId));
				showTab();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// support-v4 r7 creates the fragments' views in onStart, so only from here can they hide
		showTab();
	}

	private void showTab() {
		for (int i = 0; i < tabs.length; i++)
			tabs[i].setMenuVisibility(i == current);
	}

	@Override
	public void onPPTGoodsSelected(int position) {
		Intent intent = new Intent(this, PPTGoodsActivity.class);
		intent.putExtra("position", position);
		startActivity(intent);
	}
}
