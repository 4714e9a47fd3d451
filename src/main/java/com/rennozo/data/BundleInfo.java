/*
 * Describes a bundle read from JSON with short keys: pkg, v, min_v and u map to package name,
 * version, minimum owner version and url.
 */
package com.rennozo.data;

import com.rennozo.bundle.BundleContext;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = Inclusion.NON_NULL)
public class BundleInfo
{

	@JsonProperty("pkg")
	public String packageName;

	@JsonProperty("v")
	public int version;

	@JsonProperty("min_v")
	public int minOwnerVersion;

	@JsonProperty("u")
	public String url;

	/**
	 * entry and context exist only at runtime and are never read from or written to JSON.
	 */
	@JsonIgnore
	public Object entry;

	@JsonIgnore
	public BundleContext context;

}
