/*
 * Stand-in for the USB video-class camera on the bus (a device, not rebuilt here). Whoever plays
 * the camera (a test, a run) hands its frames to showFrame; each previewing camera draws the frame
 * on its preview surface and passes it to its frame callback. It makes up no frame.
 */
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UVCCamera {

	public interface IFrameCallback {
		void onFrame(Bitmap frame);
	}

	private static final List<UVCCamera> sPreviewing = new CopyOnWriteArrayList<UVCCamera>();

	private USBMonitor.UsbControlBlock mCtrlBlock;
	private Surface mSurface;
	private IFrameCallback mCallback;

	/** The camera's frame, as it comes off the bus. */
	public static void showFrame(Bitmap frame) {
		for (UVCCamera camera : sPreviewing)
			camera.onFrame(frame);
	}

	public void open(USBMonitor.UsbControlBlock ctrlBlock) {
		mCtrlBlock = ctrlBlock;
	}

	public void setPreviewDisplay(Surface surface) {
		mSurface = surface;
	}

	public void setFrameCallback(IFrameCallback callback) {
		mCallback = callback;
	}

	/** Previews while the camera's connection is open. */
	public void startPreview() {
		if (mCtrlBlock != null && mCtrlBlock.getConnection() != null && !sPreviewing.contains(this))
			sPreviewing.add(this);
	}

	public void stopPreview() {
		sPreviewing.remove(this);
	}

	public void close() {
		stopPreview();
		mCtrlBlock = null;
		mSurface = null;
		mCallback = null;
	}

	private void onFrame(Bitmap frame) {
		if (mSurface != null) {
			Canvas canvas = mSurface.lockCanvas(null);
			canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			mSurface.unlockCanvasAndPost(canvas);
		}
		if (mCallback != null)
			mCallback.onFrame(frame);
	}
}
