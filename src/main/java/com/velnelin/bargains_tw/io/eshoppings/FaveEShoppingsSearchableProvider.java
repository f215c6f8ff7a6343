/*
 * Serves read-only search queries over a local database of e-shopping items: Android search
 * suggestions and a filtered, sorted list of items. query routes each URI through the static
 * UriMatcher, runs raw SQL on the readable database from the shared helper, and copies the rows
 * into a MatrixCursor with the columns the caller expects, closing the source cursor afterwards.
 * For item lists, getItems builds a WHERE clause from comma-separated source and category filters
 * plus a title keyword. Its cursor is wrapped in FaveEShoppingsCursor, which presents nine derived
 * columns and fills some of them with extra per-row queries.
 */
package com.velnelin.bargains_tw.io.eshoppings;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.velnelin.bargains_tw.util.ParserUtils;
import com.velnelin.bargains_tw.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class FaveEShoppingsSearchableProvider extends ContentProvider {
	private static final String LOG_TAG = FaveEShoppingsSearchableProvider.class
			.getSimpleName();
	/**
	 * Shared by the two public URIs and every matcher pattern, so those URI forms change together
	 * if it changes.
	 */
	public static final String AUTHORITY = "com.velnelin.bargains_tw.faveeshoppingssearchable";
	private static final String DB_TABLE_ESHOPPINGS_CATEGORIES = "eshoppings_categories";
	private static final String DB_TABLE_ESHOPPINGS_ITEMS = "eshoppings_items";
	private static final String DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES = "eshoppings_item_categories";
	private static final String DB_TABLE_ESHOPPINGS_ITEM_IMAGES = "eshoppings_item_images";
	private static final String DB_TABLE_ESHOPPINGS_SOURCES = "eshoppings_sources";
	/**
	 * The trailing slash lets it be prefixed to SEARCH_SUGGEST_URI_PATH_QUERY in the matcher;
	 * query strips it again to compare it with the first path segment.
	 */
	private static final String FAVE_ESHOPPINGS_SEARCH_SUGGESTPATH = "fave_eshoppings/";
	/**
	 * Codes returned by uriMatcher.match; query has a case only for SEARCH_SUGGEST and
	 * SEARCH_ITEMS, so a SEARCH_ITEM URI reaches the default branch and throws
	 * IllegalArgumentException.
	 */
	private static final int SEARCH_SUGGEST = 0;
	private static final int SEARCH_ITEMS = 1;
	private static final int SEARCH_ITEM = 2;
	private FaveEShoppingsDBHelper mFaveEShoppingsDBHelper;

	public static final Uri SEARCH_ITEMS_URI = Uri.parse("content://"
			+ AUTHORITY + "/search_items");
	public static final Uri SEARCH_ITEM_URI = Uri.parse("content://"
			+ AUTHORITY + "/search_item");

	/**
	 * Column layout SearchManager reads for suggestions; the SEARCH_SUGGEST branch fills each row
	 * in this order.
	 */
	private static final String[] SUGGEST_COLUMN_NAMES = { "_ID",
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA, };

	/**
	 * Column layout of the cursor returned for SEARCH_ITEMS: a running row number under _ID,
	 * followed by the nine names of COLUMN_NAMES in the same order.
	 */
	private static final String[] FAVE_ESHOPPINGS_COLUMN_NAMES = { "_ID",
			"eid",
			"image_url",
			"pageviews",
			"title",
			"date_start",
			"date_end",
			"countdown",
			"categories",
			"fave"
		};

	/**
	 * Virtual column names exposed by FaveEShoppingsCursor; position i here is the number its
	 * getString switch handles, e.g. 4 is date_start and 7 is categories.
	 */
	private static final String[] COLUMN_NAMES = { 
			"eid",
			"image_url",
			"pageviews",
			"title",
			"date_start",
			"date_end",
			"countdown",
			"categories",
			"fave", };
	
	private static final UriMatcher uriMatcher;
	static {
		// Both the bare suggest path and one with an extra segment map to SEARCH_SUGGEST, so
		// fave_eshoppings/search_suggest_query and fave_eshoppings/search_suggest_query/sale are
		// both accepted.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, FAVE_ESHOPPINGS_SEARCH_SUGGESTPATH
				+ SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		uriMatcher.addURI(AUTHORITY, FAVE_ESHOPPINGS_SEARCH_SUGGESTPATH
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		// search_items takes its filters from selectionArgs, not from the path; search_item needs
		// exactly one more segment to match.
		uriMatcher.addURI(AUTHORITY, "search_items", SEARCH_ITEMS);
		uriMatcher.addURI(AUTHORITY, "search_item/*", SEARCH_ITEM);
	}

	@Override
	public boolean onCreate() {
		// query and the wrapper cursor both call getReadableDatabase on this one helper.
		mFaveEShoppingsDBHelper = new FaveEShoppingsDBHelper(getContext());
		return mFaveEShoppingsDBHelper != null;
	}

	/**
	 * No MIME type is reported, and insert, delete and update do nothing, returning null or 0, so
	 * the provider only answers reads.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// One readable database handle serves both branches; the source cursors opened from it are
		// closed before returning, and the MatrixCursor keeps its own rows.
		final SQLiteDatabase db = mFaveEShoppingsDBHelper.getReadableDatabase();
		Cursor resultCursor;
		int index;
		switch (uriMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			/*
			 * Creates the cursor of the table with search data information As
			 * used in SearchManager DB.
			 */

			// Creates cursor with the right column names
			MatrixCursor matrixCursor = new MatrixCursor(SUGGEST_COLUMN_NAMES);

			// get uri parts in the form of content://domain/parts
			List<String> pathSegments = uri.getPathSegments();
			// For a suggest URI the first segment is the suggest path without its trailing slash,
			// e.g. fave_eshoppings.
			String suggestPath = pathSegments.get(0);

			if (!suggestPath.equals(FAVE_ESHOPPINGS_SEARCH_SUGGESTPATH.substring(0, FAVE_ESHOPPINGS_SEARCH_SUGGESTPATH.length()-1))) { // make sure that suggestPath is indeed SEARCH_SUGGESTPATH
				Log.e(LOG_TAG, "Wrong suggestPath: " + suggestPath);
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
			// The term comes from selectionArgs[0] when given, otherwise from the last path
			// segment, and is wrapped for a substring LIKE match: sale becomes %sale%.
			String[] args = { "%" + (selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment()) + "%" };
			
			String queryFaveEshoppings = "SELECT * FROM "+ DB_TABLE_ESHOPPINGS_ITEMS
					+ " WHERE title LIKE ?";
			// Matches every item whose title contains the term, in whatever order SQLite returns
			// them.
			Cursor faveEshoppings = db.rawQuery(queryFaveEshoppings, args);
			try {
				/*
				 * Adds the rows to the matirx cursor		
				 */				
				
				int eidIndex = faveEshoppings.getColumnIndex("eid");
				int titleIndex = faveEshoppings.getColumnIndex("title");
				int dateStartIndex = faveEshoppings.getColumnIndex("date_start");
				int dateEndIndex = faveEshoppings.getColumnIndex("date_end");
				
				index = 0;
				// Each suggestion row gets a sequential _ID from 0, the title, a countdown text
				// computed from the start and end dates, and intent data of the form eid/title,
				// e.g. 42/Summer Sale.
				while (faveEshoppings.moveToNext()) {
					
					matrixCursor.addRow(new Object[] {index,
							faveEshoppings.getString(titleIndex),
							UIUtils.getEShoppingsDateCountdown(faveEshoppings.getLong(dateStartIndex), 
									faveEshoppings.getLong(dateEndIndex)),
							faveEshoppings.getString(eidIndex) + "/" + faveEshoppings.getString(titleIndex) });
					index++;
				}
			} finally {
				// Done in finally so the cursor is released even if a UIUtils call throws
				// mid-loop.
				faveEshoppings.close();
			}

			resultCursor = matrixCursor;
			break;

		case SEARCH_ITEMS:
			matrixCursor = new MatrixCursor(FAVE_ESHOPPINGS_COLUMN_NAMES);
			
			// Only three sort keys are recognised; any other value leaves orderBy empty, which
			// getItems turns into no ORDER BY. sortOrder must be non-null, since equals is called
			// on it.
			String orderBy = "";
			if (sortOrder.equals("newest")) {
				orderBy = "updated_at DESC";
			} else if (sortOrder.equals("starttime")) {
				orderBy = "date_start ASC";
			} else if (sortOrder.equals("endtime")) {
				orderBy = "date_end ASC";
			}
			// selectionArgs needs at least three entries, in this order: title keyword,
			// comma-separated categories, comma-separated sources. The cast relies on rawQuery
			// returning an SQLiteCursor.
			Cursor cursor = new FaveEShoppingsCursor((SQLiteCursor) getItems(db, 
					selectionArgs[0],
					selectionArgs[1], 
					selectionArgs[2],
					orderBy));

			
			// These indexes come from the wrapper's getColumnIndex, so they are positions in
			// COLUMN_NAMES (eid is 0, fave is 8), not columns of the SQL result.
			int eidIndex = cursor.getColumnIndex("eid");
	    	int titleIndex = cursor.getColumnIndex("title");
	    	int dateStartIndex = cursor.getColumnIndex("date_start");
	    	int dateEndIndex = cursor.getColumnIndex("date_end");
	    	int countdownIndex = cursor.getColumnIndex("countdown");
	    	int faveIndex = cursor.getColumnIndex("fave");
	    	int categoriesIndex = cursor.getColumnIndex("categories");
	    	int imageUrlIndex = cursor.getColumnIndex("image_url");
	    	int pageviewsIndex = cursor.getColumnIndex("pageviews");

			index = 0;
			try {
				while (cursor.moveToNext()) {
					
					// Values are written in FAVE_ESHOPPINGS_COLUMN_NAMES order. The dates are read
					// as raw longs through the wrapper's getLong and formatted here. image_url,
					// countdown and categories are computed by the wrapper's getString, and the
					// image and categories reads each run their own query per row.
					matrixCursor.addRow(new Object[] {index,
							cursor.getString(eidIndex),
							cursor.getString(imageUrlIndex),
							cursor.getString(pageviewsIndex),
							cursor.getString(titleIndex),
							UIUtils.getDateString(cursor.getLong(dateStartIndex)),
							UIUtils.getDateString(cursor.getLong(dateEndIndex)),
							cursor.getString(countdownIndex),
							cursor.getString(categoriesIndex),
							cursor.getString(faveIndex)							
					});
					index++;
				}
				
			} finally {
				// Closing the wrapper closes the wrapped SQLiteCursor.
				cursor.close();
			}
			resultCursor = matrixCursor;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return resultCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * Joins items to their source, their category links and the categories, filters the result and
	 * returns the raw cursor. Values are added to arguments in the same order as their
	 * placeholders appear: sources, then categories, then the keyword.
	 */
	private Cursor getItems(SQLiteDatabase db, String selectionString, String selectionCategories,
			String selectionSources, String sortOrder) {
		String query = "SELECT e.*, c.alias as category FROM "
				+ DB_TABLE_ESHOPPINGS_ITEMS
				+ " as e INNER JOIN "
				+ DB_TABLE_ESHOPPINGS_SOURCES
				+ " as s"
				+ " ON s.alias = e.source_alias INNER JOIN "
				+ DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES
				+ " as ec"
				+ " ON e.eid = ec.eid INNER JOIN "
				+ DB_TABLE_ESHOPPINGS_CATEGORIES
				+ " as c"
				+ " ON c.alias = ec.calias";
		
		// The category join gives one row per item and category, and grouping by eid makes each
		// item appear once.
		String groupBy = " GROUP BY e.eid";
		// An empty sort order leaves the result unordered
		String orderBy = sortOrder.equals("") ? "" : " ORDER BY " + sortOrder;
		ArrayList<String> arguments = new ArrayList<String>();
		
		String where = "";
		String whereSources = "";
		String whereCategories = "";
		
		// Process selectionSources
		{
			// A single value that is empty or all adds no source filter. Two values a and b give
			// (e.source_alias = ? OR e.source_alias = ?) with arguments a and b; in a list of two
			// or more, all is compared literally.
			String[] sources = ParserUtils.splitComma(selectionSources);
			if (sources.length == 1) {
				if (!sources[0].equals("") && !sources[0].equals("all")) {
					whereSources = "(e.source_alias = ?)";
					arguments.add(sources[0]);
				}
			} else {
				whereSources = "(e.source_alias = ?";
				arguments.add(sources[0]);
				for (int i = 1; i < sources.length; i++) {
					whereSources += " OR e.source_alias = ?";
					arguments.add(sources[i]);
				}
				whereSources += ")";
			}
		}
		
		// Process selectionCategories
		{
			// Categories follow the same rules and are compared with the category alias selected
			// from c.alias, e.g. one value food gives (category = ?).
			String[] categories = ParserUtils.splitComma(selectionCategories);
			if (categories.length == 1) {
				if (!categories[0].equals("") && !categories[0].equals("all")) {
					whereCategories = "(category = ?)";
					arguments.add(categories[0]);
				}
			} else {
				whereCategories = "(category = ?";
				arguments.add(categories[0]);
				for (int i = 1; i < categories.length; i++) {
					whereCategories += " OR category = ?";
					arguments.add(categories[i]);
				}
				whereCategories += ")";
			}
		}
		
		// The source and category groups are joined with AND; when both are empty, the keyword
		// alone starts the WHERE clause.
		if (!whereSources.equals("") && !whereCategories.equals("")) {
			where = " WHERE " + whereSources + " AND " + whereCategories;
		} else if (!whereSources.equals("") && whereCategories.equals("")) {
			where = " WHERE " + whereSources;
		} else if (whereSources.equals("") && !whereCategories.equals("")) {
			where = " WHERE " + whereCategories;
		}
		
		// Process selectionString
		{
			// Append where clause to search by keyword
			{
				// The keyword filter is always added, so an empty keyword becomes %% and matches
				// every non-null title.
				if (where.equals("")) {
					where += " WHERE e.title LIKE ?";
				} else {
					where += " AND e.title LIKE ?";
				}
				arguments.add("%"+selectionString+"%");
			}
		}
		
		String[] args = new String[arguments.size()];
		arguments.toArray(args);
		
		// Example: sources a,b, category food, keyword sale and sort date_start ASC give ... WHERE
		// (e.source_alias = ? OR e.source_alias = ?) AND (category = ?) AND e.title LIKE ? GROUP
		// BY e.eid ORDER BY date_start ASC, with arguments a, b, food, %sale%.
		String sql = query + where + groupBy + orderBy;
		Cursor result = db.rawQuery(sql, args);
		return result;
	}

	/**
	 * Wraps the SQLiteCursor from getItems and presents the nine columns of COLUMN_NAMES,
	 * computing their values from the current row. Movement, position, extras and observer calls
	 * go straight to the wrapped cursor. Getters other than getString and getLong pass their index
	 * on unchanged, so there it names a column of the SQL result.
	 */
	private class FaveEShoppingsCursor implements Cursor {
		SQLiteCursor mCursor;
		
		public FaveEShoppingsCursor(SQLiteCursor cursor) {
			mCursor = cursor;
		}

		@Override
		public String getColumnName(int index) {
			return COLUMN_NAMES[index];
		}

		@Override
		public boolean isClosed() {
			return mCursor.isClosed();
		}
		
		/**
		 * Returns the url of the first image row for the item, or an empty string when it has
		 * none; runs a fresh query on every call.
		 */
		private String getItemImageUrl(String eid) {
			
			SQLiteDatabase db = mFaveEShoppingsDBHelper.getReadableDatabase();
			String queryItemImage = "SELECT url"
					+ " FROM "
					+ DB_TABLE_ESHOPPINGS_ITEM_IMAGES
					+ " WHERE eid = ?";
			
			Cursor cursor = db.rawQuery(queryItemImage, new String[] {eid});
			int urlIndex = cursor.getColumnIndex("url");
			try {
				if (cursor.moveToNext()) {
					return cursor.getString(urlIndex);
				}
			} finally {
				cursor.close();
			}
			return "";
		}
		
		/**
		 * Collects the titles of the categories linked to the item and joins them with a comma and
		 * a space, e.g. Food, Travel.
		 */
		private String getItemCategories(String eid) {
	    	
	    	SQLiteDatabase db = mFaveEShoppingsDBHelper.getReadableDatabase();
	    	String sql = "SELECT c.title FROM " + DB_TABLE_ESHOPPINGS_CATEGORIES + " as c " +
	    			"INNER JOIN " +  DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES + " as bc " +
	    			"ON c.alias == bc.calias" +
	    			" WHERE bc.eid = ?";
	    	Cursor categories = db.rawQuery(sql, new String[] {eid});
	    	int columnIndex = categories.getColumnIndex("title");
	    	ArrayList<String> result = new ArrayList<String>();
	    	try {
				while (categories.moveToNext()) {
					result.add(categories.getString(columnIndex));
				}
			} finally {
				categories.close();
			}
	    	return ParserUtils.joinString(result, ", ");
	    }
		
		@Override
		public String getString(int column) {
			// Positions in the wrapped SQL result are looked up on every call, because column here
			// is a COLUMN_NAMES position.
			int eidIndex = mCursor.getColumnIndex("eid");
			int titleIndex = mCursor.getColumnIndex("title");
	    	int dateStartIndex = mCursor.getColumnIndex("date_start");
	    	int dateEndIndex = mCursor.getColumnIndex("date_end");
	    	int pageviewsIndex = mCursor.getColumnIndex("pageviews");
			String result;

			switch (column) {
			case 0:
				result = mCursor.getString(eidIndex);
				break;
			// The image url and the categories (case 7) are not in the joined result; extra
			// queries fetch them for the current eid.
			case 1:
				result = this.getItemImageUrl(mCursor.getString(eidIndex));
				break;
			case 2:
				result = mCursor.getString(pageviewsIndex);
				break;
			case 3:
				result = mCursor.getString(titleIndex);
				break;
			case 4:
				result = UIUtils.getDateString(mCursor.getLong(dateStartIndex));
				break;
			case 5:
				result = UIUtils.getDateString(mCursor.getLong(dateEndIndex));
				break;
			// countdown is derived from the two dates rather than stored.
			case 6:
				result = UIUtils.getEShoppingsDateCountdown(mCursor.getLong(dateStartIndex), 
							mCursor.getLong(dateEndIndex));
				break;
			case 7:
				result = this.getItemCategories(mCursor.getString(eidIndex));
				break;
			case 8:
				// The fave column holds the same fixed string for every row.
				result = "tag_60x60_yellow"; 
				break;

			// Positions outside 0 to 8 give an empty string.
			default:
				result = "";
			}
			return result;
		}
		
		@Override
		public long getLong(int column) {
			// Only the two date columns have numeric values: 4 and 5 return the stored date_start
			// and date_end, and any other column gives 0.
			int dateStartIndex = mCursor.getColumnIndex("date_start");
	    	int dateEndIndex = mCursor.getColumnIndex("date_end");
			long result;
			
			switch (column) {
			case 4:
				result = mCursor.getLong(dateStartIndex);
				break;
			case 5:
				result = mCursor.getLong(dateEndIndex);
				break;

			default:
				result = 0;
				break;
			}
			
			return result;
		}
		
		@Override
		public void close() {
			mCursor.close();
		}

		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
			mCursor.copyStringToBuffer(columnIndex, buffer);
		}

		@Override
		public void deactivate() {
			mCursor.deactivate();
		}

		@Override
		public byte[] getBlob(int columnIndex) {
			return mCursor.getBlob(columnIndex);
		}

		@Override
		public int getColumnCount() {
			// Reports the nine virtual columns, not the column count of the SQL result.
			return COLUMN_NAMES.length;
		}

		@Override
		public int getColumnIndex(String columnName) {
			// Linear search over COLUMN_NAMES; a name not in the list returns 0, the eid position.
			for (int i = 0; i < COLUMN_NAMES.length; i++) {
				if (COLUMN_NAMES[i].equals(columnName)) {
					return i;
				}
			}
			return 0;
		}

		@Override
		public int getColumnIndexOrThrow(String columnName)
				throws IllegalArgumentException {
			// Gives the same result as getColumnIndex, so an unknown name yields 0 and no
			// exception.
			return getColumnIndex(columnName);
		}

		@Override
		public String[] getColumnNames() {
			return COLUMN_NAMES;
		}

		@Override
		public int getCount() {
			return mCursor.getCount();
		}

		@Override
		public double getDouble(int columnIndex) {
			return mCursor.getDouble(columnIndex);
		}

		@Override
		public void setExtras(Bundle extras) {
			mCursor.setExtras(extras);
		}

		@Override
		public Bundle getExtras() {
			return mCursor.getExtras();
		}

		@Override
		public float getFloat(int columnIndex) {
			return mCursor.getFloat(columnIndex);
		}

		@Override
		public int getInt(int columnIndex) {
			return mCursor.getInt(columnIndex);
		}


		@Override
		public int getPosition() {
			return mCursor.getPosition();
		}

		@Override
		public short getShort(int columnIndex) {
			return mCursor.getShort(columnIndex);
		}

		@Override
		public int getType(int columnIndex) {
			// column is only string right now
			return FIELD_TYPE_STRING;
		}

		@Override
		public boolean getWantsAllOnMoveCalls() {
			return mCursor.getWantsAllOnMoveCalls();
		}

		@Override
		public boolean isAfterLast() {
			return mCursor.isAfterLast();
		}

		@Override
		public boolean isBeforeFirst() {
			return mCursor.isBeforeFirst();
		}

		@Override
		public boolean isFirst() {
			return mCursor.isFirst();
		}

		@Override
		public boolean isLast() {
			return mCursor.isLast();
		}

		@Override
		public boolean isNull(int columnIndex) {
			return mCursor.isNull(columnIndex);
		}

		@Override
		public boolean move(int offset) {
			return mCursor.move(offset);
		}

		@Override
		public boolean moveToFirst() {
			return mCursor.moveToFirst();
		}

		@Override
		public boolean moveToLast() {
			return mCursor.moveToLast();
		}

		@Override
		public boolean moveToNext() {
			return mCursor.moveToNext();
		}

		@Override
		public boolean moveToPosition(int position) {
			return mCursor.moveToPosition(position);
		}

		@Override
		public boolean moveToPrevious() {
			return mCursor.moveToPrevious();
		}

		@Override
		public void registerContentObserver(ContentObserver observer) {
			mCursor.registerContentObserver(observer);

		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mCursor.registerDataSetObserver(observer);
		}

		@Override
		public boolean requery() {
			return mCursor.requery();
		}

		@Override
		public Bundle respond(Bundle extras) {
			return mCursor.respond(extras);
		}

		@Override
		public void setNotificationUri(ContentResolver cr, Uri uri) {
			mCursor.setNotificationUri(cr, uri);
		}

		@Override
		public void unregisterContentObserver(ContentObserver observer) {
			mCursor.unregisterContentObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mCursor.unregisterDataSetObserver(observer);
		}

		@Override
		public Uri getNotificationUri() {
			return mCursor.getNotificationUri();
		}

	}

}
