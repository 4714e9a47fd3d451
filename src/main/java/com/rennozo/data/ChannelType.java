/*
 * Pairs a channel type's display name and numeric type id with a resource id.
 */
package com.rennozo.data;

public class ChannelType
{

	public String name;

	public int typeId;

	public int resId;

	public ChannelType()
	{

	}

	public ChannelType(String name, int typeId, int resId)
	{
		this.name = name;
		this.typeId = typeId;
		this.resId = resId;
	}

}
