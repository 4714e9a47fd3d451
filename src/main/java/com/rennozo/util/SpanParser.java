/*
 * Finds bracketed emoticon codes, @mentions, #topics# and http or https URLs in a string with
 * regular expressions. Each hit comes back as a TextSpan with its kind, start offset, end offset
 * (one past the last character) and matched text. parseSpans runs all four patterns, and the other
 * public methods run just one. Null or empty input gives null, while text with no match gives an
 * empty list.
 */
package com.rennozo.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpanParser {
	
	/** parse span for the specified text
	 * @param text source text
	 * @return a array list of text span instances
	 */
	public static ArrayList<TextSpan> parseSpans(String text) {
		return TextUtils.isEmpty(text) ? null : parseAllSpans(text);
	}
	
	private static ArrayList<TextSpan> parseAllSpans(String text){
		//parse emotion
		Pattern emotionPat = Pattern.compile("\\[[^\\]\\[]*\\]");
		// No bracket may occur inside, so in '[a[b]]' only '[b]' is a span.
		Matcher emotionMatch = emotionPat.matcher(text);
		// Spans are appended by kind, all emoticons, then mentions, topics, then URLs, so the list is not
		// ordered by position and spans of different kinds can overlap.
		ArrayList<TextSpan> spanList = new ArrayList<TextSpan>();
		while (emotionMatch.find()) {
			spanList.add(new TextSpan(TextSpan.TYPE_EMOTICON, emotionMatch.start(), emotionMatch.end(), 
					emotionMatch.group()));
		}
		
		//parse mention
		Pattern mentionPat = Pattern.compile("@[0-9a-zA-Z\u4e00-\u9fa5_-]+");
		// The '+' needs at least one name character, so a lone '@' gives no span here.
		Matcher mentionMatch = mentionPat.matcher(text);
		while (mentionMatch.find()) {
			spanList.add(new TextSpan(TextSpan.TYPE_MENTION, mentionMatch.start(), mentionMatch.end(), 
					mentionMatch.group()));
		}
		
		//parse topic
		Pattern topicPat = Pattern.compile("#[^#]+#");
		// Scanning resumes after the closing '#', so '#a#b#' yields only '#a#'.
		Matcher topicMatch = topicPat.matcher(text);
		while (topicMatch.find()) {
			spanList.add(new TextSpan(TextSpan.TYPE_TOPIC, topicMatch.start(), topicMatch.end(), 
					topicMatch.group()));
		}
		
		//parse URL
		Pattern urlPat = Pattern.compile("http[s]*://[[[^/:]&&[a-zA-Z_0-9]]\\.]+(:\\d+)?(/[a-zA-Z_0-9]+)*" +
				"(/[a-zA-Z_0-9]*([a-zA-Z_0-9]+\\.[a-zA-Z_0-9]+)*)?(\\?(&?[a-zA-Z_0-9]+=[%[a-zA-Z_0-9]-]*)*)*" +
				"(#[[a-zA-Z_0-9]|-]+)?");
		Matcher urlMatch = urlPat.matcher(text);
		while (urlMatch.find()) {
			spanList.add(new TextSpan(TextSpan.TYPE_URL, urlMatch.start(), urlMatch.end(), 
					urlMatch.group()));
		}
		
		return spanList;
	}
	
	//parse text content of brackets
	public static ArrayList<TextSpan> parseBrackets(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		
		ArrayList<TextSpan> spanList = new ArrayList<TextSpan>();
		// Same pattern as the emoticon step of parseAllSpans.
		Pattern pat = Pattern.compile("\\[[^\\]\\[]*\\]");
		Matcher match = pat.matcher(text);
		while(match.find()) {
			spanList.add(new TextSpan(TextSpan.TYPE_EMOTICON, match.start(), match.end(), match.group()));
		}
		return spanList;
	}
	
	//parse URL
	public static ArrayList<TextSpan> parseUrls(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}

		ArrayList<TextSpan> spanList = new ArrayList<TextSpan>();
		// Same pattern as the URL step of parseAllSpans.
		Pattern pat = Pattern.compile("http[s]*://[[[^/:]&&[a-zA-Z_0-9]]\\.]+(:\\d+)?(/[a-zA-Z_0-9]+)*" +
				"(/[a-zA-Z_0-9]*([a-zA-Z_0-9]+\\.[a-zA-Z_0-9]+)*)?(\\?(&?[a-zA-Z_0-9]+=[%[a-zA-Z_0-9]-]*)*)*" +
				"(#[[a-zA-Z_0-9]|-]+)?");
		Matcher match = pat.matcher(text);
		while (match.find()) {
			spanList.add(new TextSpan(TextSpan.TYPE_URL, match.start(), match.end(), match.group()));
		}
		return spanList;
	}
	
	//parse mention
	public static ArrayList<TextSpan> parseMentions(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}

		ArrayList<TextSpan> spanList = new ArrayList<TextSpan>();
		// Here '*' is used instead of '+' as in parseAllSpans, so a bare '@' becomes a
		// one-character span.
		Pattern pat = Pattern.compile("@[0-9a-zA-Z\u4e00-\u9fa5_-]*");
		Matcher match = pat.matcher(text);
		while (match.find()) {
			spanList.add(new TextSpan(TextSpan.TYPE_MENTION, match.start(), match.end(), match.group()));
		}
		return spanList;
	}
}
