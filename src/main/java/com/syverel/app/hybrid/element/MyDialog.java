/*
 * Builds a title-less Dialog, without showing it, whose content is the loading_dialog layout with
 * the given message in its tip text; the caller shows and dismisses it.
 */
package com.syverel.app.hybrid.element;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syverel.app.hybrid.R;

public class MyDialog {

	// 加载中对话框：转圈的进度条和提示文字
	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		((TextView) v.findViewById(R.id.tipTextView)).setText(msg);
		Dialog dialog = new Dialog(context);
		// The title feature has to be removed before setContentView, because the window refuses
		// feature requests once content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		return dialog;
	}
}
