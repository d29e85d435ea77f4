/*
 * Scans a QR code with the camera. The camera is opened in onResume and released in onPause.
 * Preview starts once both the camera and the surface exist, whichever comes second. A one-shot
 * preview callback hands a single frame to onPreviewFrame, which either finishes with the decoded
 * text or re-arms the callback, so only one frame is decoded at a time.
 */
package x1.zxing.ui;

import java.io.IOException;

import x.jsw.cam.MainDeviceActivity;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描二维码：相机预览帧交给zxing解码，解出的文字放在MainDeviceActivity.DataTransportKEY下以RESULT_OK返回；
 * 按返回键则为RESULT_CANCELED。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceView surfaceView;
	private Camera camera;
	/**
	 * This flag is needed because surfaceCreated may come before or after onResume opens the
	 * camera, and the preview can only start when both are ready.
	 */
	private boolean hasSurface;
	/**
	 * One reader serves every frame and is reset after each attempt.
	 */
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 后置摄像头的画面是横向的
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		TextView hint = new TextView(this);
		hint.setText("将二维码对准摄像头，即可自动扫描");
		hint.setTextColor(Color.WHITE);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(surfaceView);
		layout.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// The callback is armed before the preview starts, so the first preview frame is
		// delivered.
		camera.setOneShotPreviewCallback(this);
		if (hasSurface) {
			startPreview(surfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		// The callback is cleared before stopping, so no frame arrives while the camera is being
		// released.
		camera.setOneShotPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		super.onPause();
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The frame's size comes from the camera parameters, not from data.length.
		// PlanarYUVLuminanceSource reads only the first width*height bytes, the luminance plane of
		// the camera's default YUV preview.
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra(MainDeviceActivity.DataTransportKEY, result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// 这一帧没有二维码，等下一帧
			cam.setOneShotPreviewCallback(this);
		} finally {
			// Runs after both success and failure, so the next frame starts with a clean reader.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			// The camera is already open because onResume came first, so the preview starts here.
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that a later onResume does not bind the preview to a surface that no longer
		// exists.
		hasSurface = false;
	}
}
