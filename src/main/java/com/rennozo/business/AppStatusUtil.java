/*
 * Keeps process-wide app status in static fields and persists counters and flags through
 * CommonUtils config storage. Package lookups for the version and a Flash player install are
 * cached in statics. Traffic is kept as a byte total that restarts each calendar month. Cache
 * counters are bumped per item and recounted from MessageStore and CacheStore when an event
 * arrives more than 12 hours after the last recount. The new-message setters persist a flag and
 * broadcast an intent at most once per five minutes per kind, and onMemoryOverflow turns a burst
 * of calls into one toast; all static state lives in memory, so caches and throttles start over in
 * each process.
 */
package com.rennozo.business;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.MessageStore;
import com.rennozo.util.CommonUtils;

import java.io.IOException;
import java.util.Calendar;

public class AppStatusUtil
{
	/**
	 * Volatile so a write on one thread is seen by others; none of the methods in this class read
	 * or write these flags.
	 */
	public static volatile boolean isAppVisible = false;
	public static volatile boolean hasNetwork = false;
	public static volatile boolean hasWifi = false;
	public static volatile boolean tasksEnabled = true;
	public static volatile int quitMode = 0;
	public static volatile boolean autoLoadImages = true;
	/**
	 * Broadcast throttle timestamps in milliseconds, one per kind; starting at 0 lets the first
	 * true call always broadcast. broadcastOAuthError shares lastSpecialNotifyTime with
	 * setHasSpecialMsg.
	 */
	private static long lastCommentNotifyTime = 0;
	private static long lastPrivateNotifyTime = 0;
	private static long lastMentionNotifyTime = 0;
	private static long lastFollowerNotifyTime = 0;
	private static long lastSpecialNotifyTime = 0;
	/**
	 * Lazily filled caches where 0 means not loaded yet; for fontSize any value of 0 or less
	 * forces a reload.
	 */
	private static int fontSize = 0;
	private static int versionCode = 0;
	/**
	 * Memory-warning burst state: start time of the current 60-second window and how many calls
	 * were counted in it.
	 */
	private static long lastMemoryWarnTime = 0;
	private static long memoryWarnCount = 0;
	/**
	 * 0 means not checked yet, 1 means the package was found and 2 means it is not installed; once
	 * it is 1 or 2 the lookup is never repeated.
	 */
	private static int flashPlayerState = 0;
	
	public static int getVersionCode(Context context)
	{
		// A failed lookup leaves 0, so the next call tries again rather than caching the failure.
		if(versionCode == 0)
		{
			try
			{
				PackageManager pm = context.getPackageManager();
				PackageInfo info = pm.getPackageInfo("com.rennozo", PackageManager.GET_CONFIGURATIONS);
				versionCode = info.versionCode;
			}
			catch(PackageManager.NameNotFoundException e)
			{
			}
		}
		
		return versionCode;
	}
	
	public static int getFlashPlayerState(Context context)
	{
		if(flashPlayerState == 0)
		{
			try
			{
				PackageManager pm = context.getPackageManager();
				ApplicationInfo info = pm.getApplicationInfo("com.adobe.flashplayer", 0);
				if(info != null)
				{
					flashPlayerState = 1;
				}
			}
			catch(PackageManager.NameNotFoundException e)
			{
				flashPlayerState = 2;
			}
		}
		
		return flashPlayerState;
		
	}
	
	public static String getVersionString(Context context)
	{
		// Returns "" when the package can't be found; otherwise versionName "2.1" with versionCode
		// 35 gives "V2.1.35". Unlike getVersionCode, nothing is cached.
		String ver = "";
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo("com.rennozo", PackageManager.GET_CONFIGURATIONS);
			ver = "V"+info.versionName+"."+info.versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}
		
		return ver;
	}
	
	public static void setSaveFilePath(String path, Context context)
	{
		CommonUtils.putConfigString(context, "save_file_path", path);
	}
	
	public static String getSaveFilePath(Context context)
	{
		// Falls back to the download directory only when no path was ever saved.
		String dir = CommonUtils.getConfigString(context, "save_file_path", null);
		if(dir == null) dir = CommonUtils.getDownloadDir();
		return dir;
	}
	
	public static int getFontSize(Context context)
	{
		// The preference is read once and cached, and a stored value of 0 or less becomes 15.
		// setFontSize changes only this cache, so giving it a size of 0 or less makes the next
		// call reread the preference.
		if(fontSize <= 0) 
		{
			fontSize = CommonUtils.getDefaultInt(context, "list_preference_font", 15);
			if(fontSize <= 0) fontSize = 15;
		}
		return fontSize;
	}
	
	public static void setFontSize(int size)
	{
		fontSize = size;
	}
	
	public static void addTrafficForObject(Context context, Object obj)
	{
		if(obj != null)
		{
			try
			{
				// Traffic is the UTF-8 byte length of the object's JSON form; serialisation or
				// encoding failures are dropped and add nothing.
				String temp = CommonUtils.toJson(obj);
				int len = temp.getBytes("UTF-8").length;
				addTraffic(context, len);
			}
			catch(IOException e)
			{
			}
		}
	}
	
	public static void addTraffic(Context context, int length)
	{
		// Zero or negative lengths are ignored. The read may first reset the total for a new
		// month: stored 5000 in month 3, now month 4, adding 200 saves 200 with month 4.
		if(length > 0)
		{
			long traffic = getTrafficAmount(context);
			traffic += length;
			saveTrafficAmount(context, traffic);
		}
	}
	
	private static void saveTrafficAmount(Context context, long amount)
	{
		CommonUtils.putConfigLong(context, "traffic_amount", amount);
		
		// Stamps the current month beside the amount so the next read doesn't treat the total as
		// stale.
		int month = CommonUtils.getConfigInt(context, "traffic_month", 0);
		int curMonth = getCurrentMonth();
		if(curMonth != month)
		{
			CommonUtils.putConfigInt(context, "traffic_month", curMonth);
		}
	}
	
	private static long getTrafficAmount(Context context)
	{
		long amount = CommonUtils.getConfigLong(context, "traffic_amount", 0);
		
		// Any stored month other than the current one, including the default 0 on first use,
		// resets the total to 0 and saves the reset, so a read can write.
		int month = CommonUtils.getConfigInt(context, "traffic_month", 0);
		int curMonth = getCurrentMonth();
		if(curMonth != month)
		{
			amount = 0;
			CommonUtils.putConfigLong(context, "traffic_amount", 0);
			CommonUtils.putConfigInt(context, "traffic_month", curMonth);
		}
		
		return amount;
	}
	
	private static int getCurrentMonth()
	{
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based; adding 1 gives 1 to 12, which never equals the stored
		// default of 0.
		int m = cal.get(Calendar.MONTH);
		return m+1;
	}
	
	public static void onMessageCached(Context context)
	{
		long calcTime = CommonUtils.getConfigLong(context, "last_calc_time", 0);
		long cur = System.currentTimeMillis();
		// 12*3600*1000 is 43,200,000 ms. A never-set time of 0 always triggers a recount, and
		// Math.abs makes a last_calc_time far in the future trigger one too.
		long interval = Math.abs(cur-calcTime);
		if(interval > 12*3600*1000)
		{
			// A recount replaces all three counters instead of adding this one item.
			recalculateCacheStats(context);
		}
		else
		{
			int count = CommonUtils.getConfigInt(context, "cache_msg_amount", 0);
			count++;
			CommonUtils.putConfigInt(context, "cache_msg_amount", count);
		}
	}
	
	private static void recalculateCacheStats(Context context)
	{
		MessageStore store = MessageStore.getInstance(context);
		// The message counter is set to the store's unread count.
		int count = store.countUnread();
		CommonUtils.putConfigInt(context, "cache_msg_amount", count);
		
		CacheStore cache = CacheStore.getInstance(context);
		int imgAmount = cache.getImageCount();
		int htmlAmount = cache.getHtmlCount();
		CommonUtils.putConfigInt(context, "cache_image_amount", imgAmount);
		CommonUtils.putConfigInt(context, "cache_html_amount", htmlAmount);
		
		// Stamped after the counts are written, opening a new 12-hour window shared by all three
		// on*Cached methods.
		CommonUtils.putConfigLong(context, "last_calc_time", System.currentTimeMillis());
	}
	
	public static void onImageCached(Context context)
	{
		// Same 12-hour rule as onMessageCached; inside the window only the image counter is
		// bumped.
		long calcTime = CommonUtils.getConfigLong(context, "last_calc_time", 0);
		long cur = System.currentTimeMillis();
		long interval = Math.abs(cur-calcTime);
		if(interval > 12*3600*1000)
		{
			recalculateCacheStats(context);
		}
		else
		{
			int count = CommonUtils.getConfigInt(context, "cache_image_amount", 0);
			count++;
			CommonUtils.putConfigInt(context, "cache_image_amount", count);
		}
	}
	
	public static void onHtmlCached(Context context)
	{
		// Same rule again; inside the window only the HTML counter is bumped.
		long calcTime = CommonUtils.getConfigLong(context, "last_calc_time", 0);
		long cur = System.currentTimeMillis();
		long interval = Math.abs(cur-calcTime);
		if(interval > 12*3600*1000)
		{
			recalculateCacheStats(context);
		}
		else
		{
			int count = CommonUtils.getConfigInt(context, "cache_html_amount", 0);
			count++;
			CommonUtils.putConfigInt(context, "cache_html_amount", count);
		}
	}
	
	public static String getCacheStatsText(Context context)
	{
		int count = CommonUtils.getConfigInt(context, "cache_msg_amount", 0);
		int image = CommonUtils.getConfigInt(context, "cache_image_amount", 0);
		// Reading traffic here can also reset it for a new month.
		long traffic = getTrafficAmount(context);
		
		String t = "";
		// Binary units with integer division: 1073741824 is 2^30 and 1048576 is 2^20, so 3,500,000
		// bytes shows as "3M" and anything under 1024 bytes shows as "0K".
		if(traffic >= 1073741824)
		{
			long gb = traffic / 1073741824;
			t = Long.toString(gb) + "G";
		}
		else if(traffic >= 1048576)
		{
			long mb = traffic / 1048576;
			t = Long.toString(mb) + "M";
		}
		else
		{
			long kb = traffic / 1024;
			t = Long.toString(kb) + "K";
		}
		// The format string receives the message count, the image count and the traffic text, in
		// that order.
		return context.getResources().getString(R.string.str_stat, count, image, t);
	}
	
	public static void setHasMentionMsg(Context context, boolean value)
	{
		long curTime = System.currentTimeMillis();
		// Broadcasts only for true, and only if more than 5 minutes have passed since the last
		// mention broadcast; the flag is saved either way, so false clears it without a broadcast.
		if(value && (curTime - lastMentionNotifyTime) > 5*60*1000)
		{
			lastMentionNotifyTime = curTime;
			Intent intent = new Intent("RENNOZO.aciton_newmessage");
			intent.putExtra("new_msg_type", "new_msg_mention");
			context.sendBroadcast(intent);
		}
		CommonUtils.putConfigBoolean(context, "has_mention_msg", value);
	}
	
	public static boolean hasMentionMsg(Context context)
	{
		return CommonUtils.getConfigBoolean(context, "has_mention_msg", false);
	}
	
	public static void setHasPrivateMsg(Context context, boolean value)
	{
		// Same five-minute throttle and always-persist rule as setHasMentionMsg, with its own
		// timestamp.
		if(value)
		{
			long curTime = System.currentTimeMillis();
			if((curTime - lastPrivateNotifyTime) > 5*60*1000)
			{
				lastPrivateNotifyTime = curTime;
				Intent intent = new Intent("RENNOZO.aciton_newmessage");
				intent.putExtra("new_msg_type", "new_msg_private");
				context.sendBroadcast(intent);
			}
		}
		CommonUtils.putConfigBoolean(context, "has_private_msg", value);
	}
	
	public static boolean hasPrivateMsg(Context context)
	{
		return CommonUtils.getConfigBoolean(context, "has_private_msg", false);
	}
	
	public static void setHasCommentMsg(Context context, boolean value)
	{
		if(value)
		{
			long curTime = System.currentTimeMillis();
			if((curTime - lastCommentNotifyTime) > 5*60*1000)
			{
				lastCommentNotifyTime = curTime;
				Intent intent = new Intent("RENNOZO.aciton_newmessage");
				intent.putExtra("new_msg_type", "new_msg_comment");
				context.sendBroadcast(intent);
			}
		}
		CommonUtils.putConfigBoolean(context, "has_comment_msg", value);
	}
	
	public static boolean hasCommentMsg(Context context)
	{
		return CommonUtils.getConfigBoolean(context, "has_comment_msg", false);
	}
	
	public static void setHasFollowers(Context context, String channelId, boolean value)
	{
		if(value)
		{
			long curTime = System.currentTimeMillis();
			if((curTime - lastFollowerNotifyTime) > 5*60*1000)
			{
				lastFollowerNotifyTime = curTime;
				Intent intent = new Intent("RENNOZO.aciton_newmessage");
				intent.putExtra("new_msg_type", "new_followers");
				// Only this kind carries the channel id, under the key "channelid".
				intent.putExtra("channelid", channelId);
				context.sendBroadcast(intent);
			}
		}
		CommonUtils.putConfigBoolean(context, "has_followers", value);
	}
	
	public static void setHasSpecialMsg(Context context, boolean value)
	{
		if(value)
		{
			long curTime = System.currentTimeMillis();
			if((curTime - lastSpecialNotifyTime) > 5*60*1000)
			{
				lastSpecialNotifyTime = curTime;
				Intent intent = new Intent("RENNOZO.aciton_newmessage");
				intent.putExtra("new_msg_type", "new_msg_special");
				context.sendBroadcast(intent);
			}
		}
		CommonUtils.putConfigBoolean(context, "has_special_msg", value);
	}
	
	public static boolean hasSpecialMsg(Context context)
	{
		return CommonUtils.getConfigBoolean(context, "has_special_msg", false);
	}
	
	public static void broadcastOAuthError(Context context, String channelId)
	{
		long curTime = System.currentTimeMillis();
    	// Because this shares lastSpecialNotifyTime, a special-message broadcast in the last 5
    	// minutes suppresses this one, and this one suppresses the next special-message broadcast;
    	// no flag is persisted.
    	if((curTime - lastSpecialNotifyTime) > 5*60*1000)
    	{
    		lastSpecialNotifyTime = curTime;
			Intent intent = new Intent("RENNOZO.aciton_oautherror");
			intent.putExtra("channelId", channelId);
			context.sendBroadcast(intent);
		}
	}
	
	public static void onMemoryOverflow(Context context)
	{
		long curTime = System.currentTimeMillis();
		// A gap of over 60 s from the window start opens a new window with count 1, which the
		// increment below makes 2, so the seventh call within a window reaches 8 and shows the
		// toast.
		long n = Math.abs(curTime - lastMemoryWarnTime);
		if(n > 60*1000)
		{
			lastMemoryWarnTime = curTime;
			memoryWarnCount = 1;
		}
		
		memoryWarnCount++;
		if(memoryWarnCount >= 8)
		{
			// After the toast the count restarts at 0, so eight further calls within the next 60 s
			// are needed for another one.
			lastMemoryWarnTime = curTime;
			memoryWarnCount = 0;
			// A null context still counts toward the threshold; it only skips the toast.
			if(context != null)
			{
				String s = "内存溢出，请完全退出程序重新打开兔兔精灵！";
				Toast.makeText(context, s, Toast.LENGTH_LONG).show();
			}
		}
	}
}
