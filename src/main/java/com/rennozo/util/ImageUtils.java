package com.rennozo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.EmotionStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Static helpers that map image URLs to files under cachePath through CacheStore and decode them,
 * retrying at smaller sizes when memory runs out.
 */
public class ImageUtils {

	private static final String TAG = "ExampleApp." + ImageUtils.class.getSimpleName();
	
	public final static String cachePath = CommonUtils.getImageDir();    //image cache path
	public final static String htmlDirPath = CommonUtils.getHtmlDir();
	public final static String emotionDirPath = CommonUtils.getEmotionDir();
	
	/**
	 * Byte sequence searched for in a file's header, so that only files whose content matches
	 * count as GIF, whatever their name says.
	 */
	private static final byte[] gifSignature = {
	    0x21, (byte) 0x81, 0x0b, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0'
	};
	/**
	 * Shared read buffer for both GIF checks; only the first 1024 bytes of a file are ever
	 * examined.
	 */
	private static final byte[] headerBuffer = new byte[1024];
	
	public static ImageLoadCallback imageSetter = new DrawableSetter();
	
	/**
	 * copy file
	 * @param srcFile source file
	 * @param dstFile target file
	 * @throws IOException
	 */
	public static void copyFile(File srcFile, File dstFile) throws IOException{
		// A null argument copies nothing and throws nothing.
		if (srcFile == null || dstFile == null) {
			return;
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(dstFile);
			byte[] buffer = new byte[1024];
			int len;
			// Stops at end of stream, where read returns -1.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			} 
		}finally{
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * check whether the specified image file is GIF file
	 * @param context context
	 * @param fileName target image file name
	 * @return true if the specified image is GIF file
	 */
	public static boolean isGifInCache(Context context, String fileName){
		// The name is only a filter: any name containing ".gif", in any letter case, goes on to
		// the content check.
		if (fileName == null || fileName.toLowerCase().indexOf(".gif") < 0) {
			return false;
		}
		boolean ret = false;
		String image = CacheStore.getInstance(context).getImage(fileName);
		if (image != null) {
			String imagePath = cachePath+image;
			int count = 0;
			try {
				FileInputStream in = new FileInputStream(imagePath);
				count = in.read(headerBuffer);
				in.close();
				// A first read that yields fewer than 800 bytes counts as not a GIF.
				if (count < 800) {
					return ret;
				}
			} catch (IOException e) {
				return ret;
			}
			try {
				String pat = new String(gifSignature, "ASCII");
				// The bytes read are decoded, so the signature may sit anywhere in the first 1024
				// bytes.
				String header = new String(headerBuffer, 0, count, "ASCII");
				if (header.indexOf(pat) >= 0) {
					ret = true;
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
		return ret;
	}
	
	/**
	 * check whether the specified image file is GIF file
	 * @param context context
	 * @param fileName target image file path
	 * @return true if the specified image is GIF file
	 */
	public static boolean isGifFile(Context context, String fileName){
		if (fileName == null || fileName.toLowerCase().indexOf(".gif") < 0) {
			return false;
		}
		boolean ret = false;
		int count = 0;
		try {
			FileInputStream in = new FileInputStream(fileName);
			count = in.read(headerBuffer);
			in.close();
			if (count < 800) {
				return ret;
			}
		} catch (IOException e) {
			return ret;
		}
		try {
			String pat = new String(gifSignature, "ASCII");
			String header = new String(headerBuffer, 0, count, "ASCII");
			if (header.indexOf(pat) >= 0) {
				ret = true;
			}
		} catch (UnsupportedEncodingException e) {
		}
		return ret;
	}
	
	/**
	 * get cached image file
	 * @param context context
	 * @param url image url
	 * @return the cached image file
	 */
	public static File getCachedFile(Context context, String url){
		if (url == null) {
			return null;
		}
		// CacheStore maps the URL to a file name relative to cachePath; a mapping whose file no
		// longer exists gives null.
		String cachedFile = CacheStore.getInstance(context).getImage(url);
		if (cachedFile != null) {
			String imagePath = cachePath + cachedFile;
			File imgFile = new File(imagePath);
			if (imgFile.exists()) {
				return imgFile;
			}
		}
		return null;
	}
	
	/**
	 * load drawable from image cache directory
	 * @param context context
	 * @param fileUrl image file url
	 * @return loaded drawable
	 */
	public static Drawable loadDrawable(Context context, String fileUrl) {
		if (fileUrl == null) {
			return null;
		}
		
		String image = CacheStore.getInstance(context).getImage(fileUrl);
		if (image == null) {
			return null;
		}
		
		String imagePath = cachePath + image;
		Drawable drawable = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		
		// Up to four decode attempts. A retry follows an OutOfMemoryError or a null result; any
		// other exception stops at once.
		for (int i = 1; i <= 4; i++) {
			try {
				Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
				if (bmp != null) {
					drawable = new SimpleBitmapDrawable(bmp);
					setDrawableDensity(context, drawable);
					break;
				}
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				break;
			}
			// inSampleSize is the default on the first attempt, then 2, 4 and 6 on attempts two to
			// four.
			options.inSampleSize = i * 2;
		}
		
		// A file that cannot be decoded is dropped from the index only while external storage is
		// mounted, so an unmounted card does not empty the index.
		if (drawable == null && CommonUtils.isExternalStorageMounted()) {
			CacheStore.getInstance(context).removeImage(fileUrl);
		}
		
		return drawable;
	}
	
	/**
	 * judge if a file is exit in the cache
	 * @param context context
	 * @param fileUrl file URL
	 * @return true if it is exit
	 */
	public static boolean isCachedFile(Context context, String fileUrl) {
		if (fileUrl == null) {
			return false;
		}
		
		String image = CacheStore.getInstance(context).getImage(fileUrl);
		if (image == null) {
			return false;
		}
		
		String imagePath = cachePath + image;
		boolean flag = false;
		try {
			File file = new File(imagePath);
			flag = file.exists();
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		
		return flag;
	}
	
	/**
	 * adjust the target density of the drawable
	 * @param context context
	 * @param drawable drawable
	 */
	private static void setDrawableDensity(Context context, Drawable drawable) {
		if (drawable != null && drawable instanceof BitmapDrawable) {
			((BitmapDrawable)drawable).setTargetDensity(context.getResources().getDisplayMetrics());
		}
	}
	
	/**
	 * adjust the emotion drawable density
	 * @param context context
	 * @param drawable drawable
	 */
	private static void adjustDrawableDensity(Context context, Drawable drawable) {
		if (drawable != null && drawable instanceof BitmapDrawable) {
			// Target density is start squared over 160. A 240 dpi bitmap gets 360 and draws at 1.5
			// times its pixel size; a 160 dpi bitmap is unchanged.
			int startDensity = ((BitmapDrawable)drawable).getBitmap().getDensity();
			int endDensity = startDensity * startDensity / DisplayMetrics.DENSITY_DEFAULT;
			((BitmapDrawable)drawable).setTargetDensity(endDensity);
		}
	}
	
	/**
	 * load the emotion drawable
	 * @param context context
	 * @param emotionName emotion file name
	 * @return the loaded emotion drawable
	 */
	public static Drawable loadEmotion(Context context, String emotionName){
		if (emotionName == null) {
			return null;
		}
		
		String image = EmotionStore.getInstance(context).getEmotionImage(emotionName);
		if (image == null) {
			return null;
		}
		
		String imagePath = emotionDirPath + image;
		Drawable drawable = null;
		try {
			// The bundled asset under "emotion/" wins; any failure there, even an Error, falls
			// through to the file in emotionDirPath.
			InputStream assetIn = context.getAssets().open("emotion/"+image);
			try {
				drawable = Drawable.createFromStream(assetIn, image);  // file from asset
			} finally {
				assetIn.close();
			}
			if (drawable != null) {
				adjustDrawableDensity(context, drawable);
				return drawable;
			}
		} catch (Throwable e) {
		}
		
		try {
			Bitmap bmp = BitmapFactory.decodeFile(imagePath);
			// drawable is still null here, so a failed decode returns null.
			if (bmp == null) {
				return drawable;
			}
			drawable = new SimpleBitmapDrawable(bmp);
			adjustDrawableDensity(context, drawable);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return drawable;
	}
	
	/**
	 * show image icon resource
	 * @param img ImageView
	 * @param resId icon resource id
	 */
	public static void setImageResourceSafely(ImageView img, int resId){
		if (img == null) {
			return;
		}
		try {
			img.setImageResource(resId);
		}catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError", e);
			// Reports the memory overflow; the view keeps whatever image it had.
			AppStatusUtil.onMemoryOverflow(img.getContext());
		}
	}
	
	/**
	 * load GifHelper from image cache directory
	 * @param context context
	 * @param fileUrl image file URL
	 * @return loaded GifHelper
	 */
	public static GifHelper loadGifHelper(Context context, String fileUrl) {
		if (fileUrl == null) {
			return null;
		}
		
		String image;
		// A local path containing "/sdcard/" is opened directly; everything else, including http
		// URLs, goes through the cache index.
		if (fileUrl.indexOf("/sdcard/") >= 0 && !fileUrl.startsWith("http")) {
			image = fileUrl;
		} else {
			image = CacheStore.getInstance(context).getImage(fileUrl);
			if (Log.D()) {
				Log.d(TAG, "getGifHelper fileName = " + image);
			}
			if (image == null) {
				return null;
			}
			image = cachePath + image;
		}
		
		GifHelper gifHelper = null;
		try {
			FileInputStream in = new FileInputStream(image);
			if (in != null) {
				GifHelper helper = new GifHelper();
				// The helper is kept only when read returns 0; any other result returns null and
				// leaves the cache entry in place.
				if (helper.read(context, in) == 0) {
					gifHelper = helper;
				}
				return gifHelper;
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError", e);
			// An OutOfMemoryError returns with the cache entry kept; other exceptions fall through
			// to its removal.
			return gifHelper;
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		if (CommonUtils.isExternalStorageMounted()) {
			CacheStore.getInstance(context).removeImage(fileUrl);
		}

		return gifHelper;
	}
	
	public static void recycleImage(ImageView img){
		if (img != null) {
			Drawable d = img.getDrawable();
			// Only SimpleBitmapDrawable bitmaps are recycled. The view keeps the drawable, so it
			// must get a new one before it draws again.
			if (d != null && (d instanceof SimpleBitmapDrawable)) {
				Bitmap bmp = ((SimpleBitmapDrawable)d).getBitmap();
				if (bmp != null && !bmp.isRecycled()) {
					if (Log.D()) {
						Log.d(TAG, "recycleBmp img=" + img + ", id=" + img.getId());
					}
					bmp.recycle();
				}
			}
		}
	}
	
	/**
	 * Walks the whole tree depth first and recycles every ImageView leaf.
	 */
	public static void recycleViewTree(ViewGroup root) {
		if (root != null) {
			int childCount = root.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = root.getChildAt(i);
				if (child instanceof ViewGroup) {
					recycleViewTree((ViewGroup)child);
				} else if (child instanceof ImageView) {
					recycleImage((ImageView)child);
				}
			}
		}
	}
	
	
	public static boolean hasCachedFile(Context context, String fileUrl){
		boolean ret = false;
		if (fileUrl != null) {
			String image = CacheStore.getInstance(context).getImage(fileUrl);
			if (image != null) {
				String imagePath = cachePath + image;
				// Same result as isCachedFile, without its exception guard.
				ret = (new File(imagePath)).exists();
			}
		}
		return ret;
	}
	
	/**
	 * set background resource
	 * @param view target view
	 * @param resId background resource id
	 */
	public static void setBackgroundResourceSafely(View view, int resId){
		if (view != null) {
			try {
				view.setBackgroundResource(resId);
			} catch (OutOfMemoryError e) {
				AppStatusUtil.onMemoryOverflow(view.getContext());
			}
		}
	}
	
	/**
	 * save the bitmap into image file
	 */
	public static void saveBitmap(Bitmap bitmap, String fileName){
		if (bitmap != null && fileName != null) {
			try {
				File img = new File(fileName);
				FileOutputStream fsImg = new FileOutputStream(img);
				try {
					// JPEG at quality 80; transparency is not kept.
					bitmap.compress(CompressFormat.JPEG, 80, fsImg);
				} finally{
					fsImg.close();
				}
			} catch (Exception e){
				Log.e(TAG, "Exception", e);
			}
		}
	}
	
	/**
	 * read bitmap from image file
	 */
	public static Bitmap readBitmap(String fileName){
		Bitmap bitmap = null;
		if (fileName != null) {
			if (Log.D()) {
				Log.d(TAG, "readBitmap fileName="+fileName);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// Same schedule as loadDrawable: default sample size, then 2, 4 and 6.
			for (int i = 1; i <= 4; i++) {
				try {
					bitmap = BitmapFactory.decodeFile(fileName, options);
					if (bitmap != null) {
						break;
					}
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "OutOfMemoryError", e);
				} catch (Exception e) {
					Log.e(TAG, "Exception", e);
					break;
				}
				options.inSampleSize = i * 2;
			}
		}
		return bitmap;
	}
	
	public static Bitmap readBitmap(byte[] data){
		Bitmap bitmap = null;
		if (data != null) {
			int len = data.length;
			if (Log.D()) {
				Log.d(TAG, "readBitmap length="+len);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// Same retry schedule as the file variant.
			for (int i = 1; i <= 4; i++) {
				try {
					bitmap = BitmapFactory.decodeByteArray(data, 0, len, options);
					if (bitmap != null) {
						break;
					}
				} catch (OutOfMemoryError ex) {
					Log.e(TAG, "OutOfMemoryError", ex);
				} catch (Exception ex) {
					Log.e(TAG, "Exception", ex);
					break;
				}
				options.inSampleSize = i * 2;
			}
		}
		return bitmap;
	}
	
	public static byte[] bitmapToBytes(Bitmap bitmap){
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// A null bitmap throws here and ends as null through the Exception branch.
			bitmap.compress(CompressFormat.JPEG, 80, stream);
			return stream.toByteArray();
		} catch (OutOfMemoryError ex) {
			return null;
		} catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
			return null;
		}
	}
}
