package org.galdarix.activitys.tool;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;

/**
 * 扫描二维码. Shows the camera preview and decodes preview frames one at a time until a QR code is
 * read; its text is returned as the extra "result" with RESULT_OK.
 */
@SuppressWarnings("deprecation")
public class ScanQRCodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;

	@Override
	public void initView() {
		SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
		previewView.getHolder().addCallback(this);
	}

	@Override
	public void doOnClick(View v) {
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_scan_qr_code;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			logger.i("preview display: " + e.getMessage());
		}
		// the activity is portrait, the camera landscape
		camera.setDisplayOrientation(90);
		camera.setOneShotPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		decode(data, size.width, size.height);
	}

	/**
	 * Decodes one YUV (NV21) frame, of which only the luminance plane is read. On success the text
	 * is returned as "result" and the screen closes; otherwise the next preview frame is requested.
	 */
	public void decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			if (camera != null) {
				camera.setOneShotPreviewCallback(this);
			}
		}
	}

}
