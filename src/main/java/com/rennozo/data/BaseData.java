/*
 * Common base for stored documents. It carries an id and a revision serialised as _id and _rev, a
 * doc_type tag that each subclass sets in its constructors, a status code, and modified and
 * created times. Jackson skips unknown keys when reading and leaves out null fields when writing.
 */
package com.rennozo.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = Inclusion.NON_NULL)
public abstract class BaseData
{
    public static final String FIELD_ID = "_id";

    public static final String FIELD_REV = "_rev";

    public static final String FIELD_DELETED = "_deleted";

    public static final String FIELD_STATUS = "status";

    public static final String FIELD_MODIFIED = "modified";

    public static final String FIELD_CREATED = "created";

    public static final String FIELD_DOCTYPE = "doc_type";

    public static final int STATUS_NORMAL = 1;

    public static final int STATUS_DELETED = 2;

    public static final int STATUS_LOCKED = 3;

    @JsonProperty("_id")
    public String _id;

    @JsonProperty("_rev")
    public String _rev;

    public String doc_type;

    /**
     * Starts as STATUS_NORMAL. STATUS_DELETED and STATUS_LOCKED are the other declared codes.
     */
    public int status = STATUS_NORMAL;

    public long modified;

    public long created;
}
