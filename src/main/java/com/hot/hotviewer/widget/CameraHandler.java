/*
 * Keeps one UVCCamera at a time and receives its frames through onFrame, which always keeps the
 * newest one and, while recording, appends it to a VideoOperation. Recording starts in two steps:
 * startRecording only picks the file, and the first frame after it opens the AVI at that frame's
 * size. All methods that touch the camera, the frame or the video share the object's lock, so a
 * frame is never written while the file closes.
 */
package com.hot.hotviewer.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.SELBENIA.Scopecam.NetCameraEActivity;
import com.SELBENIA.Scopecam.Util;
import com.SELBENIA.Scopecam.VideoOperation;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Drives the USB camera for NetCameraEActivity: opens it, previews it on the camera view's
 * surface, keeps its newest frame, and saves pictures and AVI recordings of its frames into
 * NetCameraEActivity.CAMERA_IMAGE_BUCKET_NAME, with the date and time printed when asked.
 */
public class CameraHandler implements UVCCamera.IFrameCallback {

	private static final String TAG = "CameraHandler";
	/**
	 * Used only as the fallback rate when fewer than two frames have distinct timestamps.
	 */
	private static final int VIDEO_FPS = 15;

	private final NetCameraEActivity mParent;
	private UVCCamera mCamera;
	private Bitmap mFrame;
	/**
	 * Volatile because the switch is set without the lock, while the methods that read it hold the
	 * lock.
	 */
	private volatile boolean mNeedTimePrint;
	/** Not null while recording. */
	private VideoOperation mVideo;
	/** The recording's file until its first frame opens it. */
	private String mVideoPath;

	private CameraHandler(NetCameraEActivity parent) {
		mParent = parent;
	}

	public static CameraHandler createHandler(NetCameraEActivity parent, CameraViewInterface cameraView) {
		return new CameraHandler(parent);
	}

	public synchronized void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
		// Closing first also stops any recording, so reopening never leaves an AVI without its
		// index.
		closeCamera();
		mCamera = new UVCCamera();
		mCamera.open(ctrlBlock);
		mCamera.setFrameCallback(this);
	}

	public synchronized void startPreview(Surface surface) {
		if (mCamera == null)
			return;
		mCamera.setPreviewDisplay(surface);
		mCamera.startPreview();
	}

	public synchronized boolean isCameraOpened() {
		return mCamera != null;
	}

	public synchronized void closeCamera() {
		// The recording is closed before the camera, so its AVI gets its index and sizes even when
		// the device goes away.
		stopRecording();
		if (mCamera == null)
			return;
		mCamera.close();
		mCamera = null;
		// Dropping the kept frame stops captureStill from saving a picture from a camera that is
		// gone.
		mFrame = null;
	}

	public void setNeedTimePrint(boolean needTimePrint) {
		mNeedTimePrint = needTimePrint;
	}

	/**
	 * Saves the newest frame as a JPEG and tells the activity's handler (M_UPDATE_ALBUM with the
	 * file's path under "imagepath"). Without a frame nothing is saved.
	 */
	public synchronized void captureStill() {
		if (mFrame == null)
			return;
		String path = newFilePath(mParent.createName(System.currentTimeMillis()), ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// When the time switch is on, only the saved copy carries the date; the kept frame
			// stays unmarked.
			printTime(mFrame).compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "captureStill", e);
			// A failed write posts no message, so the album is told only about files that were
			// written.
			return;
		} finally {
			Util.closeSilently(out);
		}
		Message msg = mParent.getHandler().obtainMessage(NetCameraEActivity.M_UPDATE_ALBUM);
		msg.getData().putString("imagepath", path);
		msg.sendToTarget();
	}

	public synchronized void startRecording() {
		if (mVideo != null)
			return;
		mVideo = new VideoOperation();
		mVideoPath = newFilePath(mParent.createVIDName(System.currentTimeMillis()), ".avi");
	}

	public synchronized void stopRecording() {
		if (mVideo == null)
			return;
		// If no frame arrived after startRecording, the AVI was never opened, close does nothing,
		// and no file is left.
		mVideo.close();
		mVideo = null;
	}

	public synchronized boolean isRecording() {
		return mVideo != null;
	}

	@Override
	public synchronized void onFrame(Bitmap frame) {
		mFrame = frame;
		if (mVideo == null)
			return;
		Bitmap shown = printTime(frame);
		// Only the first recorded frame opens the file. Clearing mVideoPath stops later frames
		// from reopening and truncating it.
		if (mVideoPath != null) {
			mVideo.init(mVideoPath, shown.getWidth(), shown.getHeight(), VIDEO_FPS);
			mVideoPath = null;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		shown.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Uptime milliseconds give the real frame spacing, from which the AVI's frame time is
		// derived.
		mVideo.writeVideo(jpeg.toByteArray(), jpeg.size(), SystemClock.uptimeMillis());
	}

	/** The frame itself, or a copy with the date and time at its bottom left when the switch is on. */
	private Bitmap printTime(Bitmap frame) {
		if (!mNeedTimePrint)
			return frame;
		Bitmap printed = frame.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		// Text size and position scale with the frame: a 64×48 frame gets 3-pixel text at x 1.6
		// with its baseline at y 45.6.
		paint.setTextSize(printed.getHeight() / 16f);
		paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		new Canvas(printed).drawText(time, printed.getWidth() / 40f, printed.getHeight() * 0.95f, paint);
		return printed;
	}

	/** The file name, with suffix, in the picture folder. */
	private static String newFilePath(String name, String suffix) {
		return NetCameraEActivity.CAMERA_IMAGE_BUCKET_NAME + "/" + name + suffix;
	}
}
