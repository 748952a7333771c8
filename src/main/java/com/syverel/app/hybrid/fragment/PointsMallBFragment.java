/*
 * Shows a static lottery layout and reports the start and end of this page to TCAgent on resume
 * and pause.
 */
package com.syverel.app.hybrid.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;

public class PointsMallBFragment extends Fragment{
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout parameters on the XML root are not applied.
		View view=inflater.inflate(R.layout.lottery, null);
		
		
		return view;
	}

    //页面统计
	@Override
	public void onResume() {
		super.onResume();
		TCAgent.onPageStart(getActivity(),"raffle");
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPageEnd(getActivity(),"raffle");
	}
	
}
