/*
 * Shows one image in a PopupWindow centered in the screen area below the status bar. Each
 * constructor reads the display density and screen size, then fills the popup_img layout: the
 * first works from an inline image URL and a larger variant of it, the second tries the middle,
 * original and thumbnail URLs in turn. Images not yet available are shown with a progress bar and
 * queued on the ResourceLoader with callback. A GIF found in the cache replaces the image view
 * with a CustomGifView, and the window is then sized from the GIF. show sizes the window from the
 * image, showPortrait uses a fixed 180 by 180 size, updateWindow re-lays out a window already
 * showing, and launchShowImage closes the popup and opens ShowImage.
 */
package com.rennozo.ui;

import android.content.Context;
import android.content.Intent;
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
import com.rennozo.app.ShowImage;
import com.rennozo.data.Channel;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageLoadCallback;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;

/**
 * 微博图片弹出预览窗口
 * 
 */
public class ImgPopupWindow {

    /**
     * Path segments swapped by initImage, turning a middle URL containing IMG50 into its IMG180
     * variant.
     */
    private static final String IMG180 = "/180/";
    private static final String IMG50 = "/50/";
    private static final int PORTRAIT_WIDTH = 180;
    private static final int PORTRAIT_HEIGHT = 180;
    /**
     * Host suffix the middle URL must contain before initImage tries the IMG180 variant.
     */
    private static final String SINAIMG = ".sinaimg.cn";

    final PopupWindow window;
    private final Context context;
    private final Channel channel;
    private final ResourceLoader loader;
    ImageView img;
    ProgressBar progress;
    private final String urlThumb;
    private final String urlMiddle;
    private final String urlOrigin;
    ImageView imgZoom;

    private final int screenWidth;
    private final int screenHeight;
    /**
     * gifWidth and gifHeight are the GIF's on-screen size, scaled by density unless forceUseMovie
     * has reset them to orgWidth and orgHeight, the drawable's intrinsic size.
     */
    private int gifHeight;
    private int gifWidth;

    private int statusbarHeight;
    private boolean isGif;
    private int orgWidth;
    private int orgHeight;
    boolean isPortrait;
    /**
     * Fallback dpi, kept when the display metrics report 10 or less for an axis.
     */
    private float xdpi = 160.0f;
    private float ydpi = 160.0f;

    /**
     * Status bar heights in pixels used for densityDpi 120, 160 and 240; any other density gets
     * the medium value.
     */
    private static final int STATUS_BAR_HEIGHT_LOW_DPI = 19;
    private static final int STATUS_BAR_HEIGHT_MEDIUM_DPI = 25;
    private static final int STATUS_BAR_HEIGHT_HIGH_DPI = 38;

    static final String TAG = "RennoZo." + ImgPopupWindow.class.getSimpleName();

    /**
     * 文字内嵌图片预览窗口
     * 
     * @param context
     * @param channel
     * @param urlmiddle
     * @param loader
     */
    public ImgPopupWindow(Context context, Channel channel, String urlmiddle, ResourceLoader loader) {
        this.context = context;
        this.channel = channel;
        window = new PopupWindow(context);

        this.urlThumb = "";
        this.urlMiddle = urlmiddle;
        this.urlOrigin = "";
        this.loader = loader;
        // Marks that this window was built from an inline image; the other constructor sets it to
        // false.
        this.isPortrait = true;

        setTouchInterceptor();

        // set background drawable
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.msm_image_bg));

        // Density must be read before any scaleByDensity call made while sizing or showing the
        // window.
        getDpiInfo();

        // get screen size info
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusbarHeight = getStatusBarHeight(wm);
        screenWidth = wm.getDefaultDisplay().getWidth();
        // screenHeight excludes the status bar; show and updateWindow add statusbarHeight back to
        // y, so centering happens in the area below it.
        screenHeight = wm.getDefaultDisplay().getHeight() - statusbarHeight;

        // initImage inflates and sets its own content view, so this constructor does not call
        // setContentView.
        initImage();
    }

    /**
     * 图片预览窗口
     * 
     * @param context
     * @param channel
     * @param urlthumb
     * @param urlmiddle
     * @param urlorigin
     * @param loader
     */
    public ImgPopupWindow(Context context, Channel channel, String urlthumb, String urlmiddle, String urlorigin,
            ResourceLoader loader) {
        this.context = context;
        this.channel = channel;
        window = new PopupWindow(context);

        this.urlThumb = urlthumb;
        this.urlMiddle = urlmiddle;
        this.urlOrigin = urlorigin;
        this.loader = loader;
        this.isPortrait = false;

        setTouchInterceptor();

        // set background drawable
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.msm_image_bg));

        // Must run before initContent, because checkGif scales the GIF size with xdpi and ydpi.
        getDpiInfo();

        // get screen size info
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusbarHeight = getStatusBarHeight(wm);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight() - statusbarHeight;

        // setContentView must come first: initContent writes into img, progress and imgZoom, which
        // it looks up.
        setContentView();
        initContent();
    }

    /**
     * Takes each axis dpi from the display metrics when it is above 10; if the two then differ by
     * more than 20, both are replaced by 160 times scaledDensity. Example: xdpi 240 and ydpi 180
     * differ by 60, so with scaledDensity 1.5 both become 240.
     */
    private void getDpiInfo() {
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

    private void setTouchInterceptor() {
        window.setTouchInterceptor(new ImgOutsideTouchListener(this));
    }

    /**
     * Estimates the status bar height from densityDpi rather than measuring it; a null
     * WindowManager gives 0, and densities other than 120, 160 and 240 give 25.
     */
    private int getStatusBarHeight(WindowManager wm) {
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

    /**
     * 文字内嵌图片内容布局
     */
    private void initImage() {
        // Fills the inline-image layout, where the zoom button stays hidden. A URL such as host +
        // SINAIMG + "/50/a.jpg" becomes ".../180/a.jpg"; if that variant loads now it is shown and
        // nothing is downloaded, otherwise the middle image is a placeholder and the variant is
        // queued.
        View content = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popup_img, null);
        img = (ImageView)content.findViewById(R.id.img_popup);
        imgZoom = (ImageView)content.findViewById(R.id.img_zoom);
        imgZoom.setVisibility(View.GONE);
        progress = (ProgressBar)content.findViewById(R.id.progress_popup);

        content.setOnClickListener(new ImgDismissClickListener(this));

        // set content for the window
        window.setContentView(content);

        // fill the content view
        String img180 = "";
        // Both checks need index > 0, so a URL that starts with either string does not count as a
        // match.
        if (urlMiddle.indexOf(SINAIMG) > 0 && urlMiddle.indexOf(IMG50) > 0) {
            img180 = urlMiddle.replace(IMG50, IMG180);
            if (Log.D()) {
                Log.d(TAG, "img180 = " + img180);
            }
        }

        // A non-null result from loadDrawable is treated as ready to show, so progress is hidden
        // and the method returns before any download is queued.
        if (img180.length() > 0) {
            // 先看180图片是否可用
            Drawable img180Ready = ImageUtils.loadDrawable(context, img180);
            if (img180Ready != null) {
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(img180Ready);

                progress.setVisibility(View.GONE);
                return;
            }
        }

        // The middle image serves as the placeholder; without it the image view is hidden and only
        // progress is visible while the variant downloads.
        final Drawable drawableMiddle = ImageUtils.loadDrawable(context, urlMiddle);
        if (drawableMiddle != null) {
            img.setVisibility(View.VISIBLE);
            img.setImageDrawable(drawableMiddle);
        } else {
            img.setVisibility(View.GONE);
        }

        // With no IMG180 variant, nothing is queued and progress keeps the visibility set in the
        // layout.
        if (img180.length() > 0) {
            // 保证180图片的下载
            progress.setVisibility(View.VISIBLE);
            // The view is tagged with the URL it is waiting for before the task is queued with
            // callback.
            img.setTag(img180);
            loader.addImageTask(channel, img180, 1, img, callback);
        }
    }

    private void initContent() {
        // fill the content view
        final Drawable drawableMiddle = ImageUtils.loadDrawable(context, urlMiddle);
        if (drawableMiddle != null) {
            boolean handled = checkGif(urlMiddle, drawableMiddle);
            if (!handled) {
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(drawableMiddle);

                progress.setVisibility(View.GONE);
                imgZoom.setVisibility(View.VISIBLE);
            }
        } else {
            final Drawable drawableOrigin = ImageUtils.loadDrawable(context, urlOrigin);
            if (drawableOrigin != null) {
                boolean handled = checkGif(urlOrigin, drawableOrigin);
                if (!handled) {
                    img.setVisibility(View.VISIBLE);
                    img.setImageDrawable(drawableOrigin);

                    progress.setVisibility(View.GONE);
                    imgZoom.setVisibility(View.VISIBLE);
                }
            } else {
                // Neither middle nor original loaded: the thumbnail, if present, is a placeholder
                // while the middle image downloads with progress visible.
                final Drawable drawableThumb = ImageUtils.loadDrawable(context, urlThumb);
                if (drawableThumb != null) {
                    img.setVisibility(View.VISIBLE);
                    img.setImageDrawable(drawableThumb);
                } else {
                    img.setVisibility(View.GONE);
                }
                progress.setVisibility(View.VISIBLE);
                img.setTag(urlMiddle);
                loader.addImageTask(channel, urlMiddle, 1, img, callback);
            }
        }
    }

    final boolean checkGif(String url, Drawable drawable) {
        // Switches to GIF mode only for a non-null drawable whose URL is a GIF in the cache,
        // recording its intrinsic size and its density-scaled display size. Returns true once the
        // GIF view has replaced the image view, so callers skip the plain image setup.
        if (drawable != null && ImageUtils.isGifInCache(context, url)) {
            isGif = true;
            orgWidth = drawable.getIntrinsicWidth();
            orgHeight = drawable.getIntrinsicHeight();
            gifWidth = orgWidth;
            gifHeight = orgHeight;

            adjuestGifSize();

            CustomGifView gifView = new CustomGifView(context);
            // progress is handed to the GIF view here, before resetContentView clears the field.
            gifView.init(url, progress);
            gifView.setOnClickListener(new ImgDismissButtonListener(this));

            resetContentView(gifView);

            return true;
        }

        return false;
    }

    private void adjuestGifSize() {
        // Converts the GIF's intrinsic pixel size to display size with the per-axis dpi.
        gifWidth = CommonUtils.scaleByDensity(xdpi, gifWidth);
        gifHeight = CommonUtils.scaleByDensity(ydpi, gifHeight);
    }

    /**
     * @param gifView
     */
    private void resetContentView(View gifView) {
        // Assumes the content root is a ViewGroup whose child 0 is the image view; the GIF view
        // takes that slot. Afterwards img, progress and imgZoom are null, so code that touches
        // them must run only when isGif is false.
        ViewGroup parent = (ViewGroup)window.getContentView();
        parent.removeViewAt(0);
        parent.addView(gifView, 0);

        imgZoom = null;
        img = null;
        progress = null;
    }

    private void preShow(Point newSize) {
        // 弹出框设置大小
        window.setWidth(newSize.x);
        window.setHeight(newSize.y);

        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
    }

    final void updateWindow() {
        if (Log.D()) {
            Log.d(TAG, "updateWindow");
        }
        // Does nothing unless the popup is showing; size and position are recomputed the same way
        // as in show, with the same status bar offset on y.
        if (window.isShowing()) {
            Point size = getShowSize();
            Point location = getShowLocation(size);
            window.update(location.x, location.y + statusbarHeight, size.x, size.y);
        }
    }

    private void setContentView() {
        // Inflates the layout for the second constructor; the zoom button starts hidden and
        // initContent reveals it once a non-GIF image is shown.
        View content = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popup_img, null);
        img = (ImageView)content.findViewById(R.id.img_popup);
        img.setOnClickListener(new ImgCloseClickListener(this));
        progress = (ProgressBar)content.findViewById(R.id.progress_popup);
        imgZoom = (ImageView)content.findViewById(R.id.img_zoom);
        imgZoom.setVisibility(View.GONE);
        imgZoom.setOnClickListener(imgOnClickListener);
        imgZoom.setOnClickListener(new ImgPopupWindowShowImageListener(this));

        // set content for the window
        window.setContentView(content);
    }

    private Point getShowSize() {
        Point size;
        // A GIF uses its stored size. Otherwise the intrinsic size of img's current drawable is
        // scaled by density, or 80 by 80 scaled when img has no drawable; img is non-null here
        // because it is cleared only when isGif is set.
        if (isGif) {
            size = new Point(gifWidth, gifHeight);
        } else {
            Drawable drawable = img.getDrawable();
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

    public void forceUseMovie() {
        // Restores the GIF's unscaled intrinsic size and re-lays out the showing window; it has no
        // effect for non-GIF images.
        if (isGif) {
            gifWidth = orgWidth;
            gifHeight = orgHeight;

            updateWindow();
        }
    }

    /**
     * 计算居中显示位置，超出屏幕时按比例缩小 size
     * 
     * @param size
     */
    private Point getShowLocation(Point size) {
        // Shrinks size in place to fit the screen area, keeping its aspect ratio, then raises each
        // side to at least 60 scaled by density and centers it. Example: on a 480 by 775 area, 960
        // by 600 becomes 480 by 480*600/960 = 300, and the recursive call returns (0, 237). Each
        // recursive step leaves one side at its limit and the other within range, so the recursion
        // ends.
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

        // getShowLocation must run before preShow, because it changes newSize in place and preShow
        // applies that size to the window.
        Point newSize = getShowSize();
        Point location = getShowLocation(newSize);

        // set size
        preShow(newSize);

        if (Log.D()) {
            Log.d(TAG, "showAtLocation px=" + location.x + ", py=" + location.y);
        }

        window.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
        // Offsets y by the status bar height because the centering was done in the area below it.
        window.showAtLocation(parent, Gravity.NO_GRAVITY, location.x, location.y + statusbarHeight);
    }

    /**
     * 内嵌图片使用的近似头像大小的预览窗口
     * 
     * @param parent
     */
    public void showPortrait(View parent) {
        if (Log.D()) {
            Log.d(TAG, "show");
        }

        // Uses a fixed 180 by 180 size scaled by density instead of the image's size, still fitted
        // and centered by getShowLocation.
        Point newSize = new Point(CommonUtils.scaleByDensity(xdpi, PORTRAIT_WIDTH),
                CommonUtils.scaleByDensity(ydpi, PORTRAIT_HEIGHT));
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
        window.setOnDismissListener(new ImgPopupWindowDismissListener(this, listener));
    }

    final void launchShowImage() {
        // Dismisses first in every case; the full viewer opens only for a non-GIF image with a
        // non-null original URL, passing all three URLs and the channel id.
        window.dismiss();

        if (this.urlOrigin != null && !isGif) {
            Intent intent = new Intent(context, ShowImage.class);
            intent.putExtra("extra_url_origin", urlOrigin);
            intent.putExtra("extra_url_middle", urlMiddle);
            intent.putExtra("extra_url_thumb", urlThumb);
            intent.putExtra("extra_channel_id", channel._id);
            context.startActivity(intent);
        }
    }

    /**
     * Instance field initializers run before the constructor body, so callback is already set when
     * initImage or initContent queues a download.
     */
    private final ImageLoadCallback callback = new ImgLoadCallback(this);

    private final View.OnClickListener imgOnClickListener = new ImgPopupWindowLogClickListener(this);

}
