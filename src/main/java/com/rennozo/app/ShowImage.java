/*
 * Displays one image with zoom controls, a fullscreen toggle and saving to a local folder.
 * loadImage shows the best cached version (original, then middle, then thumbnail) and, when the
 * original is not cached, queues its download through a lazily created ResourceLoader reporting to
 * loadListener. Zooming always redraws a new copy from the source field bitmap using the
 * cumulative scale. fullscreen and scale are saved in onSaveInstanceState, read back in
 * initWithBundle, and reapplied by fillContent after the image loads.
 */
package com.rennozo.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ZoomControls;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.ui.HVScrollView;
import com.rennozo.ui.SpinnerDlgFragment;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;

import java.io.File;
import java.io.IOException;

public class ShowImage extends BaseActivity {

	private String originalUrl;
	private String thumbUrl;
	private String middleUrl;
	private ImageView imageView;
	ZoomControls zoomControls;
	private Channel channel;
	/**
	 * Source bitmap that every scaled copy is drawn from, kept apart from the copy the view shows.
	 */
	Bitmap bitmap;
	boolean fullscreen;
	/**
	 * Cumulative factor relative to the source bitmap, so two zoomIn steps give 1.25 × 1.25 =
	 * 1.5625.
	 */
	private float scale = 1.0f;

	boolean zoomControlsTouched = false;

	private ResourceLoader imageLoader = null;
	private final com.rennozo.util.ImageLoadCallback loadListener = new ImageLoadCallback(this);

	/**
	 * Created and started on first use only; onStart restarts and onStop cancels an existing
	 * loader, so when the original was already cached none is built.
	 */
	private ResourceLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new ResourceLoader(this, true , false, false, false);
			imageLoader.start();
		}
		return imageLoader;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (imageLoader != null) {
			imageLoader.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (imageLoader != null) {
			imageLoader.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		bitmap = null;
		ImageUtils.recycleImage(imageView);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.show_image;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_show_image;
	}

	@Override
	protected int getTitleBarLayoutId() {
		return 0;
	}

	/**
	 * Skips the animation when the controls are already visible, and each showing schedules its
	 * own auto-hide 1500 ms later.
	 */
	final void showZoomControls() {
		if (zoomControls.getVisibility() != View.VISIBLE) {
			zoomControls.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.grow_from_bottom);
			zoomControls.startAnimation(animation);

			zoomControls.postDelayed(new ZoomControlsAutoHideRunnable(this), 1500);
		}
	}

	final void hideZoomControls() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.shrink_from_top_slow);
		zoomControls.startAnimation(animation);

		zoomControls.postDelayed(new HideViewRunnable(this), 100);
	}

	private void initZoomControls() {
		zoomControls = (ZoomControls) findViewById(R.id.zmc_zoom);
		zoomControls.setVisibility(View.INVISIBLE);

		zoomControls.setOnZoomInClickListener(new ZoomInClickListener(this));
		zoomControls.setOnZoomOutClickListener(new ZoomOutClickListener(
				this));
	}

	/**
	 * Recycles what the view shows only when it is a scaled copy; the source bitmap itself is kept
	 * because every later zoom step reads from it.
	 */
	private void recycleOldBitmap() {
		BitmapDrawable oldBitmapDrawable = (BitmapDrawable) imageView
				.getDrawable();
		if (oldBitmapDrawable != null) {
			Bitmap oldBitmap = oldBitmapDrawable.getBitmap();
			if (oldBitmap != null && oldBitmap != bitmap) {
				ImageUtils.recycleImage(imageView);
			}
		}
	}

	/**
	 * Multiplies scale by 0.8 and restores the old value on failure, so scale keeps matching the
	 * image on screen.
	 */
	final void zoomOut() {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();

		float oldScale = scale;
		try {
			scale *= 0.8f;

			// 产生reSize后的Bitmap对象
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, width,
					height, matrix, true);

			recycleOldBitmap();
			imageView.setImageBitmap(resizeBmp);
		} catch (OutOfMemoryError oom) {
			Log.e(logTag, "OutOfMemoryError", oom);
			scale = oldScale;
		} catch (Exception e) {
			Log.e(logTag, "Exception", e);
			scale = oldScale;
		}

		// Looks one step ahead: with a 100 px wide source at scale 0.25 the next step gives 0.25 ×
		// 0.8 × 100 = 20, still allowed, while at 0.2 it gives 16 and zoom out is disabled.
		if (scale * 0.8f * width < 20 || scale * 0.8f * height < 20) {
			zoomControls.setIsZoomOutEnabled(false);
		} else {
			zoomControls.setIsZoomOutEnabled(true);
		}
	}

	final void zoomIn() {
		final float oldScale = scale;
		try {
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();

			scale *= 1.25f;

			// 产生reSize后的Bitmap对象
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, width,
					height, matrix, true);

			recycleOldBitmap();
			imageView.setImageBitmap(resizeBmp);
		} catch (OutOfMemoryError oom) {
			Log.e(logTag, "OutOfMemoryError", oom);
			scale = oldScale;
		} catch (Exception e) {
			Log.e(logTag, "Exception", e);
			scale = oldScale;
		}

		// Any zoom in makes a further zoom out possible, so that button is re-enabled here whether
		// or not the copy succeeded.
		zoomControls.setIsZoomOutEnabled(true);
	}

	private void applyScale() {
		// A scale within 0.00001 of 1 means the view already shows the source at its own size, so
		// no copy is made; unlike the zoom steps, a failed copy here leaves scale as it is.
		if (Math.abs(scale - 1.0f) < 0.00001) {
			return;
		}

		try {
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();

			// 产生reSize后的Bitmap对象
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
					height, matrix, true);

			recycleOldBitmap();
			imageView.setImageBitmap(newBitmap);
		} catch (OutOfMemoryError oom) {
			Log.e(logTag, "OutOfMemoryError", oom);
		} catch (Exception e) {
			Log.e(logTag, "Exception", e);
		}
	}

	final void scaleBy(float scaleValue) {
		scale *= scaleValue;
		applyScale();
	}

	@Override
	protected void fillContent() {
		initZoomControls();
		loadImage();
		updateFullscreen();
		// Runs after loadImage so a scale restored from saved state is applied to the freshly
		// loaded bitmap.
		applyScale();
	}

	private void loadImage() {
		((HVScrollView) findViewById(R.id.scroll_hv))
				.setGestureListener(new GestureListener(this));

		imageView = (ImageView) findViewById(R.id.img_show_image);
		// Both tags are cleared first because the loader path below stores the expected url and
		// the progress bar on the view.
		imageView.setTag(null);
		imageView.setTag(R.id.attachProgress, null);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnTouchListener(new ImageTouchListener(this));
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.GONE);

		Drawable drawable = ImageUtils.loadDrawable(this, originalUrl);
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			drawable = ImageUtils.loadDrawable(this, middleUrl);
			if (drawable != null) {
				imageView.setImageDrawable(drawable);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				drawable = ImageUtils.loadDrawable(this, thumbUrl);
				if (drawable != null) {
					imageView.setImageDrawable(drawable);
					bitmap = ((BitmapDrawable) drawable).getBitmap();
				} else {
					imageView.setVisibility(View.INVISIBLE);
				}
				// The progress bar appears only when neither the original nor the middle version
				// is cached, and is stored on the view under attachProgress.
				progress.setVisibility(View.VISIBLE);
				imageView.setTag(R.id.attachProgress, progress);
			}

			// Reached only when the original is not cached; any lower-resolution image stays on
			// screen while the original is fetched for this view, tagged with originalUrl.
			getImageLoader();
			imageView.setTag(originalUrl);
			imageLoader.addImageTask(channel, originalUrl, 1, imageView,
					loadListener);
		}
	}

	@Override
	protected boolean initWithBundle(Bundle bundle) {
		if (bundle != null) {
			fullscreen = bundle.getBoolean("state_fullscreen", false);
			scale = bundle.getFloat("state_scale", 1.0f);
		}

		final Intent intent = getIntent();
		if (intent != null) {
			originalUrl = intent.getStringExtra("extra_url_origin");
			thumbUrl = intent.getStringExtra("extra_url_thumb");
			middleUrl = intent.getStringExtra("extra_url_middle");
			final String channelId = intent.getStringExtra("extra_channel_id");
			channel = ChannelManager.getChannelById(this, channelId);
		}

		// Returns false when the intent lacks the original url or names no known channel.
		return channel != null && originalUrl != null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("state_fullscreen", fullscreen);
		outState.putFloat("state_scale", scale);
	}

	@Override
	protected void setupButtons() {
		super.setupButtons();

		Button button = (Button) findViewById(R.id.title_bar_right_button);
		button.setText(R.string.str_fullscreen);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new ToggleFlagClickListener(this));

		button = (Button) findViewById(R.id.title_bar_left_button);
		button.setText(R.string.btn_save);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new ShowImageSaveClickListener(this));
	}

	final void updateFullscreen() {
		final View view = findViewById(R.id.panel_title);
		if (fullscreen) {
			view.setVisibility(View.GONE);
			hideZoomControls();
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// In fullscreen, back only shows the title panel again and clears the flag; a second back
		// finishes the activity.
		if (fullscreen) {
			final View view = findViewById(R.id.panel_title);
			view.setVisibility(View.VISIBLE);
			fullscreen = !fullscreen;
		} else {
			finish();
		}
	}

	/**
	 * Returns 1 when a cached copy was copied to the save folder, -1 when no version of the image
	 * is cached, and -2 when the copy throws IOException.
	 */
	final int saveImage() {
		File file = findCachedFile();
		if (file == null) {
			return -1;
		}

		File saveFile = buildSaveFile();
		try {
			ImageUtils.copyFile(file, saveFile);
		} catch (IOException e) {
			Log.e(logTag, "IOException", e);
			return -2;
		}
		return 1;
	}

	/**
	 * Falls back from the original to the middle and then the thumbnail url, so a smaller version
	 * is saved when the original is not cached.
	 */
	private File findCachedFile() {
		File file = ImageUtils.getCachedFile(this, originalUrl);
		if (file == null) {
			file = ImageUtils.getCachedFile(this, middleUrl);
			if (file == null) {
				file = ImageUtils.getCachedFile(this, thumbUrl);
			}
		}
		return file;
	}

	private File buildSaveFile() {
		// The name is the last path segment of the original url even when a smaller version is
		// copied, e.g. a url ending in /a/b.jpg gives b.jpg in the save folder.
		File file = new File(originalUrl);
		String fileName = file.getName();
		File saveFile = new File(CommonUtils.getSaveFilePath(this), fileName);
		return saveFile;
	}

	final void showSavingDialog() {
		FragmentManager manager = getSupportFragmentManager();
		if (!SpinnerDlgFragment.checkCreate(manager)) {
			SpinnerDlgFragment.showDialog(manager,
					R.string.str_saving_image, new SaveImageCallback());
		}
	}

}
