/*
 * Shows a drawable that has already been loaded in a centered PopupWindow, without downloading
 * anything. The constructor reads the density and screen size, inflates the popup_img layout with
 * progress hidden, and then puts the drawable in the image view. When the URL is a GIF file, it
 * instead swaps that view for a CustomGifView sized from the drawable. show computes the window
 * size, shrinks it to fit the screen area below the status bar, centers it and opens the popup.
 */
package com.rennozo.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.rennozo.R;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

/**
 * 图片加载完成直接显示
 * 
 * 
 */
public class ImgPopupWindowWithDrawable {

    final PopupWindow window;
    private final Context context;
    /**
     * Supplied by the caller and used both for display and for sizing the window; url is what
     * decides whether it is shown as a GIF.
     */
    private Drawable drawable;
    private String url;
    ImageView img;
    private ProgressBar progress;
    private final int screenWidth;
    private final int screenHeight;
    private int gifHeight;
    private int gifWidth;

    private int statusbarHeight;
    /**
     * Set by checkGif; once true, getShowSize uses gifWidth and gifHeight and img and progress are
     * null.
     */
    private boolean isGif;
    private int orgWidth;
    private int orgHeight;
    private float xdpi = 160.0f;
    private float ydpi = 160.0f;

    private static final int STATUS_BAR_HEIGHT_LOW_DPI = 19;
    private static final int STATUS_BAR_HEIGHT_MEDIUM_DPI = 25;
    private static final int STATUS_BAR_HEIGHT_HIGH_DPI = 38;

    private static final String TAG = "RennoZo." + ImgPopupWindowWithDrawable.class.getSimpleName();

    /**
     * construct the image popup-window
     * 
     * @param context
     * @param drawable
     * @param url
     */
    public ImgPopupWindowWithDrawable(Context context, Drawable drawable, String url) {
        this.context = context;
        this.drawable = drawable;
        this.url = url;
        window = new PopupWindow(context);

        setTouchInterceptor();

        // set background drawable
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.msm_image_bg));

        // Must run before initContent, since checkGif scales the GIF size with these dpi values.
        getDpiInfo();

        // get screen size info
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusbarHeight = getStatusBarHeight(wm);
        screenWidth = wm.getDefaultDisplay().getWidth();
        // screenHeight excludes the status bar; show adds statusbarHeight back to y when placing
        // the popup.
        screenHeight = wm.getDefaultDisplay().getHeight() - statusbarHeight;

        setContentView();
        initContent();
    }

    private void getDpiInfo() {
        // Uses the metrics dpi for each axis above 10; if x and y then differ by more than 20,
        // both become 160 times scaledDensity, e.g. 240 when scaledDensity is 1.5.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics != null) {
            if (metrics.xdpi > 10.0f) {
                xdpi = metrics.xdpi;
            }
            if (metrics.ydpi > 10.0f) {
                ydpi = metrics.ydpi;
            }
            if (Math.abs(xdpi - ydpi) > 20) {
                xdpi = 160.0f * metrics.scaledDensity;
                ydpi = 160.0f * metrics.scaledDensity;
            }
        }
    }

    /**
     * @param url
     * @param drawable
     */
    private boolean checkGif(String url, Drawable drawable) {
        // Unlike the cache lookup in ImgPopupWindow, this asks whether the file at url is a GIF.
        // It records the intrinsic and density-scaled sizes and replaces the image view with a
        // CustomGifView.
        if (drawable != null && ImageUtils.isGifFile(context, url)) {
            isGif = true;
            orgWidth = drawable.getIntrinsicWidth();
            orgHeight = drawable.getIntrinsicHeight();
            gifWidth = orgWidth;
            gifHeight = orgHeight;

            adjuestGifSize();

            CustomGifView gifView = new CustomGifView(context);
            // progress is passed here before resetContentView sets the field to null.
            gifView.init(url, progress);
            gifView.setOnClickListener(new DrawableWindowClickDismissListener(this));

            resetContentView(gifView);

            return true;
        }

        return false;
    }

    private void adjuestGifSize() {
        gifWidth = CommonUtils.scaleByDensity(xdpi, gifWidth);
        gifHeight = CommonUtils.scaleByDensity(ydpi, gifHeight);
    }

    /**
     * @param gifView
     */
    private void resetContentView(View gifView) {
        // Assumes child 0 of the inflated layout is the image view; the GIF view takes its place,
        // and img and progress are cleared so only the GIF path remains.
        ViewGroup parent = (ViewGroup)window.getContentView();
        parent.removeViewAt(0);
        parent.addView(gifView, 0);

        img = null;
        progress = null;
    }

    private void setTouchInterceptor() {
        window.setTouchInterceptor(new DrawableWindowTouchDismissListener(this));
    }

    private int getStatusBarHeight(WindowManager wm) {
        // Estimates the status bar height from densityDpi: 19, 25 or 38 pixels for 120, 160 or 240
        // dpi, 25 for any other density, and 0 with no WindowManager.
        if (wm == null) {
            return 0;
        }
        int result = STATUS_BAR_HEIGHT_MEDIUM_DPI;
        DisplayMetrics display = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(display);
        switch (display.densityDpi) {
            case 160:
                result = STATUS_BAR_HEIGHT_MEDIUM_DPI;
                break;
            case 120:
                result = STATUS_BAR_HEIGHT_LOW_DPI;
                break;
            case 240:
                result = STATUS_BAR_HEIGHT_HIGH_DPI;
                break;
        }

        return result;
    }

    private void initContent() {
        // fill the content view
        boolean handled = checkGif(url, drawable);
        if (!handled) {
            img.setVisibility(View.VISIBLE);
            img.setImageDrawable(drawable);
        }
    }

    private void preShow(Point newSize) {
        // 弹出框设置大小
        window.setWidth(newSize.x);
        window.setHeight(newSize.y);

        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
    }

    private void setContentView() {
        View content = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popup_img, null);
        img = (ImageView)content.findViewById(R.id.img_popup);
        // Click and touch handling is delegated to listener classes that are each given this
        // window.
        img.setOnClickListener(new DrawableWindowImageClickDismissListener(this));
        progress = (ProgressBar)content.findViewById(R.id.progress_popup);
        // Hidden from the start, because the drawable is already loaded and nothing is downloaded
        // here.
        progress.setVisibility(View.GONE);

        // set content for the window
        window.setContentView(content);
    }

    private Point getShowSize() {
        Point size;
        // The non-GIF size comes from the stored drawable, not from img, which keeps this working
        // after img has been cleared; a null drawable gives 80 by 80 scaled by density.
        if (isGif) {
            size = new Point(gifWidth, gifHeight);
        } else {
            int width = CommonUtils.scaleByDensity(xdpi, 80);
            int height = CommonUtils.scaleByDensity(ydpi, 80);
            if (drawable != null) {
                width = CommonUtils.scaleByDensity(xdpi, drawable.getIntrinsicWidth());
                height = CommonUtils.scaleByDensity(ydpi, drawable.getIntrinsicHeight());
            }
            if (Log.D()) {
                Log.d(TAG, "getShowSize width=" + width + ", height=" + height);
            }
            size = new Point(width, height);
        }

        return size;
    }

    /**
     * 计算居中显示位置，超出屏幕时按比例缩小 size
     * 
     * @param size
     */
    private Point getShowLocation(Point size) {
        // Shrinks size in place to fit the screen, keeping its aspect ratio, then clamps each side
        // to at least 60 scaled and centers it. Example: 600 by 1000 on a 480 by 775 area becomes
        // 480 by 800, then 465 by 775 in the recursive call, at (7, 0).
        Point point = null;
        int width = size.x;
        int height = size.y;
        int min_width = CommonUtils.scaleByDensity(xdpi, 60);
        int min_height = CommonUtils.scaleByDensity(ydpi, 60);

        if (Log.D()) {
            Log.d(TAG, "getShowLocation width=" + width + ", height=" + height);
        }
        if (Log.D()) {
            Log.d(TAG, "getShowLocation screenWidth=" + screenWidth + ", screenHeight=" + screenHeight);
        }
        if (width > screenWidth) {
            size.x = screenWidth;
            size.y = screenWidth * height / width;

            return point = getShowLocation(size);
        } else if (height > screenHeight) {
            size.x = screenHeight * width / height;
            size.y = screenHeight;

            return point = getShowLocation(size);
        } else {
            if (size.x < min_width)
                size.x = min_width;
            if (size.y < min_height)
                size.y = min_height;

            int px = (screenWidth - size.x) / 2;
            int py = (screenHeight - size.y) / 2;
            point = new Point(px, py);
        }

        return point;
    }

    /**
     * show the image popup-window
     * 
     * @param parent
     */
    public void show(View parent) {
        if (Log.D()) {
            Log.d(TAG, "show");
        }

        // Location is computed before preShow because getShowLocation adjusts newSize, and preShow
        // uses the adjusted size.
        Point newSize = getShowSize();
        Point location = getShowLocation(newSize);

        // set size
        preShow(newSize);

        if (Log.D()) {
            Log.d(TAG, "showAtLocation px=" + location.x + ", py=" + location.y);
        }

        window.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
        window.showAtLocation(parent, Gravity.NO_GRAVITY, location.x, location.y + statusbarHeight);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        // set dismiss listener
        window.setOnDismissListener(new DrawableWindowDismissListener(this, listener));
    }
}
