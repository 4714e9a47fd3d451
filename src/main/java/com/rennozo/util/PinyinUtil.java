/*
 * Turns text into lowercase, toneless pinyin, or into pinyin initials, and lists up to four
 * readings, comma-separated, when characters have more than one pronunciation. Each public method
 * starts an empty list and calls its recursive helper. The helper reserves a list slot and walks
 * the text. At a character whose first two readings differ, it forks a call that continues from
 * the text built so far plus the second reading. The helper then fills its own slot with the
 * first-reading version, so the all-first-readings string always comes first.
 */
package com.rennozo.util;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

public class PinyinUtil {
	
	/**
	 * Shared by every call and built once by getConverter.
	 */
	private static HanyuPinyinOutputFormat converter = null;
	
	// lazily created output format used for the conversion
	private static HanyuPinyinOutputFormat getConverter() {
		if (converter == null) {			
	        converter = new HanyuPinyinOutputFormat();  
	        converter.setCaseType(HanyuPinyinCaseType.LOWERCASE);
	        converter.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	        converter.setVCharType(HanyuPinyinVCharType.WITH_V);
		}
		
		return converter;
	}
	
	/**
	 * 获取所有拼音，用逗号分割
	 */
	public static String convertToPinyin(Context context, String str){
		String py = null;
		if (str != null) {
		 	ArrayList<String> pyList = new ArrayList<String>(4);
		 	appendPinyin(context, str, "", pyList);
		 	StringBuilder sb = new StringBuilder();
		 	int size = pyList.size();
		 	for (int i = 0; i < size; i++) {
		 		if (i > 0) {
		 			sb.append(",");
		 		}
		 		sb.append(pyList.get(i));
		 	}
		 	py = sb.toString();
		}
		return py;
	}
	
	private static void appendPinyin(Context context, String str, String pyPrefix, ArrayList<String> pyList) {
		if (str == null) {
			return;
		}
		// The slot is reserved before any fork, so this call's string stays at index pos while
		// forks append after it.
		int pos = pyList.size();
		// At four readings further forks are dropped, while calls already running still finish
		// their own slots.
		if (pos >= 4) {
			return;
		}
		
		pyList.add("");
		StringBuilder sb;
		sb = new StringBuilder(pyPrefix);
		HanyuPinyinOutputFormat converter = getConverter();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			try {
				String[] pyResList = PinyinHelper.toHanyuPinyinStringArray(ch, converter);
				if (pyResList != null && pyResList.length > 0){
					if (pyResList.length == 1){
						sb.append(pyResList[0]);
					} else {
						String py = pyResList[0];
						String py2 = pyResList[1];
						// With tones stripped two readings may be equal, and forking then would
						// duplicate a result.
						if (!py.equals(py2)) {
							appendPinyin(context, str.substring(i + 1), sb.toString() + py2, pyList);
						}
						sb.append(py);
					}
				}else {
					// There is no pinyin for this character, as for digits or Latin letters, so it
					// is kept as is.
					sb.append(ch);
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
		}
		pyList.set(pos, sb.toString());
	}
	
	/**
	 * 获取所有拼音首字母，用逗号分割
	 */
	public static String convertToInitials(Context context, String str){
		String py = null;
		if (str == null){
			return py;
		}
		ArrayList<String> initialsList = new ArrayList<String>(4);
		appendInitials(context, str, "", initialsList);
		StringBuilder sb = new StringBuilder();
		int size = initialsList.size();
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(initialsList.get(i));
		}
		py = sb.toString();
		return py;
	}
	
	private static void appendInitials(Context context, String str, String initialsPrefix, ArrayList<String> initialsList) {
		if (str == null) {
			return;
		}
		int pos = initialsList.size();
		if (pos >= 4) {
			return;
		}
		initialsList.add("");
		StringBuilder sb = new StringBuilder(initialsPrefix);
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			// This uses the library's default format, and only the first letter of each reading is
			// used.
			String[] pyResList = PinyinHelper.toHanyuPinyinStringArray(ch);
			if (pyResList != null && pyResList.length > 0){
				if (pyResList.length == 1){
					sb.append(pyResList[0].charAt(0));
				} else {
					char py1 = pyResList[0].charAt(0);
					char py2 = pyResList[1].charAt(0);
					if (py1 != py2) {
						appendInitials(context, str.substring(i + 1), sb.toString() + py2, initialsList);
					}
					sb.append(py1);
				}
			}else {
				sb.append(ch);
			}
		}
		initialsList.set(pos, sb.toString());
	}
}
