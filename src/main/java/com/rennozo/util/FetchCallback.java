/*
 * loadUrls produces the URL list for param on a loader worker; saveUrls receives that list, null
 * when slow loading finally failed.
 */
package com.rennozo.util;

import android.content.Context;

import java.util.ArrayList;

/**
 * 
 * 拉取内容回调
 * 
 */
public interface FetchCallback {

	void saveUrls(Object param, ArrayList<String> newItems);

	ArrayList<String> loadUrls(Context context, Object param);

}
