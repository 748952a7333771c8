/*
 * Lets the user pick one of three identities, "boy", "girl" or "baby", shown as rounded images,
 * and stores the choice in MyApplication. The saved identity is read at start into both index and
 * oriIdentity. Clicking an image paints its border red and the other two white, and records its
 * key in index. The confirm button writes index back, sets the label flag only when the choice
 * differs from the starting value, and closes the screen.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.makeramen.RoundedImageView;
import com.syverel.app.hybrid.R;
import com.syverel.app.hybrid.utils.MyApplication;

public class MyIdentityAct extends Activity {
	
	private RoundedImageView iv_1,iv_2,iv_3;
	private Button mButton;
	/**
	 * Key of the current choice; it starts as the saved identity, so confirming without a click
	 * keeps that identity.
	 */
	private String index;
	/**
	 * Identity at the time the screen opened, compared with the choice on confirm.
	 */
	private String oriIdentity;
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identity);
		initView();
	}
	public void initView(){
		app = (MyApplication)getApplication();
		oriIdentity = app.getIdentityString();
		index = oriIdentity;
		
		iv_1 = (RoundedImageView)findViewById(R.id.imageView1);
		iv_1.setOval(false);
		iv_1.setImageResource(R.drawable.boy);
		iv_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv_1.setCornerRadius(30.0F);
		iv_1.setBorderWidth(4.0F);
		// Every image starts with a white border, even the one matching the saved identity, so
		// none is highlighted until clicked.
		iv_1.setBorderColor(getResources().getColor(R.color.white));
		iv_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Highlighting is exclusive: the clicked image turns red and the other two turn
				// white.
				iv_1.setBorderColor(getResources().getColor(R.color.txt_red));
				iv_2.setBorderColor(getResources().getColor(R.color.white));
				iv_3.setBorderColor(getResources().getColor(R.color.white));
				index = "boy";
			}
		});
		
		iv_2 = (RoundedImageView)findViewById(R.id.imageView2);
		iv_2.setOval(false);
		iv_2.setImageResource(R.drawable.girl);
		iv_2.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv_2.setCornerRadius(30.0F);
		iv_2.setBorderWidth(4.0F);
		iv_2.setBorderColor(getResources().getColor(R.color.white));
		iv_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iv_1.setBorderColor(getResources().getColor(R.color.white));
				iv_2.setBorderColor(getResources().getColor(R.color.txt_red));
				iv_3.setBorderColor(getResources().getColor(R.color.white));
				index = "girl";
			}
		});
		
		iv_3 = (RoundedImageView)findViewById(R.id.imageView3);
		iv_3.setOval(false);
		iv_3.setImageResource(R.drawable.hot_mom);
		iv_3.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv_3.setCornerRadius(30.0F);
		iv_3.setBorderWidth(4.0F);
		iv_3.setBorderColor(getResources().getColor(R.color.white));
		iv_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iv_1.setBorderColor(getResources().getColor(R.color.white));
				iv_2.setBorderColor(getResources().getColor(R.color.white));
				iv_3.setBorderColor(getResources().getColor(R.color.txt_red));
				index = "baby";
			}
		});
		mButton = (Button)findViewById(R.id.sure);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// TextUtils.equals treats two nulls as equal, so a null saved identity confirmed
				// without a click does not set the flag; picking "girl" over a saved "boy" does.
				if(!TextUtils.equals(index, oriIdentity)){
					app.setLabel(true);
				}
				// Written even when unchanged.
				app.setIdentityString(index);
				finish();
			}
		});
	}
}
