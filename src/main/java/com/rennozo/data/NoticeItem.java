/*
 * An entry in a notice list, stored as a document of type "n", with a type code, the id of the
 * target it refers to, a name and a position. The resolved target and a count are kept only in
 * memory. Items sort by pos in ascending order, and the shared SEPRATOR instance carries
 * TYPE_SEPARATOR.
 */
package com.rennozo.data;

import com.rennozo.util.CommonUtils;

import org.codehaus.jackson.annotate.JsonIgnore;

public class NoticeItem extends BaseData implements Comparable<NoticeItem>
{
	public static final int TYPE_ALLSPECIAL = 101;

	public static final int TYPE_ZONE = 102;

	public static final int TYPE_CHANNEL = 103;

	public static final int TYPE_MEMBER = 104;

	public static final int TYPE_RESERVED = 105;

	public static final int TYPE_NOTIFICATION = 106;

	public static final int TYPE_ALLTYPE = 201;

	public static final int TYPE_APPTYPE = 202;

	public static final int TYPE_CHANNEL_ORG = 401;

	public static final int TYPE_CHANNEL_ORG_LIST = 402;

	public static final int TYPE_ZONE_ORG = 501;

	public static final int TYPE_ZONE_ORG_LIST = 502;

	public static final int TYPE_PRIVATE_MSG = 601;

	public static final int TYPE_PRIVATE_MSG_LIST = 602;

	public static final int TYPE_SMS_MSG = 701;

	public static final int TYPE_RECOMMEND_ORG = 801;

	public static final int TYPE_RECOMMEND_ORG_LIST = 802;

	public static final int TYPE_HOT_TREND = 901;

	public static final int TYPE_SEPARATOR = 1001;

	public static final String DOC_TYPE = "n";

	/**
	 * A single static instance that gets a generated id when the class loads. Every user shares
	 * it, so changing its fields affects each list that holds it.
	 */
	public static final NoticeItem SEPRATOR = new NoticeItem(TYPE_SEPARATOR);

	public int type;

	public String targetId;

	public String name;

	public int pos;

	@JsonIgnore
	public BaseData target;

	@JsonIgnore
	public int count;

	public NoticeItem()
	{
		this.doc_type = DOC_TYPE;
	}

	/**
	 * Generates a new id on each call. The three-argument constructor takes the id from the
	 * caller.
	 */
	public NoticeItem(int type)
	{
		super();
		this._id = CommonUtils.generateUuid();
		this.doc_type = DOC_TYPE;
		this.type = type;
	}

	public NoticeItem(int type, String target_id)
	{
		super();
		this._id = CommonUtils.generateUuid();
		this.doc_type = DOC_TYPE;
		this.type = type;
		this.targetId = target_id;
	}

	public NoticeItem(int type, String itemId, String name)
	{
		super();
		this._id = itemId;
		this.doc_type = DOC_TYPE;
		this.type = type;
		this.name = name;
	}

	/**
	 * Ascending by pos: pos 2 sorts before pos 5, and equal positions compare as 0.
	 */
	@Override
	public int compareTo(NoticeItem another)
	{
		if (pos > another.pos)
			return 1;
		else if (pos == another.pos)
			return 0;
		else
			return -1;
	}

}
