/*
 * Shows a help image full screen below the status bar, with a close button. The constructor
 * measures the status bar and screen, inflates help_popup inside a HelpKeyLayout and wires the
 * close button to HelpCloseListener. show sizes and places the window; close calls the onClose
 * hook and then dismisses it.
 */
package com.rennozo.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.rennozo.R;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

public class HelpPopupWindow {
	private final static String TAG = "RennoZo." + HelpPopupWindow.class.getSimpleName();

	private PopupWindow window;
	private int statusbarHeight;
	private final int screenWidth;
	private final int screenHeight;
	
	public HelpPopupWindow(final Activity activity, int rid) {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);		
		View view = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
		Rect rect = new Rect();
		view.getWindowVisibleDisplayFrame(rect);
		// The top of the visible display frame is taken as the status bar height; with a 1280 px
		// high display and top 50, the popup height is 1230.
		statusbarHeight = rect.top;
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight() - statusbarHeight;
		
		window = new PopupWindow(activity);

		window.setBackgroundDrawable(null);

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final View helpContent = inflater.inflate(R.layout.help_popup, null);
		
		HelpKeyLayout helpLayout = new HelpKeyLayout(this, activity);
		helpLayout.addView(helpContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		
		window.setContentView(helpLayout);

		ImageView img = (ImageView)helpContent.findViewById(R.id.img_help);
		ImageUtils.setImageResourceSafely(img, rid);
		
		ImageButton btnClose = (ImageButton)helpContent.findViewById(R.id.btn_close);
		// Alpha 120 out of 255 leaves the button about half transparent.
		btnClose.setAlpha(120);
		btnClose.setOnClickListener(new HelpCloseListener(this));				
	}
	
	public void show(final View anchor) {	
		if (Log.D()) Log.d(TAG, "show");

		// With a null anchor show does nothing.
		if (window != null && anchor != null) {
			window.setWidth(screenWidth);
			window.setHeight(screenHeight);
			
			window.setTouchable(true);
			window.setFocusable(true);
			window.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
			
			// With NO_GRAVITY the offsets put the top-left corner just under the status bar, so
			// width and height fill the rest of the screen.
			window.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, statusbarHeight);
		}
	}

	public void close() {
		if (Log.D()) Log.d(TAG, "close");

		onClose();
		window.dismiss();
	}
	
	/**
	 * Empty hook for subclasses; only close calls it, before dismissing the window.
	 */
	public void onClose() {
	}
		
	public void setOnDismissListener(PopupWindow.OnDismissListener l)
	{
		window.setOnDismissListener(l);
	}
}
