/*
 * A contact or channel member stored as a document of type "mb", with its kind given by
 * memberType, the channel it belongs to, its account and display fields. The latest message is
 * kept only in memory. Members sort by name.
 */
package com.rennozo.data;

import com.rennozo.util.CommonUtils;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Member extends BaseData implements Comparable<Member>
{

	public static final String DOC_TYPE = "mb";

	public static final int TYPE_CHANNEL = 1;

	public static final int TYPE_CHANNEL_MEMBER = 2;

	public static final int TYPE_CONTACT = 3;

	public int memberType;

	public String channelId;

	public String account;

	public String name;

	public String mood;

	public String profile_image_url;

	public boolean isFollowing = true;

	public boolean isFollower = true;

	@JsonIgnore
	public UMessage latestMsg;

	public int newMsgCount;

	public Member()
	{
		this.doc_type = DOC_TYPE;
	}

	/**
	 * Generates a fresh id. The four-argument constructor takes the id from the caller instead.
	 */
	public Member(int memberType, String channelId, String account)
	{
		super();
		this._id = CommonUtils.generateUuid();
		this.doc_type = DOC_TYPE;
		this.memberType = memberType;
		this.channelId = channelId;
		this.account = account;
	}

	public Member(String memberId, int memberType, String channelId, String account)
	{
		super();
		this._id = memberId;
		this.doc_type = DOC_TYPE;
		this.memberType = memberType;
		this.channelId = channelId;
		this.account = account;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Null names sort first: two nulls compare as 0, and a null name against "Ann" gives -1.
	 * Otherwise String.compareTo applies, which is case-sensitive, so "Zed" sorts before "ann".
	 */
	@Override
	public int compareTo(Member member)
	{
		if (this.name == null)
			return member.name == null ? 0 : -1;
		if (member.name == null)
			return 1;

		return this.name.compareTo(member.name);
	}

}
