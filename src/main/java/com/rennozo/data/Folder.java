/*
 * Describes a folder by type code, name and image resource id, and toString gives the name. The
 * codes fall into ranges: 1 to 11 for folders such as inbox, sent and trash, 101 to 105 for
 * groups, contacts, zones, channels and members, 201 to 203 for special views, and 301 to 303 for
 * at-group views.
 */
package com.rennozo.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Folder
{

	public static final int TYPE_INBOX = 1;

	public static final int TYPE_FAVORITE = 2;

	public static final int TYPE_SENT = 3;

	public static final int TYPE_DRAFT = 4;

	public static final int TYPE_ARCHIVE = 5;

	public static final int TYPE_TRASH = 6;

	public static final int TYPE_TAG = 7;

	public static final int TYPE_SENDING = 8;

	public static final int TYPE_ATME = 9;

	public static final int TYPE_COMMENT = 10;

	public static final int TYPE_PRIVATE = 11;

	public static final int TYPE_GROUP = 101;

	public static final int TYPE_CONTACT = 102;

	public static final int TYPE_ZONE = 103;

	public static final int TYPE_CHANNEL = 104;

	public static final int TYPE_MEMBER = 105;

	public static final int TYPE_ATGROUP_RECENT = 301;

	public static final int TYPE_ATGROUP_GROUP = 302;

	public static final int TYPE_ATGROUP_ALL = 303;

	public static final int TYPE_SPECIAL_USER = 201;

	public static final int TYPE_SPECIAL_TREND = 202;

	public static final int TYPE_SPECIAL_OTHER = 203;

	public int type;

	public String name;

	public int imgResId;

	/**
	 * Leaves type at 0, which matches none of the declared codes.
	 */
	public Folder()
	{

	}

	public Folder(int type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public Folder(int type, String name, int imgResId)
	{
		this.type = type;
		this.name = name;
		this.imgResId = imgResId;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
