/*
 * Maps content URIs under one authority to in-memory lookups and wraps the results in a
 * BaseDataCursor. uriMatcher turns a path into one of twelve codes. getType answers a MIME type
 * for all twelve, while query sends only groups, channels, notices, a single member and atgroups
 * to a private helper, passing the last path segment as the id for item forms. Projection,
 * selection, selection arguments and sort order are ignored, and each returned cursor is
 * registered for change notification on the requested URI.
 */
package com.rennozo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.rennozo.data.Atgroup;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.NoticeItem;
import com.rennozo.data.Sendgroup;
import com.rennozo.ui.builder.BaseDataCursor;
import com.rennozo.util.Log;

import java.util.ArrayList;

/**
 * Read-only provider for authority com.rennozo.MetaData. Rows come from SendgroupCache,
 * ChannelManager, NoticeCache, MemberCache and AtGroupManager for each query. Insert, update and
 * delete always throw SQLException.
 */
public class MetaDataProvider extends ContentProvider {

    private static final String TAG = "RennoZo."
            + MetaDataProvider.class.getSimpleName();
    /**
     * Shared by all instances and filled once in the static block below; a URI matching no
     * registered path yields NO_MATCH, which falls into the default branches.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    /**
     * Each even code is the single-item form (the path plus one segment) of the odd code just
     * before it.
     */
    private static final int GROUPS = 1;
    private static final int GROUP_ID = 2;
    private static final int ZONES = 3;
    private static final int ZONE_ID = 4;
    private static final int CHANNELS = 5;
    private static final int CHANNEL_ID = 6;
    private static final int MEMBERS = 7;
    private static final int MEMBER_ID = 8;
    private static final int NOTICES = 9;
    private static final int NOTICE_ID = 10;
    private static final int ATGROUPS = 11;
    private static final int ATGROUP_ID = 12;

    static {
        uriMatcher.addURI("com.rennozo.MetaData", "groups", GROUPS);
        // The * wildcard matches one path segment of any text, so the path groups/42 gives
        // GROUP_ID with 42 as the last segment.
        uriMatcher.addURI("com.rennozo.MetaData", "groups/*", GROUP_ID);
        uriMatcher.addURI("com.rennozo.MetaData", "zones", ZONES);
        uriMatcher.addURI("com.rennozo.MetaData", "zones/*", ZONE_ID);
        uriMatcher.addURI("com.rennozo.MetaData", "channels", CHANNELS);
        uriMatcher.addURI("com.rennozo.MetaData", "channels/*", CHANNEL_ID);
        uriMatcher.addURI("com.rennozo.MetaData", "members", MEMBERS);
        uriMatcher.addURI("com.rennozo.MetaData", "members/*", MEMBER_ID);
        uriMatcher.addURI("com.rennozo.MetaData", "notices", NOTICES);
        uriMatcher.addURI("com.rennozo.MetaData", "notices/*", NOTICE_ID);
        uriMatcher.addURI("com.rennozo.MetaData", "atgroups", ATGROUPS);
        uriMatcher.addURI("com.rennozo.MetaData", "atgroups/*", ATGROUP_ID);
    }

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        throw new SQLException("not implemented");
    }

    @Override
    public String getType(Uri arg0) {
        // dir types describe the list URIs and item types describe the single-row URIs; an
        // unmatched URI throws instead of returning null.
        switch (uriMatcher.match(arg0)) {
        case GROUPS:
            return "vnd.android.cursor.dir/vnd.com.rennozo.metadata.group";
        case GROUP_ID:
            return "vnd.android.cursor.item/vnd.com.rennozo.metadata.group";
        case ZONES:
            return "vnd.android.cursor.dir/vnd.com.rennozo.metadata.zone";
        case ZONE_ID:
            return "vnd.android.cursor.item/vnd.com.rennozo.metadata.zone";
        case CHANNELS:
            return "vnd.android.cursor.dir/vnd.com.rennozo.metadata.channel";
        case CHANNEL_ID:
            return "vnd.android.cursor.item/vnd.com.rennozo.metadata.channel";
        case MEMBERS:
            return "vnd.android.cursor.dir/vnd.com.rennozo.metadata.member";
        case MEMBER_ID:
            return "vnd.android.cursor.item/vnd.com.rennozo.metadata.member";
        case NOTICES:
            return "vnd.android.cursor.dir/vnd.com.rennozo.metadata.notice";
        case NOTICE_ID:
            return "vnd.android.cursor.item/vnd.com.rennozo.metadata.notice";
        case ATGROUPS:
            return "vnd.android.cursor.dir/vnd.com.rennozo.metadata.atgroup";
        case ATGROUP_ID:
            return "vnd.android.cursor.item/vnd.com.rennozo.metadata.atgroup";
        default:
            throw new IllegalArgumentException("Unknown URI " + arg0);
        }
    }

    @Override
    public Uri insert(Uri arg0, ContentValues arg1) {
        throw new SQLException("not implemented");
    }

    @Override
    public boolean onCreate() {
        if(Log.D()){
            Log.d(TAG, "onCreate");
        }
        // Returns true without loading anything, because data is fetched on each query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if(Log.D()){
            Log.d(TAG, "query uri="+uri);
        }
        // Each case below either assigns a cursor or throws, so the cursor is non-null by the time
        // setNotificationUri runs.
        BaseDataCursor cursor = null;
        switch (uriMatcher.match(uri)) {
        case GROUPS:
            cursor = queryGroups(null);
            break;
        case GROUP_ID:
            cursor = queryGroups(uri.getLastPathSegment());
            break;
        case CHANNELS:
            cursor = queryChannels(null);
            break;
        case CHANNEL_ID:
            cursor = queryChannels(uri.getLastPathSegment());
            break;
        case NOTICES:
            cursor = queryNotices();
            break;
        case NOTICE_ID:
            cursor = queryNotice(uri.getLastPathSegment());
            break;
        // Only the item form of members is handled here; zones, zone items and the member list are
        // registered in uriMatcher but reach the default branch here and throw
        // IllegalArgumentException.
        case MEMBER_ID:
            cursor = queryMembers(uri.getLastPathSegment());
            break;
        case ATGROUPS:
            cursor = queryAtgroups(null);
            break;
        case ATGROUP_ID:
            cursor = queryAtgroups(uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Lets observers be told, through the content resolver's notifyChange on this URI, that
        // the cursor's data has changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @SuppressWarnings("unchecked")
    private BaseDataCursor queryGroups(String item) {
        BaseDataCursor cursor = new BaseDataCursor();
        if (item != null) {
            Sendgroup group = SendgroupCache
                    .getSendgroupById(getContext(), item);
            if (group != null) {
                cursor.addData(group);
            }
        } else {
            ArrayList<Sendgroup> groups = SendgroupCache
                    .getSendgroups(getContext());
            if (groups != null) {
                for (int i = 0, size = groups.size(); i < size; ++i) {
                    cursor.addData(groups.get(i));
                }
            }
        }
        return cursor;
    }

    @SuppressWarnings("unchecked")
    private BaseDataCursor queryChannels(String item) {
        BaseDataCursor cursor = new BaseDataCursor();
        if (item != null) {
            Channel channel = ChannelManager.getChannelById(getContext(), item);
            if (channel != null) {
                cursor.addData(channel);
            }
        } else {
            ArrayList<Channel> channels = ChannelManager
                    .getChannels(getContext());
            if (channels != null) {
                for (int i = 0, size = channels.size(); i < size; ++i) {
                    cursor.addData(channels.get(i));
                }
            }
        }
        return cursor;
    }

    @SuppressWarnings("unchecked")
    private BaseDataCursor queryNotices() {
        BaseDataCursor cursor = new BaseDataCursor();
        ArrayList<NoticeItem> items = NoticeCache.getNotices(getContext());
        if (items != null) {
            for (int i = 0, size = items.size(); i < size; ++i) {
                NoticeItem notice = items.get(i);
                if (notice.type == 104
                        && notice.type != 105) {
                    cursor.addData(notice);
                }
            }
        }
        return cursor;
    }
    
    @SuppressWarnings("unchecked")
    private BaseDataCursor queryMembers(String item) {
        BaseDataCursor cursor = new BaseDataCursor();
        if (item != null) {
            Member member = MemberCache.getMember(getContext(), item);
            if (member != null) {
                cursor.addData(member);
            }
        }
        return cursor;
    }

    @SuppressWarnings("unchecked")
    private BaseDataCursor queryNotice(String item) {
        BaseDataCursor cursor = new BaseDataCursor();
        if (item != null) {
            NoticeItem notice = NoticeCache.getNoticeById(getContext(), item);
            if (notice != null) {
                cursor.addData(notice);
            }
        }
        return cursor;
    }
    
    @SuppressWarnings("unchecked")
    private BaseDataCursor queryAtgroups(String item) {
        BaseDataCursor cursor = new BaseDataCursor();
        if (item != null) {
            Atgroup group = AtGroupManager
                    .getGroupById(getContext(), item);
            if (group != null) {
                cursor.addData(group);
            }
        } else {
            ArrayList<Atgroup> groups = AtGroupManager
                    .getGroups(getContext());
            if (groups != null) {
                for (int i = 0, size = groups.size(); i < size; ++i) {
                    cursor.addData(groups.get(i));
                }
            }
        }
        return cursor;
    }
    
    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        throw new SQLException("not implemented");
    }

}
