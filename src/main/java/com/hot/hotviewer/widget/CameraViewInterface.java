/*
 * Lets the camera code ask a view for the texture behind its preview.
 */
package com.hot.hotviewer.widget;

import android.graphics.SurfaceTexture;

/**
 * The view that shows the camera's preview: its texture backs the preview Surface.
 */
public interface CameraViewInterface {
	SurfaceTexture getSurfaceTexture();
}
