/*
 * Static entry points that save, delete and list BaseData records by passing each call to the
 * MetadataStore instance for the given context.
 */
package com.rennozo.util;

import android.content.Context;

import com.rennozo.data.BaseData;
import com.rennozo.storage.MetadataStore;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

/**
 * Helper class to store and query the data.
 *
 */
public class DataHelper {
	private static final String TAG = "ExampleApp." + DataHelper.class.getSimpleName();
	
	public static void addData(Context context, BaseData data) {
		MetadataStore.getInstance(context).saveData(data, -1);
	}
	
	public static void deleteData(Context context, BaseData data){
		// Deletion goes only by the record's _id; no other field of data is read.
		MetadataStore.getInstance(context).deleteData(data._id);
	}
	
	public static ArrayList<JsonNode> getDataList(Context context, String docType){
		return MetadataStore.getInstance(context).getDataByDocType(docType);
	}
}
