/*
 * Shows the paths from the "data" extra as square, center-cropped thumbnails in a grid. The grid
 * has as many columns as fit, and each cell decodes its picture at reduced size when it is shown.
 */
package com.hot.hotviewer.imageviewer;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

/**
 * The album: the pictures named by the "data" string-list extra, as thumbnails in a grid.
 */
public class GridImageView extends Activity {

	private static final int THUMB_DP = 96;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<String> paths = getIntent().getStringArrayListExtra("data");
		// Converts dp to pixels with rounding: at a density of 2, the result is 96 * 2 + 0.5,
		// which truncates to 192.
		final int thumbSize = (int) (THUMB_DP * getResources().getDisplayMetrics().density + 0.5f);
		GridView grid = new GridView(this);
		grid.setColumnWidth(thumbSize);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return paths.size();
			}

			@Override
			public Object getItem(int position) {
				return paths.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell is reused, and its picture is replaced below.
				ImageView image = convertView == null ? new ImageView(GridImageView.this) : (ImageView) convertView;
				image.setLayoutParams(new GridView.LayoutParams(thumbSize, thumbSize));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the picture's size, without allocating its pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(paths.get(position), options);
				// The divisor follows the shorter side: a 1600×1200 picture at 192 gives 6, and a
				// 64×48 picture gives 0, which is raised to 1.
				options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / thumbSize);
				options.inJustDecodeBounds = false;
				image.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
				return image;
			}
		});
		setContentView(grid);
	}
}
