/*
 * Hosts a SurfaceView that shows the camera preview and, while capturing is on, receives preview
 * frames one at a time. setCamera loads the camera's supported preview sizes and requests a
 * layout. onMeasure then picks the largest supported size that fits the view, and onLayout centres
 * and insets the SurfaceView for that size. The surface callbacks attach the display, apply the
 * chosen size and start or stop the preview. startCapturing registers the shared one-shot
 * callback. CameraPreviewCallback then reads and updates previewing, savePicture, savedImageCount
 * and savedImagePaths on this view.
 */
package com.rennozo.app;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback {

    /**
     * Numbers the saved JPEG files. CameraPreviewCallback increments it once per frame it tries to
     * save, and nothing in this class resets it.
     */
    int savedImageCount;

    private SurfaceHolder surfaceHolder;

    private Camera camera;

    private Camera.Size previewSize;

    private List<Camera.Size> supportedPreviewSizes;

    private Camera.Parameters cameraParameters;

    private SurfaceView surfaceView;

    /**
     * The single callback instance that ReapplyPreviewCallback registers again after every frame,
     * so the frame loop keeps using this same object.
     */
    final Camera.PreviewCallback previewCallback = new CameraPreviewCallback(this);

    /**
     * Paths of the JPEGs the callback wrote successfully, in the order they were saved.
     */
    public ArrayList<String> savedImagePaths = new ArrayList<String>();

    /**
     * Read by the callback on every frame, which writes the frame to disk only while this is true.
     * stopCapturing clears it.
     */
    public boolean savePicture = false;

    /**
     * Gates both the frame handler and the pending re-registration. Once it is false, the loop
     * ends at the next frame or at the next scheduled re-arm.
     */
    public boolean previewing = false;

    public CameraPreview(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Camera previews on older platform levels need the push-buffer surface type. Newer levels
        // set it automatically and ignore this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Returns the supported size with the largest area whose width and height both fit within w by
     * h. With a null, empty or all-too-large list it returns null. For example, with 640x480,
     * 1280x720 and 1920x1080 in a 1280x800 view, the result is 1280x720. On equal areas the
     * earlier entry wins because the comparison is strict.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int w, int h) {
        Camera.Size result = null;
        int maxValue = 0;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.width <= w && size.height <= h) {
                    int value = size.width * size.height;
                    if (value > maxValue) {
                        result = size;
                        maxValue = value;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child 0 is the SurfaceView added in the constructor, and it is re-laid out only when the
        // bounds changed.
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);
            final int width = r - l;
            final int height = b - t;
            int previewWidth = width;
            int previewHeight = height;
            // Until onMeasure has chosen a preview size, the view's own proportions are used,
            // which means no letterboxing.
            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            }
            // Center the child SurfaceView within the parent.
            if (width * previewHeight > height * previewWidth) {
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout(
                        (width - scaledChildWidth) / 2 + (int) (scaledChildWidth * 0.1f),
                        (int) (height * 0.1f),
                        (width + scaledChildWidth) / 2 - (int) (scaledChildWidth * 0.1f),
                        height - (int) (height * 0.1f));
            } else {
                // Otherwise the child takes the full width, is centred vertically, and has a fixed
                // 10-pixel inset at top and bottom with no horizontal inset.
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout(0, (height - scaledChildHeight) / 2 + 10, width, (height + scaledChildHeight) / 2 - 10);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // We purposely disregard child measurements because act as a
        // wrapper to a SurfaceView that centers the camera preview instead
        // of stretching it.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The preview size stays null until setCamera has loaded the sizes. After that it is
        // recomputed on each measure pass from the measured dimensions.
        if (supportedPreviewSizes != null) {
            previewSize = chooseOptimalSize(supportedPreviewSizes, width, height);
        }
    }

    /**
     * The requestLayout call drives onMeasure, which chooses the preview size. Passing null clears
     * only the camera reference; the cached parameters and sizes stay.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (camera != null) {
            cameraParameters = camera.getParameters();
            supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
            requestLayout();
        }
    }

    /**
     * Must come after setCamera with a non-null camera, because camera is used directly here. The
     * one-shot callback delivers a single frame, and the callback itself arranges the next one.
     */
    public void startCapturing() {
        previewing = true;
        camera.setOneShotPreviewCallback(previewCallback);
    }

    /**
     * Clearing previewing ends the frame loop. Removing this view as a surface callback means
     * later surface events neither start nor stop the camera preview. This method does not stop
     * the running preview.
     */
    public void stopCapturing() {
        previewing = false;
        savePicture = false;
        surfaceHolder.removeCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("Preview", "surfaceChanged format=" + format + ", w=" + width + ", h=" + height);
        if (camera != null) {
            // Now that the size is known, set up the camera parameters
            // and begin the preview.
            if (previewSize != null) {
                // When no size could be chosen, the camera keeps its current preview size.
                cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
            }
            // Parameters must be applied before startPreview so that the chosen size takes effect.
            camera.setParameters(cameraParameters);
            requestLayout();
            camera.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("Preview", "surfaceCreated");
        if (camera != null) {
            try {
                // An IOException is only logged, so the preview may then have no display.
                camera.setPreviewDisplay(holder);
            } catch (IOException exception) {
                Log.e("Preview", "IOException", exception);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        Log.d("Preview", "surfaceDestroyed");
        if (camera != null) {
            // The preview is stopped here because the camera must not keep drawing into a surface
            // that is about to go away.
            camera.stopPreview();
        }
    }
}
