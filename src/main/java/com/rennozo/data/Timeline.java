/*
 * A fetched span for one fetch type, with start and end times, the lowest and highest data ids,
 * and a launch time. Jackson ignores unknown keys. NON_NULL only affects reference fields, so
 * every primitive field here is always written.
 */
package com.rennozo.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = Inclusion.NON_NULL)
public class Timeline
{
	public int fetchType;

	public long startTime;

	public long endTime;

	public long dataMaxId;

	public long dataMinId;

	public long launchTime;

	public Timeline()
	{
	}

	/**
	 * The parameter order puts the min id before the max id, while the fields are declared max
	 * first.
	 */
	public Timeline(int fetchType, long startTime, long endTime, long data_min_id, long data_max_id, long launchTime)
	{
		this.fetchType = fetchType;
		this.startTime = startTime;
		this.endTime = endTime;
		this.dataMinId = data_min_id;
		this.dataMaxId = data_max_id;
		this.launchTime = launchTime;
	}

	/**
	 * Leaves launchTime at 0.
	 */
	public Timeline(int fetchType, long startTime, long endTime, long data_min_id, long data_max_id)
	{
		this.fetchType = fetchType;
		this.startTime = startTime;
		this.endTime = endTime;
		this.dataMinId = data_min_id;
		this.dataMaxId = data_max_id;
	}
	
	/**
	 * Copies every field by value, so later changes to the copy do not touch the source.
	 */
	public Timeline(Timeline timeline)
	{
		this.fetchType = timeline.fetchType;
		this.startTime = timeline.startTime;
		this.endTime = timeline.endTime;
		this.dataMaxId = timeline.dataMaxId;
		this.dataMinId = timeline.dataMinId;
		this.launchTime = timeline.launchTime;
	}
}
