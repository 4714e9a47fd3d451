/*
 * Holds one trend's name as read from JSON, with equality and hash taken from that name alone, so
 * hash sets and maps merge trends that share a name.
 */
package com.rennozo.channel.weibo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One daily hot topic. Two trends with the same name are equal.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class TrendHot {

	public String name;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TrendHot)) {
			return false;
		}
		String other = ((TrendHot) o).name;
		// A null name equals only another null name, and hashCode gives such trends 0, which keeps
		// it consistent with equals.
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
