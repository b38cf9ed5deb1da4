/*
 * Serves as the camera view by relying on TextureView's own getSurfaceTexture to satisfy
 * CameraViewInterface.
 */
package com.hot.hotviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The layout's camera_view: a TextureView whose SurfaceTexture the preview draws on.
 */
public class CameraTextureView extends TextureView implements CameraViewInterface {

	public CameraTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
