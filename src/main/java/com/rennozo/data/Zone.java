/*
 * Describes a named group that keeps member ids along with a state code and a share-level code.
 * Only the name constructor assigns a new _id. toString and the ordering both use the name.
 * latestMsg is marked @JsonIgnore, so it is never written to or read from JSON.
 */
package com.rennozo.data;

import com.rennozo.util.CommonUtils;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Zone extends BaseData implements Comparable<Zone> {
    public static final String DOC_TYPE = "z";

    public static final int STATE_NORMAL = 1;
    public static final int STATE_SND_ONLY = 2;
    public static final int STATE_RCV_ONLY = 3;
    public static final int STATE_LOCK = 4;

    public static final int LEVEL_PRIVATE = 1;
    public static final int LEVEL_CLOSE_FRIEND = 2;
    public static final int LEVEL_FRIEND = 3;
    public static final int LEVEL_COMMON_FRIEND = 4;
    public static final int LEVEL_FUNS = 5;
    public static final int LEVEL_ALL_MEMBER = 6;
    public static final int LEVEL_PUBLIC = 7;

    public Profile profile;

    public String name;
    public int zoneIconResId;
    /**
     * The defaults equal STATE_NORMAL (1) and LEVEL_COMMON_FRIEND (4).
     */
    public int state = 1;
    public int shareLevel = 4;
    /**
     * The reference is final, but its contents can change; members are added and removed in place.
     */
    public final ArrayList<String> memberIds = new ArrayList<String>();

    @JsonIgnore
    public UMessage latestMsg;

    public Zone() {
        this.doc_type = DOC_TYPE;
    }

    public Zone(String name) {
        this._id = CommonUtils.generateUuid();
        this.doc_type = DOC_TYPE;
        this.name = name;
    }

    public String toString(){
        return this.name;
    }

    /**
     * Linear scan using equals; a null id always gives false, even if the list holds a null entry.
     */
    public boolean containsMember(String memberId) {
        if (memberId != null) {
            for (int i = 0, n = this.memberIds.size(); i < n; ++i) {
                if (memberId.equals(this.memberIds.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Orders by name only, so both names must be non-null, or a NullPointerException is thrown.
     */
    public int compareTo(Zone zone) {
        return this.name.compareTo(zone.name);
    }
}
