package com.velnelin.bargains_tw.io.bargains;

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

public class FaveBargainsProvider extends ContentProvider {
	private static final String LOG_TAG = FaveBargainsProvider.class
			.getSimpleName();

	public static final String AUTHORITY = "com.velnelin.bargains_tw.favebargains";

	private static final String DB_TABLE_BARGAINS_ITEMS = "bargains_items";
	private static final String DB_TABLE_BARGAINS_ITEM_IMAGES = "bargains_item_images";
	private static final String DB_TABLE_BARGAINS_ITEM_PLACES = "bargains_item_places";
	private static final String DB_TABLE_BARGAINS_ITEM_CATEGORIES = "bargains_item_categories";
	private static final String DB_TABLE_BARGAINS_ITEM_PHONES = "bargains_item_phones";
	private static final String DB_TABLE_BARGAINS_ITEM_ADDRESSES = "bargains_item_addresses";
	private static final String DB_TABLE_BARGAINS_ITEM_LINKS = "bargains_item_links";

	private static final String DB_TABLE_BARGAINS_PLACES = "bargains_places";
	private static final String DB_TABLE_BARGAINS_CATEGORIES = "bargains_categories";

	private FaveBargainsDBHelper mFaveBargainsDBHelper;

	// used for the UriMatcher
	private static final int ITEMS = 0;
	private static final int ITEM = 1;
	private static final int ITEM_IMAGES = 2;
	private static final int ITEM_IMAGE = 3;
	private static final int ITEM_PLACES = 4;
	private static final int ITEM_CATEGORIES = 5;
	private static final int ITEM_PHONES = 6;
	private static final int ITEM_ADDRESSES = 7;
	private static final int ITEM_LINKS = 8;
	private static final int OUTDATED = 9;
	private static final int PLACES = 10;
	private static final int PLACE = 11;
	private static final int CATEGORIES = 12;
	private static final int CATEGORY = 13;

	public static final Uri ITEMS_URI = Uri.parse("content://" + AUTHORITY
			+ "/items");
	public static final Uri ITEM_URI = Uri.parse("content://" + AUTHORITY
			+ "/item/");
	public static final Uri ITEM_IMAGES_URI = Uri.parse("content://"
			+ AUTHORITY + "/item_images/");
	public static final Uri ITEM_IMAGE_URI = Uri.parse("content://" + AUTHORITY
			+ "/item_image/");
	public static final Uri ITEM_PLACES_URI = Uri.parse("content://"
			+ AUTHORITY + "/item_places/");
	public static final Uri ITEM_CATEGORIES_URI = Uri.parse("content://"
			+ AUTHORITY + "/item_categories/");
	public static final Uri ITEM_PHONES_URI = Uri.parse("content://"
			+ AUTHORITY + "/item_phones/");
	public static final Uri ITEM_ADDRESSES_URI = Uri.parse("content://"
			+ AUTHORITY + "/item_addresses/");
	public static final Uri ITEM_LINKS_URI = Uri.parse("content://"
			+ AUTHORITY + "/item_links/");
	public static final Uri OUTDATED_URI = Uri
			.parse("content://" + AUTHORITY + "/outdated");
	public static final Uri PLACES_URI = Uri.parse("content://" + AUTHORITY
			+ "/places");
	public static final Uri CATEGORIES_URI = Uri.parse("content://" + AUTHORITY
			+ "/categories");

	/**
	 * Order is significant: FaveBargainsCursor switches on these positions (0 = bid ... 9 = fave).
	 * Reordering or inserting a name here shifts every value a reader gets by index.
	 */
	private static final String[] COLUMN_NAMES = new String[] { "bid",
			"image_url", "pageviews", "title", "date_start", "date_end",
			"countdown", "categories", "places", "fave" };

	// Creates a UriMatcher object
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "items", ITEMS);
		// "*" matches exactly one segment, so ITEM_URI needs the bid appended, e.g. item/123.
		uriMatcher.addURI(AUTHORITY, "item/*", ITEM);
		uriMatcher.addURI(AUTHORITY, "item_images/*", ITEM_IMAGES);
		uriMatcher.addURI(AUTHORITY, "item_image/*", ITEM_IMAGE);
		uriMatcher.addURI(AUTHORITY, "item_places/*", ITEM_PLACES);
		uriMatcher.addURI(AUTHORITY, "item_categories/*", ITEM_CATEGORIES);
		uriMatcher.addURI(AUTHORITY, "item_phones/*", ITEM_PHONES);
		uriMatcher.addURI(AUTHORITY, "item_addresses/*", ITEM_ADDRESSES);
		uriMatcher.addURI(AUTHORITY, "item_links/*", ITEM_LINKS);
		uriMatcher.addURI(AUTHORITY, "outdated", OUTDATED);
		uriMatcher.addURI(AUTHORITY, "places", PLACES);
		uriMatcher.addURI(AUTHORITY, "places/*", PLACE);
		uriMatcher.addURI(AUTHORITY, "categories", CATEGORIES);
		uriMatcher.addURI(AUTHORITY, "categories/*", CATEGORY);
	}

	public FaveBargainsProvider() {
	}

	@Override
	public boolean onCreate() {
		// creates a new helper object. Note that the database itself isn't
		// opened until something tries to access it, and it's only
		// created if it doesn't already exist.
		mFaveBargainsDBHelper = new FaveBargainsDBHelper(getContext());

		// Always true, since the helper was just constructed. Database open errors surface on
		// first access instead.
		return (mFaveBargainsDBHelper != null);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		// Gets a database in write mode
		SQLiteDatabase db = mFaveBargainsDBHelper.getWritableDatabase();

		long rowId = 0;

		// Decode the URI to choose what to do by checking the URIMatcher task.
		switch (uriMatcher.match(uri)) {
		// Upsert keyed by the bid in the last path segment. The first branch inserts when no row
		// has that bid; otherwise it updates. The incoming uri is returned as-is, not a row URI.
		case ITEM:
			// get bid of the item, and test if the item is already in the
			// database
			String itemBid = uri.getLastPathSegment();
			String queryText = "SELECT bid FROM " + DB_TABLE_BARGAINS_ITEMS;

			String where = "bid = ?";

			Cursor queryCursor = db.rawQuery(queryText + " WHERE " + where,
					new String[] { itemBid });
			try {
				// insert returns -1 on failure and update returns the row count; both leave rowId
				// at or below 0 and fall through to the SQLException below.
				if (!queryCursor.moveToFirst()) {
					// Performs the insert and returns the ID of the new row.
					rowId = db.insert(DB_TABLE_BARGAINS_ITEMS, // The table
																// name.
							null, // A hack, SQLite sets this column value to
									// null
									// if values is empty.
							cv); // A map of column names, and the values to
									// insert
									// into the columns.

					if (rowId > 0) {
						// If the insert succeeded, notifies registered
						// observers that the data has changed.
						getContext().getContentResolver().notifyChange(
								uri, // The URI of the incoming
										// request.
								null); // An observer to notify. Null means that
										// all observers should be notified.

						return uri;
					}
				} else {
					// If the row exits, update it.

					rowId = db.update(DB_TABLE_BARGAINS_ITEMS, // The table name.
							cv, where, // WHERE clause
							new String[] { itemBid }); // where arguments

					if (rowId > 0) {
						// If the update succeeded, notifies registered
						// observers
						// that the data has changed.
						getContext().getContentResolver().notifyChange(
								uri, // The URI of the incoming
										// request.
								null); // An observer to notify. Null means that
										// all observers should be notified.

						return uri;
					}
				}
			} finally {
				queryCursor.close();
			}

			// If the insert or update didn't work, then throw an exception.
			throw new SQLException("Failed to insert Bargain item row into "
					+ uri);

		// Upsert of a single image keyed by bid, title and url together. cv must carry both
		// "title" and "url", since those values are bound as query arguments and the update
		// matches the same row it found.
		case ITEM_IMAGE:
			itemBid = uri.getLastPathSegment();
			queryText = "SELECT title FROM " + DB_TABLE_BARGAINS_ITEM_IMAGES;

			where = "bid = ? AND title = ? AND url = ?";

			queryCursor = db
					.rawQuery(queryText + " WHERE " + where, new String[] { itemBid,
							cv.getAsString("title"), cv.getAsString("url") });
			try {
				if (!queryCursor.moveToFirst()) {
					// Performs the insert and returns the ID of the new row.
					rowId = db.insert(DB_TABLE_BARGAINS_ITEM_IMAGES, // The
																		// table
																		// name.
							null, // A hack, SQLite sets this column value to
									// null
									// if values is empty.
							cv); // A map of column names, and the values to
									// insert
									// into the columns.

					if (rowId > 0) {
						// If the insert succeeded, notifies registered
						// observers that the data has changed.
						getContext().getContentResolver().notifyChange(
								uri, // The URI of the incoming
										// request.
								null); // An observer to notify. Null means that
										// all observers should be notified.

						return uri;
					}
				} else {
					// If the row exits, update it.

					rowId = db.update(DB_TABLE_BARGAINS_ITEM_IMAGES, // The
																		// table
																		// name.
							cv, where, // WHERE clause
							new String[] { itemBid, cv.getAsString("title"),
									cv.getAsString("url") }); // where arguments

					if (rowId > 0) {
						// If the update succeeded, notifies registered
						// observers
						// that the data has changed.
						getContext().getContentResolver().notifyChange(
								uri, // The URI of the incoming
										// request.
								null); // An observer to notify. Null means that
										// all observers should be notified.

						return uri;
					}
				}
			} finally {
				queryCursor.close();
			}

			// If the insert or update didn't work, then throw an exception.
			throw new SQLException(
					"Failed to insert image info of Bargain item row into "
							+ uri);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * In order to insert all items at once, we have to do bulk insert
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Gets a database in write mode
		SQLiteDatabase db = mFaveBargainsDBHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		// Upsert of each item keyed by the "bid" inside each ContentValues, not by the URI. The
		// whole batch shares one transaction.
		case ITEMS:
			db.beginTransaction();
			for (ContentValues cv : values) {
				String itemBid = cv.getAsString("bid");

				String queryText = "SELECT bid FROM "
						+ DB_TABLE_BARGAINS_ITEMS + " WHERE bid = ?";

				Cursor queryCursor = db.rawQuery(queryText,
						new String[] { itemBid });
				try {
					if (!queryCursor.moveToNext()) {
						// if item not presents in the table
						db.insert(DB_TABLE_BARGAINS_ITEMS, // The table name.
								null, // A hack, SQLite sets this column value to
										// null
										// if values is empty.
								cv); // A map of column names, and the values to
										// insert
										// into the columns.
					} else {
						// if item in the table, then update it
						db.update(DB_TABLE_BARGAINS_ITEMS, // The table name.
								cv, "bid = ?", new String[] { itemBid }); // WHERE
																			// clause
					}
				} finally {
					queryCursor.close();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			break;

		// Replace-all for one item's addresses: existing rows for the bid in the URI are deleted
		// before the new set is inserted. An empty values array therefore clears the item's
		// addresses. The images, links, places, categories and phones cases follow the same
		// pattern.
		case ITEM_ADDRESSES:
			String bid = uri.getLastPathSegment();
			String where = "bid = ?";

			db.delete(DB_TABLE_BARGAINS_ITEM_ADDRESSES, // The table name.
					where, new String[] { bid }); // WHERE clause

			db.beginTransaction();

			for (ContentValues cv : values) {
				// insert item's addresses
				db.insert(DB_TABLE_BARGAINS_ITEM_ADDRESSES,
						// The table name.
						null, // A hack, SQLite sets this column value to null
								// if values is empty.
						cv); // A map of column names, and the values to insert
								// into the columns.
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			break;

		case ITEM_CATEGORIES:
			bid = uri.getLastPathSegment();
			where = "bid = ?";

			db.delete(DB_TABLE_BARGAINS_ITEM_CATEGORIES,
					// The table name.
					where, new String[] { bid }); // WHERE clause

			db.beginTransaction();

			for (ContentValues cv : values) {
				// insert item's categories
				db.insert(DB_TABLE_BARGAINS_ITEM_CATEGORIES,
						// The table name.
						null, // A hack, SQLite sets this column value to null
								// if values is empty.
						cv); // A map of column names, and the values to insert
								// into the columns.
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			break;

		case ITEM_IMAGES:
			bid = uri.getLastPathSegment();
			where = "bid = ?";

			db.delete(DB_TABLE_BARGAINS_ITEM_IMAGES, // The table name.
					where, new String[] { bid }); // WHERE clause

			db.beginTransaction();

			for (ContentValues cv : values) {
				// insert item's images
				db.insert(DB_TABLE_BARGAINS_ITEM_IMAGES,
						// The table name.
						null, // A hack, SQLite sets this column value to null
								// if values is empty.
						cv); // A map of column names, and the values to insert
								// into the columns.
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			break;

		case ITEM_LINKS:
			bid = uri.getLastPathSegment();
			where = "bid = ?";

			db.delete(DB_TABLE_BARGAINS_ITEM_LINKS, // The table name.
					where, new String[] { bid }); // WHERE clause

			db.beginTransaction();

			for (ContentValues cv : values) {
				// insert item's links
				db.insert(DB_TABLE_BARGAINS_ITEM_LINKS,
						// The table name.
						null, // A hack, SQLite sets this column value to null
								// if values is empty.
						cv); // A map of column names, and the values to insert
								// into the columns.
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			break;

			// one to many relationship tables
		case ITEM_PLACES:
			bid = uri.getLastPathSegment();
			where = "bid = ?";

			db.delete(DB_TABLE_BARGAINS_ITEM_PLACES, // The table name.
					where, new String[] { bid }); // WHERE clause

			db.beginTransaction();

			for (ContentValues cv : values) {
				// insert item's places
				db.insert(DB_TABLE_BARGAINS_ITEM_PLACES,
						// The table name.
						null, // A hack, SQLite sets this column value to null
								// if values is empty.
						cv); // A map of column names, and the values to insert
								// into the columns.
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			break;

		case ITEM_PHONES:
			bid = uri.getLastPathSegment();
			where = "bid = ?";

			db.delete(DB_TABLE_BARGAINS_ITEM_PHONES,
					// The table name.
					where, new String[] { bid }); // WHERE clause

			db.beginTransaction();

			for (ContentValues cv : values) {
				// insert item's phones
				db.insert(DB_TABLE_BARGAINS_ITEM_PHONES,
						// The table name.
						null, // A hack, SQLite sets this column value to null
								// if values is empty.
						cv); // A map of column names, and the values to insert
								// into the columns.
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			break;

		// Upsert keyed by "alias"; each ContentValues must carry it. The categories case below
		// works the same way on its own table.
		case PLACES:
			db.beginTransaction();
			for (ContentValues cv : values) {
				String queryText = "SELECT title, alias FROM "
						+ DB_TABLE_BARGAINS_PLACES + " WHERE alias = ?";

				Cursor queryCursor = db.rawQuery(queryText,
						new String[] { cv.getAsString("alias") });
				try {
					if (!queryCursor.moveToNext()) {
						// if entries NOT presents in the table
						// insert
						db.insert(DB_TABLE_BARGAINS_PLACES, // The table name.
								null, // A hack, SQLite sets this column value
										// to null
										// if values is empty.
								cv); // A map of column names, and the values to
										// insert
										// into the columns.
					} else {
						// if entries already in the table
						// update
						db.update(DB_TABLE_BARGAINS_PLACES, // The table name.
								cv, "alias = ?",
								new String[] { cv.getAsString("alias") }); // WHERE
																			// clause
					}
				} finally {
					queryCursor.close();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			break;

		case CATEGORIES:
			db.beginTransaction();
			for (ContentValues cv : values) {
				String queryText = "SELECT title, alias FROM "
						+ DB_TABLE_BARGAINS_CATEGORIES + " WHERE alias = ?";

				Cursor queryCursor = db.rawQuery(queryText,
						new String[] { cv.getAsString("alias") });
				try {
					if (!queryCursor.moveToNext()) {
						// if entries NOT presents in the table
						// insert
						db.insert(DB_TABLE_BARGAINS_CATEGORIES,
								// The table name.
								null, // A hack, SQLite sets this column value
										// to null
										// if values is empty.
								cv); // A map of column names, and the values to
										// insert
										// into the columns.
					} else {
						// if entries already in the table
						// update
						db.update(DB_TABLE_BARGAINS_CATEGORIES,
								// The table name.
								cv, "alias = ?",
								new String[] { cv.getAsString("alias") }); // WHERE
																			// clause
					}
				} finally {
					queryCursor.close();
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			break;

		default:
			throw new UnsupportedOperationException("unsupported uri: " + uri);
		}

		// Always returns 0 whatever was written, and bulkInsert sends no change notification.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Gets a database in write mode
		SQLiteDatabase db = mFaveBargainsDBHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case ITEM:
			String bid = uri.getLastPathSegment();
			String where = "bid = ?";

			String queryText = "SELECT bid FROM " + DB_TABLE_BARGAINS_ITEMS
					+ " WHERE bid = ?";

			Cursor queryCursor = db.rawQuery(queryText, new String[] { bid });

			int bidIndex = queryCursor.getColumnIndex("bid");

			try {
				// The bid is re-read from the cursor row. All seven tables are cleared for that
				// bid, but the shared places and categories tables are left alone.
				while (queryCursor.moveToNext()) {
					// delete both the bargain item and its related info
					db.delete(DB_TABLE_BARGAINS_ITEMS, // The table
														// name.
							where, // WHERE clause
							new String[] { queryCursor.getString(bidIndex) });
					db.delete(DB_TABLE_BARGAINS_ITEM_IMAGES, // The table
																// name.
							where, // WHERE clause
							new String[] { queryCursor.getString(bidIndex) });
					db.delete(DB_TABLE_BARGAINS_ITEM_PLACES, // The table
																// name.
							where, // WHERE clause
							new String[] { queryCursor.getString(bidIndex) });
					db.delete(DB_TABLE_BARGAINS_ITEM_CATEGORIES,
							// The table name.
							where, new String[] { queryCursor
									.getString(bidIndex) }); // WHERE clause
					db.delete(DB_TABLE_BARGAINS_ITEM_PHONES, // The table
																// name.
							where, // WHERE clause
							new String[] { queryCursor.getString(bidIndex) });
					db.delete(DB_TABLE_BARGAINS_ITEM_ADDRESSES,
							// The table name.
							where, new String[] { queryCursor
									.getString(bidIndex) }); // WHERE clause
					db.delete(DB_TABLE_BARGAINS_ITEM_LINKS, // The table
																// name.
							where, // WHERE clause
							new String[] { queryCursor.getString(bidIndex) });
				}
			} finally {
				// close cursor
				queryCursor.close();
			}
			break;

		// date_end is read as Unix seconds and compared by calendar day (UTC). An item ending on
		// day 1 is kept through day 8 and removed from day 9 on, together with its rows in the six
		// child tables.
		case OUTDATED:
			// delete the bargain items which were expired 7 days ago
			where = "bid = ?";

			queryText = "SELECT bid FROM "
					+ DB_TABLE_BARGAINS_ITEMS
					+ " WHERE date(date_end, 'unixepoch') < date('now', '-7 days')";

			queryCursor = db.rawQuery(queryText, null);

			bidIndex = queryCursor.getColumnIndex("bid");

			try {
				while (queryCursor.moveToNext()) {
					// delete both the bargain item and its related info
					db.delete(DB_TABLE_BARGAINS_ITEMS, // The table
														// name.
							where, // WHERE clause
							new String[] { queryCursor.getString(bidIndex) });
					db.delete(DB_TABLE_BARGAINS_ITEM_IMAGES, // The table
																// name.
							where, // WHERE clause
							new String[] { queryCursor.getString(bidIndex) });
					db.delete(DB_TABLE_BARGAINS_ITEM_PLACES, // The table
																// name.
							where, // WHERE clause
							new String[] { queryCursor.getString(bidIndex) });
					db.delete(DB_TABLE_BARGAINS_ITEM_CATEGORIES,
							// The table name.
							where, new String[] { queryCursor
									.getString(bidIndex) }); // WHERE clause
					db.delete(DB_TABLE_BARGAINS_ITEM_PHONES, // The table
																// name.
							where, // WHERE clause
							new String[] { queryCursor.getString(bidIndex) });
					db.delete(DB_TABLE_BARGAINS_ITEM_ADDRESSES,
							// The table name.
							where, new String[] { queryCursor
									.getString(bidIndex) }); // WHERE clause
					db.delete(DB_TABLE_BARGAINS_ITEM_LINKS, // The table
																// name.
							where, // WHERE clause
							new String[] { queryCursor.getString(bidIndex) });
				}
			} finally {
				// close cursor
				queryCursor.close();
			}
			break;

		// Unmatched URIs are ignored here, unlike query and insert, which throw. delete always
		// returns 0 and sends no change notification.
		default:
			break;
		}
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Serves the request
		SQLiteDatabase db = mFaveBargainsDBHelper.getReadableDatabase();
		Cursor c;

		switch (uriMatcher.match(uri)) {
		case ITEM:
			// local variables
			String bid = uri.getLastPathSegment();
			String where = "bid = ?";

			c = db.query(DB_TABLE_BARGAINS_ITEMS, // The table name to compile
													// the query.
					projection, // A list of which columns to return.
					where, new String[] { bid }, // The columns for the where
													// clause.
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			break;

		// Preconditions: sortOrder must be non-null, since equals is called on it. selectionArgs
		// must hold query text, places and categories at indexes 0, 1 and 2. An unrecognised sort
		// key means no ORDER BY.
		case ITEMS:
			// map the sortOrder key to an ORDER BY expression on the table
			// columns
			if (sortOrder.equals("newest")) {
				sortOrder = "updated_at" + " DESC";
			} else if (sortOrder.equals("starttime")) {
				sortOrder = "date_start" + " ASC";
			} else if (sortOrder.equals("endtime")) {
				sortOrder = "date_end" + " ASC";
			} else {
				sortOrder = "";
			}

			// Parse selection args, with query text, places, and categories
			// as its values
			String queryText = selectionArgs[0];
			String places = selectionArgs[1];
			String categories = selectionArgs[2];

			c = getItems(db, queryText, places, categories, sortOrder);

			// The raw cursor is re-exposed with the COLUMN_NAMES layout. The cast relies on
			// rawQuery returning an SQLiteCursor.
			c = new FaveBargainsCursor((SQLiteCursor) c);
			break;

		case ITEM_IMAGES:
			bid = uri.getLastPathSegment();

			where = "bid = ?";

			c = db.query(DB_TABLE_BARGAINS_ITEM_IMAGES, // The table name to compile
														// the query.
					null, // All columns under column info table
					where, new String[] { bid }, null, // don't group the
															// rows
					null, // don't filter by row groups
					null // The sort order
					);
			break;

		case ITEM_PLACES:
			// local variables
			bid = uri.getLastPathSegment();
			where = "bid = ?";

			c = db.query(DB_TABLE_BARGAINS_ITEM_PLACES, // The table name to
														// compile the
														// query.
					null, // All columns.
					where, new String[] { bid }, // The columns for the where
													// clause.
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			break;

		case ITEM_CATEGORIES:
			// local variables
			bid = uri.getLastPathSegment();
			where = "bid = ?";

			c = db.query(DB_TABLE_BARGAINS_ITEM_CATEGORIES, // The table name to
															// compile the
															// query.
					null, // All columns.
					where, new String[] { bid }, // The columns for the where
													// clause.
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			break;

		case ITEM_PHONES:
			// local variables
			bid = uri.getLastPathSegment();
			where = "bid = ?";

			c = db.query(DB_TABLE_BARGAINS_ITEM_PHONES, // The table name to
														// compile the
														// query.
					null, // All columns.
					where, new String[] { bid }, // The columns for the where
													// clause.
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			break;

		case ITEM_ADDRESSES:
			// local variables
			bid = uri.getLastPathSegment();
			where = "bid = ?";

			c = db.query(DB_TABLE_BARGAINS_ITEM_ADDRESSES, // The table name to
															// compile the
															// query.
					null, // All columns.
					where, new String[] { bid }, // The columns for the where
													// clause.
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			break;

		case ITEM_LINKS:
			// local variables
			bid = uri.getLastPathSegment();
			where = "bid = ?";

			c = db.query(DB_TABLE_BARGAINS_ITEM_LINKS, // The table name to
														// compile the
														// query.
					null, // All columns.
					where, new String[] { bid }, // The columns for the where
													// clause.
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			break;

		case PLACES:
			c = db.query(DB_TABLE_BARGAINS_PLACES, // The table name to compile
													// the query.
					null, // All columns.
					null, // no where clause
					null, // no where arguments
					null, // don't group the rows
					null, // don't filter by row groups
					null); // The sort order
			break;

		case CATEGORIES:
			c = db.query(DB_TABLE_BARGAINS_CATEGORIES, // The table name to
														// compile the
														// query.
					null, // All columns.
					null, // no where clause
					null, // no where arguments
					null, // don't group the rows
					null, // don't filter by row groups
					null); // The sort order
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues cv, String selection,
			String[] selectionArgs) {

		// Declares a variable to store the number of updated rows
		int updatedId = 0;

		SQLiteDatabase db = mFaveBargainsDBHelper.getWritableDatabase();
		
		// Decode the URI to choose what to do by checking the URIMatcher task.
		switch (uriMatcher.match(uri)) {
		// Only single-item URIs are updated; any other URI leaves the database untouched and
		// returns 0.
		case ITEM:
			// get bid of the item
			String itemBid = uri.getLastPathSegment();
			String where = "bid = ?";

			updatedId = db.update(DB_TABLE_BARGAINS_ITEMS, // The table name.
					cv, where, // WHERE clause
					new String[] { itemBid }); // where arguments

			// Observers are notified only when at least one row changed.
			if (updatedId > 0) {
				// If the update succeeded, notifies registered observers
				// that the data has changed.
				getContext().getContentResolver().notifyChange(uri, // The URI of
																// the
																// incoming
																// request.
						null); // An observer to notify. Null means that
								// all observers should be notified.

				return updatedId;
			}
		}
		// Nothing was updated
		return updatedId;
	}

	/**
	 * Builds the list query: each item joined to its places and categories, optionally filtered by
	 * place aliases and category aliases, and always filtered by a title substring. Because all
	 * joins are INNER, an item with no place row or no category row never appears.
	 */
	private Cursor getItems(SQLiteDatabase db, String queryText, String places,
			String categories, String sortOrder) {
		String alias = "b";
		String query = "SELECT "
				+ alias
				+ ".*, p.alias as place, c.alias as category FROM bargains_items as "
				+ alias
				+ " INNER JOIN bargains_item_places as bp ON b.bid = bp.bid INNER JOIN bargains_places as p ON p.alias = bp.palias INNER JOIN bargains_item_categories as bc ON b.bid = bc.bid INNER JOIN bargains_categories as c ON c.alias = bc.calias";
		// The joins yield one row per item, place and category combination. Grouping by bid
		// collapses them to one row per item.
		String group = " GROUP BY " + alias + ".bid";
		// no ORDER BY clause when no sort order is given
		String orderby = sortOrder.equals("") ? "" : " ORDER BY " + sortOrder;

		String where = "";
		String where1 = "";
		String where2 = "";

		// bound values for the ? placeholders, in the order they appear
		ArrayList<String> args = new ArrayList<String>();

		String[] placesArray = ParserUtils.splitComma(places);
		// sub query where for place
		if (placesArray.length == 1) {
			if (placesArray[0].equals("") || placesArray[0].equals("all")) {
				// if place is none or all, then leave the place filter empty
				where1 = "";
			} else {
				// Items whose place alias is literally 'all' match any chosen place.
				where1 = "(place = ? OR place = 'all')";
				args.add(placesArray[0]);
			}
		} else {
			where1 = "(place = ?";
			args.add(placesArray[0]);
			for (int i = 1; i < placesArray.length; i++) {
				where1 = where1 + " OR place = ?";
				args.add(placesArray[i]);
			}
			where1 = where1 + " OR place = 'all')";
		}

		String[] categoriesArray = ParserUtils.splitComma(categories);
		// sub query where for category
		if (categoriesArray.length == 1) {
			if (categoriesArray[0].equals("") || categoriesArray[0].equals("all")) {
				// if category is none or all, then leave the category filter
				// empty
				where2 = "";
			} else {
				where2 = "(category = ? OR category = 'all')";
				args.add(categoriesArray[0]);
			}
		} else {
			where2 = "(category = ?";
			args.add(categoriesArray[0]);
			for (int i = 1; i < categoriesArray.length; i++) {
				where2 = where2 + " OR category = ?";
				args.add(categoriesArray[i]);
			}
			where2 = where2 + " OR category = 'all')";
		}

		// compose a where expression for main query
		if (!where1.equals("") && !where2.equals("")) {
			where = " WHERE " + where1 + " AND " + where2;
		} else if (!where1.equals("") && where2.equals("")) {
			where = " WHERE " + where1;
		} else if (where1.equals("") && !where2.equals("")) {
			where = " WHERE " + where2;
		}

		// Where part in Query search for query text
		String queryTextColumn = " LIKE ?";
		if (where.equals("")) {
			// No place and category are selected
			where = where + " WHERE " + alias + ".title" + queryTextColumn;
		} else {
			where = where + " AND " + alias + ".title" + queryTextColumn;
		}
		// The title filter is always present; an empty queryText becomes "%%", which matches every
		// non-null title.
		args.add("%" + queryText + "%");

		// place and category in the WHERE are the result-column aliases from the SELECT list, not
		// table columns.
		return db.rawQuery(query + where + group + orderby,
				args.toArray(new String[args.size()]));
	}

	/**
	 * Returns the url of the first image row SQLite yields for the bid, or "" when the item has
	 * none. With no ORDER BY, which image comes first is not fixed.
	 */
	private String getItemImageUrl(String itemBid) {

		SQLiteDatabase db = mFaveBargainsDBHelper.getReadableDatabase();

		// local variables
		String where = "bid = ?";

		String queryText = "SELECT url FROM " + DB_TABLE_BARGAINS_ITEM_IMAGES;

		Cursor queryCursor = db.rawQuery(queryText + " WHERE " + where,
				new String[] { itemBid });

		int urlIndex = queryCursor.getColumnIndex("url");

		try {
			if (queryCursor.moveToNext()) {
				return queryCursor.getString(urlIndex);
			} else {
				return "";
			}
		} finally {
			queryCursor.close();
		}
	}

	// join place titles into a comma delimited string
	private String getItemPlaces(String itemBid) {
		SQLiteDatabase db = mFaveBargainsDBHelper.getReadableDatabase();

		String queryText = "SELECT p.title FROM " + DB_TABLE_BARGAINS_PLACES
				+ " as p INNER JOIN " + DB_TABLE_BARGAINS_ITEM_PLACES
				+ " as bp ON p.alias == bp.palias WHERE bp.bid = ?";

		Cursor queryCursor = db.rawQuery(queryText, new String[] { itemBid });
		int titleIndex = queryCursor.getColumnIndex("title");

		ArrayList<String> result = new ArrayList<String>();
		try {
			while (queryCursor.moveToNext()) {
				result.add(queryCursor.getString(titleIndex));
			}

		} finally {
			queryCursor.close();
		}

		return ParserUtils.joinString(result, ", ");
	}

	// join category titles into a comma delimited string
	private String getItemCategories(String itemBid) {
		SQLiteDatabase db = mFaveBargainsDBHelper.getReadableDatabase();

		String queryText = "SELECT c.title FROM "
				+ DB_TABLE_BARGAINS_CATEGORIES + " as c INNER JOIN "
				+ DB_TABLE_BARGAINS_ITEM_CATEGORIES
				+ " as bc ON c.alias == bc.calias WHERE bc.bid = ?";

		Cursor queryCursor = db.rawQuery(queryText, new String[] { itemBid });
		int titleIndex = queryCursor.getColumnIndex("title");

		ArrayList<String> result = new ArrayList<String>();
		try {
			while (queryCursor.moveToNext()) {
				result.add(queryCursor.getString(titleIndex));
			}
		} finally {
			queryCursor.close();
		}

		return ParserUtils.joinString(result, ", ");
	}

	/**
	 * Exposes the joined item rows under the fixed column layout in COLUMN_NAMES. Column positions
	 * 0 to 9 are the contract with readers. Values are derived on read from the underlying
	 * cursor's columns, looked up by name, so the SELECT order of the join does not matter for the
	 * mapped getters.
	 */
	private class FaveBargainsCursor implements Cursor {
		SQLiteCursor mCursor;

		public FaveBargainsCursor(SQLiteCursor cursor) {
			mCursor = cursor;
		}

		@Override
		public boolean isAfterLast() {
			return mCursor.isAfterLast();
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
		public String[] getColumnNames() {
			return COLUMN_NAMES;
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		@Override
		public int getColumnIndex(String columnName) {
			for (int i = 0; i < COLUMN_NAMES.length; i++) {
				if (COLUMN_NAMES[i].equals(columnName)) {
					return i;
				}
			}
			// An unknown name resolves to 0, the "bid" position, rather than -1.
			// getColumnIndexOrThrow inherits this and so never throws.
			return 0;
		}

		@Override
		public int getColumnIndexOrThrow(String columnName)
				throws IllegalArgumentException {
			return getColumnIndex(columnName);
		}

		@Override
		public String getColumnName(int columnIndex) {
			// Throws ArrayIndexOutOfBoundsException for an index outside 0 to 9.
			return COLUMN_NAMES[columnIndex];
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
			// The index is passed to the underlying cursor unchanged, so it refers to the joined
			// query's own column order, not COLUMN_NAMES. The same holds for getBlob, getDouble,
			// getFloat, getShort, isNull and copyStringToBuffer.
			return mCursor.getInt(columnIndex);
		}

		@Override
		public long getLong(int columnIndex) {
			// column indexes in the underlying cursor
			int dateStartIndex = mCursor.getColumnIndex("date_start");
			int dateEndIndex = mCursor.getColumnIndex("date_end");

			long result = 0;
			// Only positions 4 and 5 give a value; every other index returns 0. The switch numbers
			// must stay in step with the positions of date_start and date_end in COLUMN_NAMES.
			switch (columnIndex) {
			case 4: // "date_start"
				result = mCursor.getLong(dateStartIndex);
				break;

			case 5: // "date_end"
				result = mCursor.getLong(dateEndIndex);
				break;

			default:
				break;
			}

			return result;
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
		public String getString(int columnIndex) {
			// column indexes in the underlying cursor
			int bidIndex = mCursor.getColumnIndex("bid");
			int titleIndex = mCursor.getColumnIndex("title");
			int dateStartIndex = mCursor.getColumnIndex("date_start");
			int dateEndIndex = mCursor.getColumnIndex("date_end");
			int pageviewsIndex = mCursor.getColumnIndex("pageviews");

			String result = "";
			// Indexes 1, 7 and 8 each run one more query per call, for every row and every read.
			// Reading image, categories and places for 20 rows costs 60 extra queries. An index
			// outside 0 to 9 yields "".
			switch (columnIndex) {
			case 0:
				result = mCursor.getString(bidIndex);
				break;

			case 1:
				result = getItemImageUrl(mCursor.getString(bidIndex));
				break;

			case 2:
				result = FaveBargainsProvider.this.getContext().getString(
						R.string.pageviews)
						+ mCursor.getString(pageviewsIndex);
				break;

			// Column 3 reads the raw title, while column 2 prefixes the pageviews value with a
			// localized label resource.
			case 3:
				result = mCursor.getString(titleIndex);
				break;

			case 4:
				result = UIUtils
						.getDateString(mCursor.getLong(dateStartIndex));
				break;

			case 5:
				result = UIUtils
						.getDateString(mCursor.getLong(dateEndIndex));
				break;

			// The countdown is computed from both raw date columns, so it changes with the current
			// time on each read.
			case 6:
				result = UIUtils.getBargainsDateCountdown(
						mCursor.getLong(dateStartIndex),
						mCursor.getLong(dateEndIndex));
				break;

			case 7:
				result = getItemCategories(mCursor.getString(bidIndex));
				break;

			case 8:
				result = getItemPlaces(mCursor.getString(bidIndex));
				break;

			case 9:
				result = "tag_b82904";
				break;

			default:
				break;
			}
			return result;
		}

		@Override
		public int getType(int columnIndex) {
			// Every column reports as a string, matching getString being the method that carries
			// the mapped values.
			return Cursor.FIELD_TYPE_STRING;
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean getWantsAllOnMoveCalls() {
			return mCursor.getWantsAllOnMoveCalls();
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
		@SuppressWarnings("deprecation")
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
