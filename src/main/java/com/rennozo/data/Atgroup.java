/*
 * Holds a named group of member ids stored as a document of type "at", plus a second list of
 * UserWithPinYinHeaderChar entries that are matched by their name. Groups sort newest first by the
 * inherited modified time.
 */
package com.rennozo.data;

import com.rennozo.util.CommonUtils;

import java.util.ArrayList;

public class Atgroup extends BaseData implements Comparable<Atgroup>
{

	public static final String DOC_TYPE = "at";

	public static final int STATE_NORMAL = 1;

	public static final int STATE_LOCK = 4;

	public int state = STATE_NORMAL;

	public String name;

	public final ArrayList<String> memberIds = new ArrayList<String>();

	public final ArrayList<UserWithPinYinHeaderChar> userPy = new ArrayList<UserWithPinYinHeaderChar>();

	public Atgroup()
	{
		super();
		this.doc_type = DOC_TYPE;
	}

	public Atgroup(String name)
	{
		super();
		this._id = CommonUtils.generateUuid();
		this.doc_type = DOC_TYPE;
		this.name = name;
	}

	public Atgroup(String id, String name)
	{
		super();
		this._id = id;
		this.doc_type = DOC_TYPE;
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Scans in order and calls equals on the argument. A null id returns false without scanning,
	 * and a null entry in memberIds simply fails to match.
	 */
	public boolean containsMember(String member_id)
	{
		if (member_id != null)
		{
			int count = memberIds.size();
			for (int i = 0; i < count; i++)
			{
				if (member_id.equals(memberIds.get(i)))
					return true;
			}
		}
		return false;
	}

	/**
	 * Calls equals on each entry's name, so an entry whose name is null throws
	 * NullPointerException, while a null UserName never matches.
	 */
	public boolean containsUserPy(String UserName)
	{
		if (userPy != null)
		{
			int count = userPy.size();
			for (int i = 0; i < count; i++)
			{
				if (userPy.get(i).name.equals(UserName))
					return true;
			}
		}
		return false;
	}

	/**
	 * Orders by modified, descending: a group modified at 200 sorts before one at 100, and equal
	 * times compare as 0.
	 */
	@Override
	public int compareTo(Atgroup group)
	{
		if (this.modified > group.modified)
			return -1;
		else if (this.modified == group.modified)
			return 0;
		else
			return 1;
	}

}
