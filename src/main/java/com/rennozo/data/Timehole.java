/*
 * Ties a message id and a channel id at one fetch type to two timelines, all set once in the
 * constructor.
 */
package com.rennozo.data;

public class Timehole
{
	public String messageId;

	public String channelId;

	public int fetchType;

	public Timeline timeline1;

	public Timeline timeline2;

	public Timehole(String messageId, String channelId, int fetchType, Timeline timeline1, Timeline timeline2)
	{
		this.messageId = messageId;
		this.channelId = channelId;
		this.fetchType = fetchType;
		this.timeline1 = timeline1;
		this.timeline2 = timeline2;
	}
}
