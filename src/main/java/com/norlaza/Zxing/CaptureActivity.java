/*
 * Keeps the camera open only while the activity is resumed and the preview surface exists:
 * surfaceCreated and onResume open it, and onPause and surfaceDestroyed close it. Frames are
 * requested one at a time and each is decoded with ZXing over the full frame. A miss requests the
 * next frame; a hit beeps and finishes.
 */
package com.norlaza.Zxing;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.norlaza.Shelf.R;

/**
 * Scans a book code with the camera: each preview frame is decoded until one holds a code,
 * which is returned with result code 20 in the extra "code". Back cancels.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	Camera camera;
	SurfaceHolder holder;
	MultiFormatReader reader = new MultiFormatReader();
	SoundPool soundPool;
	int beepId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		beepId = soundPool.load(this, R.raw.beep, 1);
		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// On first start the surface may not exist yet, in which case surfaceCreated opens the
		// camera.
		if (holder != null)
			openCamera();
	}

	@Override
	protected void onPause()
	{
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		soundPool.release();
		super.onDestroy();
	}

	void openCamera()
	{
		// Both callbacks can call this, so a second call is ignored.
		if (camera != null)
			return;
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// A one-shot callback delivers a single frame, and the next frame is requested only
			// after this one is decoded, so frames never pile up.
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
			closeCamera();
		} catch (RuntimeException e) {
			// No camera, or another app holds it.
			e.printStackTrace();
			closeCamera();
		}
	}

	void closeCamera()
	{
		if (camera != null) {
			// The callback is cleared before release so that no frame arrives for a freed camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam)
	{
		Camera.Size size = cam.getParameters().getPreviewSize();
		// PlanarYUVLuminanceSource reads the first width*height bytes as luminance; the crop spans
		// the whole frame, and the false flag leaves it unmirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame: wait for the next one.
		} finally {
			// decodeWithState keeps state between calls, so the reader is reset after every
			// attempt, whether a code was found or not.
			reader.reset();
		}
		if (result == null) {
			cam.setOneShotPreviewCallback(this);
			return;
		}
		soundPool.play(beepId, 1, 1, 0, 0, 1);
		Intent intent = new Intent();
		intent.putExtra("code", result.getText());
		setResult(20, intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder h)
	{
		holder = h;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h)
	{
		holder = null;
		closeCamera();
	}
}
