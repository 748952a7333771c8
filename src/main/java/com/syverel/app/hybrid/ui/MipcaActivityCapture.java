/*
 * Opens the camera on resume and releases it on pause. The preview starts only when both the
 * camera and the SurfaceView's surface exist, whichever comes second. Every preview frame goes to
 * onPreviewFrame, which reads its luminance and asks a reader limited to QR codes for a result.
 * The first decoded text ends scanning: the camera is released, a web address opens WebActivity,
 * any other text is shown as a toast, and the screen closes.
 */
package com.syverel.app.hybrid.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tendcloud.tenddata.TCAgent;
import com.syverel.app.hybrid.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

// 扫一扫：相机预览的每一帧按二维码解码
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Set and cleared by the surface callbacks; together with the camera field it decides which
	 * path starts the preview.
	 */
	private boolean hasSurface;
	// 预览帧的宽高，开相机时取
	private int previewWidth;
	private int previewHeight;
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Limiting the reader to QR codes keeps each per-frame attempt from trying other formats.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
		try {
			// Opens the first back-facing camera. If opening itself fails, for example because the
			// camera is in use, only a toast appears and camera stays null, so no preview starts.
			camera = Camera.open();
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			// Turns the on-screen preview by 90 degrees; the frame bytes handed to onPreviewFrame
			// stay unrotated.
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			if (hasSurface) {
				startPreview();
			}
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
		// Releasing here frees the camera while paused; onResume opens it again.
		releaseCamera();
	}

	private void startPreview() {
		try {
			// Needs a created surface, which is why both callers check for one first.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is removed before stopping so that no frame arrives for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// This parameter shadows the field and is the camera delivering the frame, so its preview
		// size matches the buffer.
		if (camera != null) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
		}
		// NV21 帧的前 宽x高 字节就是亮度
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
				0, 0, previewWidth, previewHeight, false);
		Result result;
		try {
			// A 640x480 frame is binarised in full with no crop, so the code may sit anywhere in
			// view; a frame without one throws and is skipped.
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			return; // 没找到二维码，等下一帧
		}
		// Released before acting on the text so that no further frame triggers a second decode.
		releaseCamera();
		String text = result.getText();
		if (text.startsWith("http://") || text.startsWith("https://")) {
			Intent intent = new Intent(this, WebActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("url", text);
			intent.putExtras(mBundle);
			startActivity(intent);
		} else {
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
		// Closing in both cases means one scan per visit.
		finish();
	}
}
