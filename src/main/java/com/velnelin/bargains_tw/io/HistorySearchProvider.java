/*
 * Keeps search texts in a one-table SQLite database reached through two URIs: insert and delete go
 * through the single-text URI, and the distinct-text list is read through the plural one. Every
 * write notifies observers of the plural URI, and the query cursor watches that URI, so an open
 * list refreshes after an insert or delete. Updates are refused.
 */
package com.velnelin.bargains_tw.io;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Search history shared by every searchable screen. Each search adds a row, so the same text
 * may be stored more than once; the list shows each text once, newest first.
 */
public class HistorySearchProvider extends ContentProvider {

	public static final String AUTHORITY = "com.velnelin.bargains_tw.historysearch";

	private static final String DB_TABLE_HISTORY_SEARCH = "history_search";

	// used for the UriMatcher
	private static final int TEXT = 0;
	private static final int TEXTS = 1;

	public static final Uri TEXT_URI = Uri.parse("content://" + AUTHORITY + "/text");
	public static final Uri TEXTS_URI = Uri.parse("content://" + AUTHORITY + "/texts");

	/**
	 * Only the exact paths "text" and "texts" match. A URI with an id appended, such as the one
	 * insert returns, matches neither and is rejected by every method.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "text", TEXT);
		uriMatcher.addURI(AUTHORITY, "texts", TEXTS);
	}

	private HistorySearchDBHelper mHistorySearchDBHelper;

	@Override
	public boolean onCreate() {
		mHistorySearchDBHelper = new HistorySearchDBHelper(getContext());
		// Always true, since a freshly built helper is never null; the database file is only
		// opened on the first get...Database call.
		return (mHistorySearchDBHelper != null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		switch (uriMatcher.match(uri)) {
		case TEXT:
			SQLiteDatabase db = mHistorySearchDBHelper.getWritableDatabase();
			long rowId = db.insert(DB_TABLE_HISTORY_SEARCH, null, cv);
			// SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so
			// any positive id is a stored row.
			if (rowId > 0) {
				getContext().getContentResolver().notifyChange(TEXTS_URI, null);
				return Uri.withAppendedPath(TEXT_URI, String.valueOf(rowId));
			}
			throw new SQLException("Failed to insert search text into " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch (uriMatcher.match(uri)) {
		case TEXTS:
			SQLiteDatabase db = mHistorySearchDBHelper.getReadableDatabase();
			// MAX(_id) per searchText collapses repeated searches into one row carrying the id of
			// its latest use, so ordering by _id DESC lists texts by most recent use. For example,
			// rows 1 "tv", 2 "phone", 3 "tv" give "tv" (3), then "phone" (2). The caller's
			// projection, selection and sort order are ignored.
			Cursor cursor = db.rawQuery("SELECT MAX(_id) AS _id, searchText FROM "
					+ DB_TABLE_HISTORY_SEARCH + " GROUP BY searchText ORDER BY _id DESC", null);
			// Ties the cursor to TEXTS_URI so that the notifyChange calls in insert and delete
			// reach it.
			cursor.setNotificationUri(getContext().getContentResolver(), TEXTS_URI);
			return cursor;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
		case TEXT:
			SQLiteDatabase db = mHistorySearchDBHelper.getWritableDatabase();
			// The caller's selection decides which rows go, and a null selection removes them all.
			// Observers are notified even when nothing was deleted.
			int count = db.delete(DB_TABLE_HISTORY_SEARCH, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(TEXTS_URI, null);
			return count;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported");
	}

	private static class HistorySearchDBHelper extends SQLiteOpenHelper {
		private final static String DB_CREATE_HISTORY_SEARCH = "CREATE TABLE "
				+ DB_TABLE_HISTORY_SEARCH
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, searchText TEXT);";
		private final static String DB_DROP_HISTORY_SEARCH = "DROP TABLE IF EXISTS "
				+ DB_TABLE_HISTORY_SEARCH;

		/**
		 * Any rise of this number makes onUpgrade drop and recreate the table, discarding all
		 * stored history.
		 */
		private final static int DB_VERSION = 1;
		private final static String DB_NAME = "history_search.db";

		public HistorySearchDBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE_HISTORY_SEARCH);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < newVersion) {
				db.execSQL(DB_DROP_HISTORY_SEARCH);
				db.execSQL(DB_CREATE_HISTORY_SEARCH);
			}
		}
	}
}
