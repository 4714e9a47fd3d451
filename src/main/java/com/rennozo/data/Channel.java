/*
 * Represents one account on a channel type, stored as a document of type "ch". It holds
 * credentials or an access token with its expiry, the profile and member it belongs to, and a list
 * of timelines. When a profile is given, the channel's id is taken from profile.channelId. Display
 * text and ordering both start from the type name that ChannelManager returns for typeId.
 */
package com.rennozo.data;

import com.rennozo.provider.ChannelManager;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnore;

public class Channel extends BaseData implements Comparable<Channel>
{

	public static final String DOC_TYPE = "ch";

	public static final int DEF_INTERVAL_ID = 3;

	public int typeId;

	public String memberId;

	public String account;

	public String password;

	public String accessToken;

	public long expireTime;

	public Profile profile;

	public Member member;

	/**
	 * zoneIds and new_since_id are kept only in memory, because Jackson ignores them.
	 */
	@JsonIgnore
	public ArrayList<String> zoneIds;

	public JsonNode channelInfo;

	public ArrayList<Timeline> timelines;

	public int interval = DEF_INTERVAL_ID;

	public boolean isWifiOnly = true;

	@JsonIgnore
	public long new_since_id = -1;

	public Channel()
	{
		this.doc_type = DOC_TYPE;
	}

	public Channel(int typeId)
	{
		super();
		this.doc_type = DOC_TYPE;
		this.typeId = typeId;
	}

	/**
	 * A null profile leaves _id null. The same holds in the token-based constructor below.
	 */
	public Channel(int typeId, Profile profile, String account, String password)
	{
		super();
		if (profile != null)
			this._id = profile.channelId;

		this.doc_type = DOC_TYPE;
		this.typeId = typeId;
		this.account = account;
		this.password = password;
		this.profile = profile;
	}

	public Channel(int typeId, Profile profile, String account, String accessToken, long expireTime)
	{
		super();
		if (profile != null)
			this._id = profile.channelId;

		this.doc_type = DOC_TYPE;
		this.typeId = typeId;
		this.account = account;
		this.profile = profile;
		this.accessToken = accessToken;
		this.expireTime = expireTime;
	}

	public Channel(int typeId, String channelId)
	{
		super();
		this.doc_type = DOC_TYPE;
		this._id = channelId;
		this.typeId = typeId;
	}

	/**
	 * With a profile the text is the type name, "-", then screen_name. Without one it falls back
	 * to the type name and account.
	 */
	@Override
	public String toString()
	{
		if (profile == null)
			return getChannelAccountName();
		else
			return getChannelTypeName() + "-" + profile.screen_name;
	}

	public String getChannelTypeName()
	{
		return ChannelManager.getChannelTypeName(typeId);
	}

	public String getChannelAccountName()
	{
		return getChannelTypeName() + "-" + account;
	}

	/**
	 * Compares "typeName-account" strings alphabetically, so channels whose type names match sort
	 * by account.
	 */
	@Override
	public int compareTo(Channel channel)
	{
		return getChannelAccountName().compareTo(channel.getChannelAccountName());
	}

	/**
	 * Returns the first timeline in list order whose fetchType matches. It returns null when none
	 * match or when timelines is null.
	 */
	public Timeline getFirstTimeline(int fetchType)
	{
		if (timelines != null)
		{
			int count = timelines.size();
			for (int i = 0; i < count; i++)
			{
				Timeline timeline = timelines.get(i);
				if (timeline.fetchType == fetchType)
				{
					return timeline;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Skips the first match and returns the second, using index to count the matches seen so far.
	 * With fetch types [1, 2, 1] and fetchType 1 it returns the entry at position 2, and a single
	 * match yields null.
	 */
	public Timeline getSecondTimeline(int fetchType)
	{
		if (timelines != null)
		{
			int index = 0;
			int count = timelines.size();
			for (int i = 0; i < count; i++)
			{
				Timeline timeline = timelines.get(i);
				if (timeline.fetchType == fetchType)
				{
					if (index > 0)
					{
						return timeline;
					}
					index++;
				}
			}
			return null;
		}
		return null;
	}
}
