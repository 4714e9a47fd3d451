/*
 * Reaches into framework internals by reflection: it restyles a ListView's private fast scroller,
 * reads that scroller's state, and calls Camera methods looked up by name. Lookup and access
 * failures are caught and turned into null, false or 0. The object returned by adjustFastScroller
 * is the one isScrollerActive expects.
 */
package com.rennozo.util;

import android.content.Context;
import android.graphics.Paint;
import android.hardware.Camera;
import android.widget.AbsListView;
import android.widget.ListView;

import com.rennozo.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {
	private static final String logTag = "RennoZo." + ReflectionUtils.class.getSimpleName();

	/**
	 * Set by the first failed fast-scroller lookup; after that, adjustFastScroller skips
	 * reflection and returns null for the rest of the process.
	 */
	private static boolean reflectionFailed = false;

	/**
	 * 调整快速滚动条的宽度、文字和背景
	 * @param context
	 * @param listView
	 */
	public static Object adjustFastScroller(Context context, ListView listView) {
		Object fastScroller = null;
		if (!reflectionFailed) {
			try {
				Field f = AbsListView.class.getDeclaredField("mFastScroller");
				f.setAccessible(true);
				Class<?> cls = f.getType();
				fastScroller = f.get(listView);
				f = cls.getDeclaredField("mThumbW");
				f.setAccessible(true);
				// Thumb width shrinks to two thirds with integer division, e.g. 48 becomes 32, and
				// each call shrinks it again.
				f.setInt(fastScroller, f.getInt(fastScroller) * 2 / 3);
				f = cls.getDeclaredField("mOverlaySize");
				f.setAccessible(true);
				int overlaySize = f.getInt(fastScroller);
 
				f = cls.getDeclaredField("mPaint");
				f.setAccessible(true);
				Paint mPaint = (Paint) f.get(fastScroller);
				// Text size is a third of the overlay size read above, e.g. 104 gives 34 through
				// integer division.
				mPaint.setTextSize(overlaySize / 3);
				mPaint.setColor(0xff20a4e0);
  
				f = cls.getDeclaredField("mOverlayDrawable");
				f.setAccessible(true);
				f.set(fastScroller, context.getResources().getDrawable(R.drawable.message_bg_org));
			} catch (Exception e) {
				// A failure partway through leaves the field changes already made in place.
				reflectionFailed = true;
				fastScroller = null;
			}
		}
		return fastScroller;
	}

	/**
	 * 判断滚动条状态(mState)是否为3
	 * @param fastScroller
	 * @return
	 */
	public static boolean isScrollerActive(Object fastScroller) {
		boolean result = false;
		if (fastScroller != null) {
			try {
				Field f = fastScroller.getClass().getDeclaredField("mState");
				f.setAccessible(true);
				// Only state value 3 counts as active; a failed lookup is logged and the result
				// stays false.
				result = f.getInt(fastScroller) == 3;
			} catch (Exception e) {
				Log.e(logTag, "Exception", e);
			}
		}
		return result;
	}
	
	public static int getCameraCount() {
		int count = 0;
		try {
			Method method = Camera.class.getDeclaredMethod("getNumberOfCameras");
			// The method is static, so the target argument is not used; any caught failure leaves
			// the count at 0.
			count = (Integer) method.invoke(Camera.class);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return count;
	}

	public static Camera openCamera(int number) {
		Camera camera = null;
		try {
			Method method = Camera.class.getDeclaredMethod("open", new Class[] {int.class});
			// Returns null if the lookup or the call fails; the exceptions are printed, not
			// rethrown.
			camera = (Camera) method.invoke(Camera.class, number);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return camera;
	}
}
