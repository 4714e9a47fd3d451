package com.rennozo.util;

/**
 * Objects for text span detecting
 *
 */
public class TextSpan {
	public static int TYPE_MENTION = 1;
	public static int TYPE_TOPIC = 2;
	public static int TYPE_URL = 3;
	public static int TYPE_EMOTICON = 4;

	private int type;           // mention, topic, url or emoticon
	private int start;          // start of the span
	private int end;            // end of the span
	private String text;        // text of this span

	public int getStart(){
		return start;
	}
	
	public int getEnd(){
		return end;
	}
	
	public int getType(){
		return type;
	}
	
	public String getText(){
		return text;
	}
	
	/**
	 * start and end are offsets into the parsed string as Matcher reports them; end is exclusive,
	 * so end minus start equals the text length.
	 */
	public TextSpan(int type, int start, int end, String text){
		this.type = type;
		this.start = start;
		this.end = end;
		this.text = text;
	}
}
