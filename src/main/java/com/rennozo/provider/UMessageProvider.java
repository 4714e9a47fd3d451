/*
 * Exposes message lists for four folders, plus an online path, as cursors of strings. Rows are
 * returned only when the caller passes the exact selection "latest", and selectionArgs go to
 * MessageUtil unchanged. All paths share one MIME type. A single emptyCursor instance is returned
 * in each case that yields no data, and no cursor here is registered for change notification.
 */
package com.rennozo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.rennozo.business.MessageUtil;
import com.rennozo.ui.builder.BaseDataCursor;
import com.rennozo.util.Log;

import java.util.ArrayList;

/**
 * Read-only provider for authority com.rennozo.UMessage. Each row is one string from
 * MessageUtil.queryMessages. Insert, update and delete always throw SQLException.
 */
public class UMessageProvider extends ContentProvider {

    private static final String TAG = "RennoZo."
            + UMessageProvider.class.getSimpleName();
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    private static final int INBOX_ALL = 1;
    private static final int INBOX_UNREAD = 2;
    private static final int ARCHIVE = 3;
    private static final int TRASH = 4;
    private static final int ONLINE = 5;

    static {
        uriMatcher.addURI("com.rennozo.UMessage", "inbox/all", INBOX_ALL);
        uriMatcher.addURI("com.rennozo.UMessage", "inbox/unread", INBOX_UNREAD);
        uriMatcher.addURI("com.rennozo.UMessage", "archive", ARCHIVE);
        uriMatcher.addURI("com.rennozo.UMessage", "trash", TRASH);
        uriMatcher.addURI("com.rennozo.UMessage", "online", ONLINE);
    }

    /**
     * One instance handed to every caller that gets no rows, so any state set on it by one caller
     * is seen by the others; this class never adds to it.
     */
    private final BaseDataCursor emptyCursor = new BaseDataCursor();
    
    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        throw new SQLException("not implemented");
    }

    @Override
    public String getType(Uri arg0) {
        // All five codes share one dir MIME type, since no item form is registered.
        switch (uriMatcher.match(arg0)) {
        case INBOX_ALL:
        case INBOX_UNREAD:
        case ARCHIVE:
        case TRASH:
        case ONLINE:
            return "vnd.android.cursor.dir/vnd.com.rennozo.umessage";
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
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if(Log.D()){
            Log.d(TAG, "query uri="+uri);
        }
        // Currently support latest only
        BaseDataCursor cursor = null;
        // The selection check comes before URI matching, so any other selection, including null,
        // returns the empty cursor even for an unknown URI that would otherwise throw.
        if(!"latest".equals(selection)){
            cursor = emptyCursor;
        }else{
            switch (uriMatcher.match(uri)) {
            // Each folder URI maps to a folder type from 1 to 4 in registration order, while the
            // online path returns no rows.
            case INBOX_ALL:
                cursor = queryInbox(1, selectionArgs);
                break;
            case INBOX_UNREAD:
                cursor = queryInbox(2, selectionArgs);
                break;
            case ARCHIVE:
                cursor = queryInbox(3, selectionArgs);
                break;
            case TRASH:
                cursor = queryInbox(4, selectionArgs);
                break;
            case ONLINE:
                cursor = emptyCursor;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        return cursor;
    }

    private BaseDataCursor queryInbox(int folderType, String[] selectionArgs) {
        // The 1 and 0 arguments are the same for every folder; a null result maps to the shared
        // empty cursor rather than a new one.
        ArrayList<String> bytes = MessageUtil.queryMessages(getContext(), folderType, selectionArgs, 1, 0);
        if(bytes == null) return emptyCursor;
        BaseDataCursor cursor = new BaseDataCursor();
        // Strings are added in the order MessageUtil returned them.
        for(int i=0, size=bytes.size(); i<size; ++i){
            cursor.addString(bytes.get(i));
        }
        return cursor;
    }
    
    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        throw new SQLException("not implemented");
    }

}
