/*
 * Holds app-wide in-memory values for the process: a refresh flag that login sets and an identity
 * choice. Nothing is persisted, so both reset when the process restarts.
 */
package com.syverel.app.hybrid.utils;

import android.app.Application;

public class MyApplication extends Application {
	// 登录、退出或换身份后置为true，首页据此刷新列表
	private boolean label;
	// "boy"、"girl"、"baby"，""表示未选
	private String identityString = "";

	public boolean isLabel() {
		return label;
	}

	public void setLabel(boolean label) {
		this.label = label;
	}

	public String getIdentityString() {
		return identityString;
	}

	public void setIdentityString(String identityString) {
		this.identityString = identityString;
	}
}
