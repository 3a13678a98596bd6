package com.bradevo.headphonecontroller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stub content provider used with the sync adapter framework. It stores
 * nothing and only answers the type queries.
 */
public class Sync_FeedProvider extends ContentProvider {
    /** URI ID for route: /entries */
    private static final int                ROUTE_ENTRIES    = 1;
    /** URI ID for route: /entries/{ID} */
    private static final int                ROUTE_ENTRIES_ID = 2;
    /** UriMatcher, used to decode incoming URIs. */
    private static final UriMatcher         uriMatcher;
    static {
	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	uriMatcher.addURI("com.bradevo.headphonecontroller", "entries", ROUTE_ENTRIES);
	uriMatcher.addURI("com.bradevo.headphonecontroller", "entries/*", ROUTE_ENTRIES_ID);
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
	// Unmatched URIs throw instead of returning a type.
	final int match = uriMatcher.match(uri);
	switch (match) {
	case ROUTE_ENTRIES:
	    return "vnd.android.cursor.dir/vnd.basicsyncadapter.entries";
	case ROUTE_ENTRIES_ID:
	    return "vnd.android.cursor.item/vnd.basicsyncadapter.entry";
	default:
	    throw new UnsupportedOperationException("Unknown uri: " + uri);
	}
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
	return true;
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	// No data is kept: query and insert return null, and delete and update report zero rows.
	return null;
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
	return null;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
	return 0;
    }

    /** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
	return 0;
    }

    @Override
    public int hashCode() {
	return super.hashCode();
    }

}
