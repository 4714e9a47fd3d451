/*
 * A named group of member ids stored as a document of type "g", sorted newest first by modified
 * time.
 */
package com.rennozo.data;

import com.rennozo.util.CommonUtils;

import java.util.ArrayList;

public class Sendgroup extends BaseData implements Comparable<Sendgroup>
{

	public static final String DOC_TYPE = "g";

	public static final int STATE_NORMAL = 1;

	public static final int STATE_LOCK = 4;

	public int state = STATE_NORMAL;

	public String name;

	public final ArrayList<String> memberIds = new ArrayList<String>();

	public Sendgroup()
	{
		super();
		this.doc_type = DOC_TYPE;
	}

	public Sendgroup(String name)
	{
		super();
		this._id = CommonUtils.generateUuid();
		this.doc_type = DOC_TYPE;
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Scans in order and calls equals on the argument. A null id returns false, and a null entry
	 * never matches.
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
	 * Descending by modified: a group at 300 sorts before one at 100, and equal times compare as
	 * 0.
	 */
	@Override
	public int compareTo(Sendgroup group)
	{
		if (this.modified > group.modified)
			return -1;
		else if (this.modified == group.modified)
			return 0;
		else
			return 1;
	}
}
