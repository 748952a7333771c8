/*
 * Supports app updates: getVersionCode reads the installed versionCode for the caller to compare,
 * and showUpdataDialog asks the user and, on confirm, starts DownloadAppAct.
 */
package com.syverel.app.hybrid.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.syverel.app.hybrid.ui.DownloadAppAct;

public class UpdateManager {
	/**
	 * Used to build the AlertDialog, so it has to be an Activity context for the dialog to show.
	 */
	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	// 当前App的versionCode
	public int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// 0 stands for a version that could not be read.
			return 0;
		}
	}

	// 提示有新版本，确认后打开下载页
	public void showUpdataDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle("版本更新")
				.setMessage("发现新版本，是否下载更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes itself after the tap, and the download screen takes
						// over; the negative button just closes it.
						mContext.startActivity(new Intent(mContext, DownloadAppAct.class));
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}
