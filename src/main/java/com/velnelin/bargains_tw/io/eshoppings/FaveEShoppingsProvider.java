/*
 * Serves the favourite shopping-item database through a content provider whose URIs sit under
 * AUTHORITY. Each public operation matches the URI against uriMatcher, then runs SQL on tables
 * that FaveEShoppingsDBHelper holds. insert upserts single items and their images. bulkInsert
 * upserts batches of items, categories and sources, and replaces an item's image, category and
 * link rows. delete removes one item or all expired items, together with their dependent rows. The
 * item list query filters and searches in getItems and wraps the result in FaveEShoppingsCursor,
 * which exposes the fixed columns of COLUMN_NAMES and builds each value on demand; onCreate must
 * run first, since every method reads mFaveEShoppingsDBHelper.
 */
package com.velnelin.bargains_tw.io.eshoppings;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.velnelin.bargains_tw.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * 我的購物
 */
public class FaveEShoppingsProvider extends ContentProvider {
	/**
	 * Tag built from the simple class name, for log output.
	 */
	private static final String					LOG_TAG					= FaveEShoppingsProvider.class
																				.getSimpleName();

	/**
	 * Set in onCreate and shared by every operation; each call asks it for a readable or writable
	 * database instead of holding one open itself.
	 */
	private FaveEShoppingsDBHelper				mFaveEShoppingsDBHelper;

	/**
	 * Host part of every URI below and of each uriMatcher pattern; the provider's manifest entry
	 * must use the same string for resolvers to reach it.
	 */
	public static final String					AUTHORITY				= "com.velnelin.bargains_tw.faveeshoppings";

	/* Database table names */
	private static final String					DB_TABLE_ESHOPPINGS_ITEMS	= "eshoppings_items";

	/**
	 * Image rows are identified by eid, title and url together; insert upserts on that triple and
	 * bulkInsert replaces every row of one eid.
	 */
	private static final String					DB_TABLE_ESHOPPINGS_ITEM_IMAGES	= "eshoppings_item_images";

	/**
	 * Links an eid to category aliases through its calias column; getItems and getItemCategories
	 * both join on it.
	 */
	private static final String					DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES	= "eshoppings_item_categories";

	/**
	 * Per-item link rows, replaced as a set by bulkInsert and read by query, both keyed on eid.
	 */
	private static final String					DB_TABLE_ESHOPPINGS_ITEM_LINKS	= "eshoppings_item_links";

	/**
	 * Category rows, upserted by alias; their title column is what getItemCategories reports.
	 */
	private static final String					DB_TABLE_ESHOPPINGS_CATEGORIES	= "eshoppings_categories";

	/**
	 * Source rows keyed by alias; getItems keeps only items whose source_alias has a row here.
	 */
	private static final String					DB_TABLE_ESHOPPINGS_SOURCES	= "eshoppings_sources";

	/* URI pattern ids */
	private static final int					ITEMS					= 0;

	/**
	 * Codes returned by uriMatcher.match; each operation's switch picks its branch from them, and
	 * a URI matching no pattern falls to the default case.
	 */
	private static final int					ITEM					= 1;

	private static final int					ITEM_IMAGES				= 2;

	private static final int					ITEM_IMAGE					= 3;

	private static final int					ITEM_CATEGORIES			= 4;

	private static final int					ITEM_LINKS		= 5;

	/**
	 * Handled only by delete, which purges expired items; insert and query throw for it.
	 */
	private static final int					OUTDATED				= 6;

	private static final int					CATEGORIES			= 7;

	/**
	 * No switch in this class has a case for this code or SOURCE, so insert and query throw, and
	 * delete and update return 0, for such URIs.
	 */
	private static final int					CATEGORY				= 8;

	private static final int					SOURCES			= 9;

	private static final int					SOURCE				= 10;

	/**
	 * Target of bulkInsert for item batches and of query for the filtered list; ids come from the
	 * values or selection arguments, not the path.
	 */
	public static final Uri						ITEMS_URI				= Uri.parse("content://"
																				+ AUTHORITY + "/items");

	/**
	 * URIs ending in a slash take an eid appended by the caller: ITEM_URI plus "42" gives
	 * .../item/42, whose last path segment every operation reads as the id.
	 */
	public static final Uri						ITEM_URI				= Uri.parse("content://"
																				+ AUTHORITY + "/item/");

	public static final Uri						ITEM_IMAGES_URI			= Uri.parse("content://"
																				+ AUTHORITY
																				+ "/item_images/");

	public static final Uri						ITEM_IMAGE_URI			= Uri.parse("content://"
																				+ AUTHORITY
																				+ "/item_image/");

	public static final Uri						ITEM_CATEGORIES_URI		= Uri.parse("content://"
																				+ AUTHORITY
																				+ "/item_categories/");

	public static final Uri						ITEM_LINKS_URI		= Uri.parse("content://"
																				+ AUTHORITY
																				+ "/item_links/");

	/**
	 * delete on this URI purges items whose end or expiry date has passed.
	 */
	public static final Uri						OUTDATED_URI			= Uri.parse("content://"
																				+ AUTHORITY
																				+ "/outdated");

	public static final Uri						CATEGORIES_URI		= Uri.parse("content://"
																				+ AUTHORITY
																				+ "/categories");

	public static final Uri						SOURCES_URI		= Uri.parse("content://"
																				+ AUTHORITY
																				+ "/sources");

	/**
	 * Virtual columns that FaveEShoppingsCursor exposes; an entry's array index is the column
	 * number its getString and getLong switch on, so reordering entries changes what each index
	 * returns.
	 */
	private static final String[]				COLUMN_NAMES			= new String[] {
																				"eid",
																				"image_url",
																				"pageviews",
																				"title",
																				"date_start",
																				"date_end",
																				"countdown",
																				"categories",
																				"fave" };

	private static final UriMatcher				uriMatcher				= new UriMatcher(
																				UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "items", ITEMS);
		// "*" matches one path segment of any text, so item/42 maps to ITEM while a bare "item"
		// path matches nothing.
		uriMatcher.addURI(AUTHORITY, "item/*", ITEM);
		uriMatcher.addURI(AUTHORITY, "item_images/*", ITEM_IMAGES);
		uriMatcher.addURI(AUTHORITY, "item_image/*", ITEM_IMAGE);
		uriMatcher.addURI(AUTHORITY, "item_categories/*", ITEM_CATEGORIES);
		uriMatcher.addURI(AUTHORITY, "item_links/*", ITEM_LINKS);

		uriMatcher.addURI(AUTHORITY, "outdated", OUTDATED);

		uriMatcher.addURI(AUTHORITY, "categories", CATEGORIES);
		// The list path and the path with a trailing segment map to different codes.
		uriMatcher.addURI(AUTHORITY, "categories/*", CATEGORY);

		uriMatcher.addURI(AUTHORITY, "sources", SOURCES);
		uriMatcher.addURI(AUTHORITY, "sources/*", SOURCE);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreate() {
		// A constructor never yields null, so this reports true whenever the helper is built
		// without an exception.
		mFaveEShoppingsDBHelper = new FaveEShoppingsDBHelper(getContext());
		return mFaveEShoppingsDBHelper != null;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mFaveEShoppingsDBHelper.getWritableDatabase();

		// Only ITEM and ITEM_IMAGE are accepted; any other URI, including the list URIs, throws
		// IllegalArgumentException.
		switch (uriMatcher.match(uri)) {
		case ITEM: {
			String id = uri.getLastPathSegment();
			String sql = "SELECT eid FROM " + DB_TABLE_ESHOPPINGS_ITEMS;
			String whereClause = " WHERE eid = ?";
			// The existence check on the path's eid decides between insert and update, making this
			// call an upsert keyed on that eid.
			Cursor c = db.rawQuery(sql + whereClause, new String[] { id });
			try {
				if (!c.moveToFirst()) {
					long rowId = db.insert(DB_TABLE_ESHOPPINGS_ITEMS, null, values);
					// SQLiteDatabase.insert returns -1 on failure; observers of this URI are told
					// only when a positive row id comes back.
					if (rowId > 0) {
						getContext().getContentResolver().notifyChange(uri, null);
						return uri;
					}
				} else {
					// update returns the number of changed rows, not a row id; zero falls through
					// to the SQLException below.
					long rowId = db.update(DB_TABLE_ESHOPPINGS_ITEMS, values, "eid = ?",
							new String[] { id });
					if (rowId > 0) {
						getContext().getContentResolver().notifyChange(uri, null);
						return uri;
					}
				}
			} finally {
				c.close();
			}
			// Reached when neither branch wrote a row.
			throw new SQLException("Failed to insert eShopping item row into " + uri);
		}

		case ITEM_IMAGE: {
			String id = uri.getLastPathSegment();
			String sql = "SELECT title FROM "
					+ DB_TABLE_ESHOPPINGS_ITEM_IMAGES;
			// The image row is matched on all three values, so values must carry title and url
			// alongside whatever else is stored.
			String whereClause = " WHERE eid = ?" + " AND "
					+ "title = ?" + " AND " + "url = ?";
			Cursor c = db.rawQuery(
					sql + whereClause,
					new String[] { id, values.getAsString("title"),
							values.getAsString("url") });
			try {
				if (!c.moveToFirst()) {
					long rowId = db.insert(DB_TABLE_ESHOPPINGS_ITEM_IMAGES, null, values);
					if (rowId > 0) {
						getContext().getContentResolver().notifyChange(uri, null);
						return uri;
					}
				} else {
					long rowId = db.update(DB_TABLE_ESHOPPINGS_ITEM_IMAGES, values,
							"eid = ? AND title = ? AND url = ?",
							new String[] { id, values.getAsString("title"),
									values.getAsString("url") });
					if (rowId > 0) {
						getContext().getContentResolver().notifyChange(uri, null);
						return uri;
					}
				}
			} finally {
				c.close();
			}
			throw new SQLException("Failed to insert image info of eShopping item row into " + uri);
		}

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
		SQLiteDatabase db = mFaveEShoppingsDBHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case ITEMS: {
			// One transaction holds the whole loop, so readers see the batch only after
			// endTransaction commits it.
			db.beginTransaction();
			Iterator<ContentValues> iter = Arrays.asList(valuesArray).iterator();
			while (iter.hasNext()) {
				ContentValues values = iter.next();
				// Each entry supplies its own eid and picks insert or update for itself; a batch
				// holding the same eid twice inserts the first entry, then updates that row with
				// the second.
				String id = values.getAsString("eid");

				Cursor c = null;
				c = db.rawQuery("SELECT eid FROM "
						+ DB_TABLE_ESHOPPINGS_ITEMS + " WHERE eid = ?",
						new String[] { id });
				try {
					if (!c.moveToNext()) {
						db.insert(DB_TABLE_ESHOPPINGS_ITEMS, null, values);
					} else {
						db.update(DB_TABLE_ESHOPPINGS_ITEMS, values, "eid = ?",
								new String[] { id });
					}
				} finally {
					c.close();
				}
			}

			// setTransactionSuccessful must precede endTransaction; without it every write in the
			// batch is rolled back.
			db.setTransactionSuccessful();
			db.endTransaction();
			break;
		}

		case ITEM_IMAGES:{
			// The path's eid selects the rows to clear, but inserted rows take their eid from each
			// ContentValues, so callers must put the same eid there for the set to be replaced.
			String id = uri.getLastPathSegment();
			
			// 刪除舊資料
			String CLAUSE_WHERE_ID = "eid = ?";
			// This delete runs before beginTransaction, so it commits on its own before any new
			// row is added.
			db.delete(DB_TABLE_ESHOPPINGS_ITEM_IMAGES, CLAUSE_WHERE_ID, new String[] {
					id });
			
			// 新增新的資料
			db.beginTransaction();
			
			Iterator<ContentValues> iter = Arrays.asList(valuesArray).iterator();
			while (iter.hasNext()) {
				ContentValues values = iter.next();
				// Plain inserts with no existence check; after the delete above, the batch becomes
				// the item's full image set.
				db.insert(DB_TABLE_ESHOPPINGS_ITEM_IMAGES, null, values);
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			break;
		}

		case ITEM_CATEGORIES:{
			// Same clear-then-insert replacement as for images, applied to the item's category
			// links.
			String id = uri.getLastPathSegment();
			
			// 刪除舊資料
			String CLAUSE_WHERE_ID = "eid = ?";
			db.delete(DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES, CLAUSE_WHERE_ID, new String[] {
					id });
			
			// 新增新的資料
			db.beginTransaction();
			
			Iterator<ContentValues> iter = Arrays.asList(valuesArray).iterator();
			while (iter.hasNext()) {
				ContentValues values = iter.next();
				db.insert(DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES, null, values);
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			break;
		}

		case ITEM_LINKS:{
			// Same clear-then-insert replacement, applied to the item's links.
			String id = uri.getLastPathSegment();
			
			// 刪除舊資料
			String CLAUSE_WHERE_ID = "eid = ?";
			db.delete(DB_TABLE_ESHOPPINGS_ITEM_LINKS, CLAUSE_WHERE_ID, new String[] {
					id });
			
			// 新增新的資料
			db.beginTransaction();
			
			Iterator<ContentValues> iter = Arrays.asList(valuesArray).iterator();
			while (iter.hasNext()) {
				ContentValues values = iter.next();
				db.insert(DB_TABLE_ESHOPPINGS_ITEM_LINKS, null, values);
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			break;
		}

		case CATEGORIES:{
			db.beginTransaction();
			Iterator<ContentValues> iter = Arrays.asList(valuesArray).iterator();
			while (iter.hasNext()) {
				ContentValues values = iter.next();
				// Categories upsert on alias rather than an id: a new alias adds a row, a known
				// alias overwrites its row with the entry's values.
				String alias = values.getAsString("alias");
				
				Cursor c = null;
				c = db.rawQuery("SELECT title, alias FROM "
						+ DB_TABLE_ESHOPPINGS_CATEGORIES + " WHERE alias = ?",
						new String[] { alias });
				try {
					if (!c.moveToNext()) {
						db.insert(DB_TABLE_ESHOPPINGS_CATEGORIES, null, values);
					} else {
						db.update(DB_TABLE_ESHOPPINGS_CATEGORIES, values, "alias = ?",
								new String[] {values.getAsString("alias")});
					}
				} finally {
					c.close();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			break;
		}

		// Same alias-keyed upsert as CATEGORIES, against the sources table.
		case SOURCES:{
			db.beginTransaction();
			Iterator<ContentValues> iter = Arrays.asList(valuesArray).iterator();
			while (iter.hasNext()) {
				ContentValues values = iter.next();
				String alias = values.getAsString("alias");
				
				Cursor c = null;
				c = db.rawQuery("SELECT title, alias FROM "
						+ DB_TABLE_ESHOPPINGS_SOURCES + " WHERE alias = ?",
						new String[] { alias });
				try {
					if (!c.moveToNext()) {
						db.insert(DB_TABLE_ESHOPPINGS_SOURCES, null, values);
					} else {
						db.update(DB_TABLE_ESHOPPINGS_SOURCES, values, "alias = ?",
								new String[] {values.getAsString("alias")});
					}
				} finally {
					c.close();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			break;
		}

		default:
			throw new UnsupportedOperationException("unsupported uri: " + uri);
		}
		// Every accepted URI reaches this return, so callers get 0 whatever was written, and
		// bulkInsert sends no change notification.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mFaveEShoppingsDBHelper.getWritableDatabase();

		// Only ITEM and OUTDATED remove rows; selection and selectionArgs are ignored, and any
		// other URI returns 0 with nothing removed.
		switch (uriMatcher.match(uri)) {
		case ITEM: {
			String id = uri.getLastPathSegment();
			String where = "eid = ?";
			
			// Each eid read back from this cursor drives removal from the item table and all three
			// dependent tables; when no item row has the eid the loop never runs, and dependent
			// rows under it stay.
			Cursor c = db.rawQuery("SELECT eid FROM " + DB_TABLE_ESHOPPINGS_ITEMS
					+ " WHERE eid = ?", new String[] { id });
			int idIndex = c.getColumnIndex("eid");
			
			try {
				while (c.moveToNext()) {
					// 刪除該項目
					db.delete(DB_TABLE_ESHOPPINGS_ITEMS, where, new String[] {
							c.getString(idIndex) });
					// Dependent tables share the eid column, so one where string serves all four
					// deletes.
					db.delete(DB_TABLE_ESHOPPINGS_ITEM_IMAGES, where, new String[] {
							c.getString(idIndex) });
					db.delete(DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES, where, new String[] {
							c.getString(idIndex) });
					db.delete(DB_TABLE_ESHOPPINGS_ITEM_LINKS, where, new String[] {
							c.getString(idIndex) });
				}
			} finally {
				c.close();
			}
			// Returns 0 whatever was removed, with no change notification.
			return 0;
		}

		case OUTDATED: {
			String where = "eid = ?";
			
			Cursor c = db.rawQuery("SELECT eid FROM " + DB_TABLE_ESHOPPINGS_ITEMS
					+ " WHERE date(date_end, 'unixepoch') < date('now', '-7 days')" + " AND date_end <> -1", null);
			int idIndex = c.getColumnIndex("eid");
			
			try {
				while (c.moveToNext()) {
					// 刪除該項目
					db.delete(DB_TABLE_ESHOPPINGS_ITEMS, where, new String[] {
							c.getString(idIndex) });
					db.delete(DB_TABLE_ESHOPPINGS_ITEM_IMAGES, where, new String[] {
							c.getString(idIndex) });
					db.delete(DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES, where, new String[] {
							c.getString(idIndex) });
					db.delete(DB_TABLE_ESHOPPINGS_ITEM_LINKS, where, new String[] {
							c.getString(idIndex) });
				}
			} finally {
				c.close();
			}

			// Second pass on date_expired, with no grace period: an item expiring on day D goes
			// from day D+1; rows the first pass already removed are not found again.
			c = db.rawQuery("SELECT eid FROM " + DB_TABLE_ESHOPPINGS_ITEMS
					+ " WHERE date(date_expired, 'unixepoch') < date('now')" + " AND date_expired <> -1", null);
			idIndex = c.getColumnIndex("eid");
			
			try {
				while (c.moveToNext()) {
					// 刪除該項目
					db.delete(DB_TABLE_ESHOPPINGS_ITEMS, where, new String[] {
							c.getString(idIndex) });
					db.delete(DB_TABLE_ESHOPPINGS_ITEM_IMAGES, where, new String[] {
							c.getString(idIndex) });
					db.delete(DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES, where, new String[] {
							c.getString(idIndex) });
					db.delete(DB_TABLE_ESHOPPINGS_ITEM_LINKS, where, new String[] {
							c.getString(idIndex) });
				}
			} finally {
				c.close();
			}
			return 0;
		}

		default:
		}
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The readable database serves every branch; only ITEMS returns a wrapped cursor, the
		// others return raw table rows.
		SQLiteDatabase db = mFaveEShoppingsDBHelper.getReadableDatabase();
		Cursor c;

		switch (uriMatcher.match(uri)) {
		case ITEM: {
			String id = uri.getLastPathSegment();
			String where = "eid = ?";
			c = db.query(DB_TABLE_ESHOPPINGS_ITEMS, projection, where, new String[] { id }, null,
					null, null);
			break;
		}

		case ITEMS: {
			// For ITEMS, sortOrder must be non-null and selectionArgs must hold search text,
			// category list and source list in that order; the three named orders map to SQL and
			// any other value means no ORDER BY.
			if (sortOrder.equals("newest")) {
				sortOrder = "updated_at DESC";
			} else if (sortOrder.equals("starttime")) {
				sortOrder = "date_start ASC";
			} else if (sortOrder.equals("endtime")) {
				sortOrder = "date_end ASC";
			} else {
				sortOrder = "";
			}
			
			Cursor cursor = getItems(db, selectionArgs[0], selectionArgs[1], selectionArgs[2], sortOrder);
			// The cast needs the rawQuery result from getItems to be an SQLiteCursor.
			c = new FaveEShoppingsCursor((SQLiteCursor) cursor);
			break;
		}

		case ITEM_IMAGES:{
			String id = uri.getLastPathSegment();
			String where = "eid = ?";
			// projection, selection and sortOrder are ignored here; the per-item tables return
			// every column for the eid.
			c = db.query(DB_TABLE_ESHOPPINGS_ITEM_IMAGES, null, where, new String[] { id }, null,
					null, null);
			break;
		}

		case ITEM_CATEGORIES:{
			String id = uri.getLastPathSegment();
			String where = "eid = ?";
			c = db.query(DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES, null, where, new String[] { id }, null,
					null, null);
			break;
		}

		case ITEM_LINKS:{
			String id = uri.getLastPathSegment();
			String where = "eid = ?";
			c = db.query(DB_TABLE_ESHOPPINGS_ITEM_LINKS, null, where, new String[] { id }, null,
					null, null);
			break;
		}

		case CATEGORIES:{
			// Lists every category row regardless of selection or sort.
			c = db.query(DB_TABLE_ESHOPPINGS_CATEGORIES, null, null, null, null,
					null, null);
			break;
		}

		case SOURCES:{
			c = db.query(DB_TABLE_ESHOPPINGS_SOURCES, null, null, null, null,
					null, null);
			break;
		}

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// No notification URI is set on the returned cursors, so notifyChange calls do not refresh
		// them.
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mFaveEShoppingsDBHelper.getWritableDatabase();

		// Only ITEM is updated; other URIs return 0 without writing, and selection arguments are
		// ignored.
		switch (uriMatcher.match(uri)) {
		case ITEM: {
			String id = uri.getLastPathSegment();
			String where = "eid = ?";
			int count = db.update(DB_TABLE_ESHOPPINGS_ITEMS, values, where, new String[] { id });
			// Observers hear about the change only when a row was actually modified.
			if (count > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			return count;
		}

		default:
		}

		return 0;
	}

	/**
	 * Builds the filtered item list. The INNER JOINs drop items lacking a matching source or
	 * category row, and GROUP BY e.eid folds an item's several category rows into one output row,
	 * whose category comes from one of them. Source terms are appended before category terms and
	 * the title pattern goes last.
	 */
	private Cursor getItems(SQLiteDatabase db, String q, String categories, String sources, String sortOrder){
		String sql = "SELECT e.*, c.alias as category FROM " + DB_TABLE_ESHOPPINGS_ITEMS + " as e INNER JOIN " + DB_TABLE_ESHOPPINGS_SOURCES + " as s "
				+ "ON s.alias = e.source_alias INNER JOIN " + DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES + " as ec ON e.eid"
				+ " = ec.eid INNER JOIN " + DB_TABLE_ESHOPPINGS_CATEGORIES + " as c ON c.alias = ec.calias";
		String groupBy = " GROUP BY e.eid";
		// The empty sortOrder that query sets for unknown order names leaves ORDER BY out.
		String orderBy = sortOrder.equals("") ? "" : " ORDER BY " + sortOrder;

		// Bind values in the order their placeholders appear
		ArrayList<String> args = new ArrayList<String>();

		// 取得選取的來源
		String whereSources = "";
		// A single entry that is "" or "all" disables the source filter. For "a,b" the clause
		// becomes "(e.source_alias = ? OR e.source_alias = ? OR e.source_alias = 'all')" with args [a, b].
		String[] sourcesArray = ParserUtils.splitComma(sources);
		if(sourcesArray.length == 1){
			if(!sourcesArray[0].equals("") && !sourcesArray[0].equals("all")){
				// The literal 'all' term keeps items whose source_alias is 'all' under any source
				// filter.
				whereSources = "(e.source_alias = ?" + " OR e.source_alias = '" + "all" + "')";
				args.add(sourcesArray[0]);
			}
		}
		else{
			whereSources = "(e.source_alias = ?";
			args.add(sourcesArray[0]);

			for(int i = 1; i < sourcesArray.length; i++ ){
				whereSources += " OR e.source_alias = ?";
				args.add(sourcesArray[i]);
			}
			whereSources += " OR e.source_alias = '" + "all" + "')";
		}

		// 取得選取的類別
		String whereCategories = "";
		// category in these terms is the c.alias result column named in the SELECT; "x,y" gives
		// (category = ? OR category = ? OR category = 'all'), with x and y added after any source
		// arguments.
		String[] categoriesArray = ParserUtils.splitComma(categories);
		if(categoriesArray.length == 1){
			if(!categoriesArray[0].equals("") && !categoriesArray[0].equals("all")){
				whereCategories = "(category = ?" + " OR category = '" + "all" + "')";
				args.add(categoriesArray[0]);
			}
		}
		else{
			whereCategories = "(category = ?";
			args.add(categoriesArray[0]);

			for(int i = 1; i < categoriesArray.length; i++ ){
				whereCategories += " OR category = ?";
				args.add(categoriesArray[i]);
			}
			whereCategories += " OR category = '" + "all" + "')";
		}

		// 組合
		String whereClause = "";
		// AND-joins whichever filters are non-empty; with neither, whereClause stays empty at this
		// point.
		if(!whereSources.equals("") && !whereCategories.equals("")){
			whereClause = " WHERE " + whereSources + " AND " + whereCategories;
		}
		else if(!whereSources.equals("") && whereCategories.equals("")){
			whereClause = " WHERE " + whereSources;
		}
		else if(whereSources.equals("") && !whereCategories.equals("")){
			whereClause = " WHERE " + whereCategories;
		}

		// 加入搜尋字
		if(whereClause.equals("")){
			// With no filters the search term alone forms the WHERE clause, so the query always
			// carries at least one placeholder.
			whereClause += " WHERE ";
			whereClause += "e.title LIKE ?";
		}
		else {
			// Trace: q "bag", categories "all", sources "a" gives " WHERE (e.source_alias = ? OR
			// e.source_alias = 'all') AND e.title LIKE ?" with args a, %bag%.
			whereClause += " AND e.title LIKE ?";
		}
		// The search text is wrapped as a substring pattern; an empty q gives %%, which matches
		// every non-null title.
		args.add("%" + q + "%");

		Cursor cursor = db.rawQuery(sql + whereClause + groupBy + orderBy, args.toArray(new String[args.size()]));

		return cursor;
	}

	/**
	 * Returns the url of the first image row for the eid, or "" when there is none; the loop
	 * returns on its first pass, so row order decides which image wins. Each call opens and closes
	 * its own query.
	 */
	private String getItemImageUrl(String id) {
		SQLiteDatabase db = mFaveEShoppingsDBHelper.getReadableDatabase();

		String sql = "SELECT url FROM " + DB_TABLE_ESHOPPINGS_ITEM_IMAGES;
		String whereClause = " WHERE eid = ?";
		Cursor c = db.rawQuery(sql + whereClause, new String[] { id });
		int urlIndex = c.getColumnIndex("url");

		try {
			while (c.moveToNext()) {
				return c.getString(urlIndex);
			}
		} finally {
			c.close();
		}

		return "";
	}

	/**
	 * Joins the titles of all categories linked to the eid with ", ": two linked categories titled
	 * A and B give "A, B", in the order the join returns them. Runs one query per call.
	 */
	private String getItemCategories(String id) {
		SQLiteDatabase db = mFaveEShoppingsDBHelper.getReadableDatabase();

		String sql = "SELECT c.title FROM " + DB_TABLE_ESHOPPINGS_CATEGORIES + " as c";
		String whereClause = " INNER JOIN " + DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES + " as bc ON c." +
				"alias == bc.calias" + " WHERE bc.eid = ?";
		Cursor c = db.rawQuery(sql + whereClause, new String[] { id });
		int titleIndex = c.getColumnIndex("title");

		ArrayList<String> categories = new ArrayList<String>();

		try {
			while (c.moveToNext()) {
				categories.add(c.getString(titleIndex));
			}
		} finally {
			c.close();
		}

		return ParserUtils.joinString(categories, ", ");
	}

	/**
	 * Decorates the grouped item cursor: positioning, counts and observers pass through to
	 * mCursor, column metadata comes from COLUMN_NAMES, and values are computed per virtual index
	 * from underlying columns looked up by name. getInt, getDouble, getBlob, isNull and similar
	 * accessors forward the index unchanged, so they address the e.* layout, not COLUMN_NAMES.
	 */
	private class FaveEShoppingsCursor implements Cursor {
		SQLiteCursor	mCursor;

		public FaveEShoppingsCursor(SQLiteCursor cursor) {
			mCursor = cursor;
		}

		@Override
		public void close() {
			mCursor.close();
		}

		@Override
		public void copyStringToBuffer(int column, CharArrayBuffer buffer) {
			mCursor.copyStringToBuffer(column, buffer);
		}

		@Override
		public void deactivate() {
			mCursor.deactivate();
		}

		@Override
		public byte[] getBlob(int column) {
			return mCursor.getBlob(column);
		}

		@Override
		public int getColumnCount() {
			// Reports the nine virtual columns, not the width of the joined result.
			return COLUMN_NAMES.length;
		}

		@Override
		public int getColumnIndex(String columnName) {
			for (int i = 0; i < COLUMN_NAMES.length; i++) {
				if (COLUMN_NAMES[i].equals(columnName)) { return i; }
			}
			// An unknown name yields 0, the eid column, rather than -1, so getColumnIndexOrThrow
			// below never throws.
			return 0;
		}

		@Override
		public int getColumnIndexOrThrow(String columnName)
				throws IllegalArgumentException {
			return getColumnIndex(columnName);
		}

		@Override
		public String getColumnName(int index) {
			return COLUMN_NAMES[index];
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
		public double getDouble(int column) {
			return mCursor.getDouble(column);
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
		public float getFloat(int column) {
			return mCursor.getFloat(column);
		}

		@Override
		public int getInt(int column) {
			return mCursor.getInt(column);
		}

		@Override
		public long getLong(int column) {
			// Only indexes 4 and 5 return stored values, the start and end times in Unix seconds;
			// any other index returns 0.
			int datestartIndex = mCursor.getColumnIndex("date_start");
			int dateendIndex = mCursor.getColumnIndex("date_end");
			
			switch (column) {
			case 4:
				return mCursor.getLong(datestartIndex);
			case 5:
				return mCursor.getLong(dateendIndex);
			default:
				return 0;
			}
		}

		@Override
		public Uri getNotificationUri() {
			return mCursor.getNotificationUri();
		}

		@Override
		public int getPosition() {
			return mCursor.getPosition();
		}

		@Override
		public short getShort(int column) {
			return mCursor.getShort(column);
		}

		@Override
		public String getString(int column) {
			// Underlying indexes are looked up by name on every call, since the wrapped result's
			// column order comes from e.* and is not fixed here.
			int idIndex = mCursor.getColumnIndex("eid");
			int titleIndex = mCursor.getColumnIndex("title");
			int datestartIndex = mCursor.getColumnIndex("date_start");
			int dateendIndex = mCursor.getColumnIndex("date_end");
			int pageviewsIndex = mCursor.getColumnIndex("pageviews");
			switch (column) {
			case 0:
				return mCursor.getString(idIndex);
			case 1:
				// Runs a separate image query each time column 1 is read for a row.
				return getItemImageUrl(mCursor.getString(idIndex));
			case 2:
				// Prefixes the localized pageviews label to the stored count.
				return getContext().getString(R.string.pageviews) + mCursor.getString(pageviewsIndex);
			case 3:
				return mCursor.getString(titleIndex);
			case 4:
				return UIUtils.getDateTimeString(mCursor.getLong(datestartIndex));
			case 5:
				return UIUtils.getDateTimeString(mCursor.getLong(dateendIndex));
			case 6:
				// Countdown text derived from both timestamps and formatted by UIUtils.
				return UIUtils.getEShoppingsDateCountdown(mCursor.getLong(datestartIndex), mCursor.getLong(dateendIndex));
			case 7:
				return getItemCategories(mCursor.getString(idIndex));
			case 8:
				// Column 8 holds a constant string for every row rather than a database value.
				return "tag_b82904";
			default:
				// Indexes outside 0 to 8 read as "".
				return "";
			}
		}

		@Override
		public int getType(int column) {
			// Every column reports string type, matching getString as the one accessor that
			// handles every virtual index.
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
		public boolean isClosed() {
			return mCursor.isClosed();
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
		public boolean isNull(int column) {
			return mCursor.isNull(column);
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
			// Reruns the wrapped query; the wrapper caches nothing, so computed values follow the
			// refreshed rows.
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

	}
}
