/*
 * Jackson-mapped record of a stored web file: unknown JSON properties are ignored when reading,
 * and null fields are left out when writing.
 */
package com.rennozo.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class WebviewFile {
    public String uuid;
    public String contentType;
    public String contentEncode;
    public String fileName;
    public String orgUrl;
    public String url;
}
