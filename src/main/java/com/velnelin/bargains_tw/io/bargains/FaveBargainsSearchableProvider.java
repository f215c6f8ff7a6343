/*
 * Serves read-only searches over the locally stored bargain items through Android's
 * ContentProvider query interface. A static UriMatcher sends each query to one of two branches.
 * Search-suggestion URIs yield rows shaped for SearchManager: the title, a countdown-and-places
 * line, and bid/title intent data. The search_items URI filters items by title text, places and
 * categories and returns them with display-ready columns. Both branches copy results into a
 * MatrixCursor and close the database cursor before returning. For item lists, FaveBargainsCursor
 * renames and computes columns over the joined query from getItems, while getItemImageUrl,
 * getItemPlaces and getItemCategories each run one extra lookup per item.
 */
package com.velnelin.bargains_tw.io.bargains;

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

public class FaveBargainsSearchableProvider extends ContentProvider {
    private static final String LOG_TAG = FaveBargainsSearchableProvider.class.getSimpleName();

    /**
     * Created in onCreate and used by query, getItemImageUrl, getItemPlaces and getItemCategories,
     * each of which requests a readable database from it on every call.
     */
    private FaveBargainsDBHelper mFaveBargainsDBHelper;

    public static final String AUTHORITY = "com.velnelin.bargains_tw.favebargainssearchable";
    private static final String FAVE_BARGAINS_SEARCH_SUGGESTPATH = "fave_bargains/";
    /**
     * Clients pass this URI to query to get the filtered item list; selectionArgs then carry the
     * title text and the place and category filters, and sortOrder carries the sort keyword.
     */
    public static final Uri SEARCH_ITEMS_URI = Uri.parse("content://" + AUTHORITY +
                                                         "/search_items");


    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database itself is requested from it later, in query
        // and the lookup methods.
        mFaveBargainsDBHelper = new FaveBargainsDBHelper(getContext());
        return mFaveBargainsDBHelper != null;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI; this provider serves data only through query.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are ignored and no row URI is returned.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted; the reported count is always zero.
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // One readable handle serves both branches; the lookups triggered while building item and
        // suggestion rows request their own handles from the same helper.
        SQLiteDatabase db = mFaveBargainsDBHelper.getReadableDatabase();
        Cursor resultCursor;

        // Only SEARCH_SUGGEST and SEARCH_ITEMS have branches; any other match code, including the
        // one for the search_item pattern, reaches the default branch and throws.
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST: {
                MatrixCursor matrixCursor = new MatrixCursor(SUGGEST_COLUMN_NAMES);
                // Both registered suggestion patterns start with fave_bargains, so any URI the
                // matcher routes here passes; anything else is logged and rejected.
                String suggestPath = uri.getPathSegments().get(0);

                if (!suggestPath.equals("fave_bargains")) {
                    Log.e(LOG_TAG, "Wrong suggestPath: " +  suggestPath);
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }

                // Unlike getItems, suggestions read only the items table, so every item whose
                // title matches appears, whether or not it has places or categories.
                String query_head = "SELECT * FROM " + DB_TABLE_BARGAINS_ITEMS;
                String query_tail = " WHERE title LIKE ?";

                // The search text comes from selectionArgs[0] when given, otherwise from the URI's
                // last segment, and is wrapped in % for a substring match; for example 'cake'
                // becomes '%cake%' and matches the title 'Cheesecake sale'.
                Cursor cursor = db.rawQuery(query_head + query_tail,
                                            new String[] {"%" + (selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment()) + "%"});

                // Counts from 0 and becomes the _ID of each suggestion row.
                int rowIndex = 0;
                // Indices are looked up once, by name, on the raw table cursor and reused for
                // every row.
                int bid_index = cursor.getColumnIndex("bid");
                int title_index = cursor.getColumnIndex("title");
                int date_start_index = cursor.getColumnIndex("date_start");
                int date_end_index = cursor.getColumnIndex("date_end");

                try {
                    while (cursor.moveToNext()) {
                        // Second suggestion line: the countdown computed from the start and end
                        // timestamps, a ' / ' separator, then the item's place titles joined by ',
                        // '. getItemPlaces issues one extra query per suggestion row.
                        String suggest_text_2 = UIUtils.getBargainsDateCountdown(cursor.getLong(date_start_index),
                                                                                 cursor.getLong(date_end_index)) +
                                                " / " + getItemPlaces(cursor.getString(bid_index));

                        // Values follow SUGGEST_COLUMN_NAMES order: _ID, title, the line built
                        // above, and intent data of the form bid/title, so an item with bid 42 and
                        // title 'Shoes' yields '42/Shoes'.
                        Object[] columnValues = new Object[]{rowIndex,
                                                             cursor.getString(title_index),
                                                             suggest_text_2,
                                                             cursor.getString(bid_index) + "/" + cursor.getString(title_index)};
                        matrixCursor.addRow(columnValues);
                        rowIndex++;
                    }
                } finally {
                    // The database cursor is released even if building a row fails; only the
                    // MatrixCursor copy leaves this method.
                    cursor.close();
                }
                resultCursor = matrixCursor;
                break;
            }

            case SEARCH_ITEMS: {
                // Columns are _ID followed by the ten names in COLUMN_NAMES, matching the row
                // array built below.
                MatrixCursor matrixCursor = new MatrixCursor(FAVE_BARGAINS_COLUMN_NAMES);

                // sortOrder must be non-null. Values other than "newest", "starttime" and
                // "endtime" leave the items unsorted.
                String sort = "";

                if (sortOrder.equals("newest")) {
                    sort = "updated_at DESC";
                } else if (sortOrder.equals("starttime")) {
                    sort = "date_start ASC";
                } else if (sortOrder.equals("endtime")) {
                    sort = "date_end ASC";
                }

                // selectionArgs must hold at least three entries: title text, then places, then
                // categories, both as comma-separated lists. The cast relies on rawQuery returning
                // an SQLiteCursor. The wrapper then presents the computed columns of COLUMN_NAMES.
                FaveBargainsCursor cursor = new FaveBargainsCursor((SQLiteCursor) getItems(db,
                                                                                           selectionArgs[0],
                                                                                           selectionArgs[1],
                                                                                           selectionArgs[2],
                                                                                           sort));

                int rowIndex = 0;
                // These names resolve against the wrapper's COLUMN_NAMES, not the SQL result, so
                // they yield positions 0 to 9, which the wrapper's getString maps to real columns
                // or computed values.
                int bid_index = cursor.getColumnIndex("bid");
                int image_url_index = cursor.getColumnIndex("image_url");
                int pageviews_index = cursor.getColumnIndex("pageviews");
                int title_index = cursor.getColumnIndex("title");
                int date_start_index = cursor.getColumnIndex("date_start");
                int date_end_index = cursor.getColumnIndex("date_end");
                int countdown_index = cursor.getColumnIndex("countdown");
                int categories_index = cursor.getColumnIndex("categories");
                int places_index = cursor.getColumnIndex("places");
                int fave_index = cursor.getColumnIndex("fave");

                try {
                    while (cursor.moveToNext()) {
                        // Every value is read as a string through the wrapper. Dates therefore
                        // arrive already formatted, and image_url, categories and places each cost
                        // an extra query per row.
                        Object[] columnValues = new Object[]{rowIndex,
                                                             cursor.getString(bid_index),
                                                             cursor.getString(image_url_index),
                                                             cursor.getString(pageviews_index),
                                                             cursor.getString(title_index),
                                                             cursor.getString(date_start_index),
                                                             cursor.getString(date_end_index),
                                                             cursor.getString(countdown_index),
                                                             cursor.getString(categories_index),
                                                             cursor.getString(places_index),
                                                             cursor.getString(fave_index)};
                        matrixCursor.addRow(columnValues);
                        rowIndex++;
                    }
                } finally {
                    // Closing the wrapper closes the underlying SQLite cursor.
                    cursor.close();
                }
                resultCursor = matrixCursor;
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return resultCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // Wraps the raw item rows and exposes the computed columns listed in COLUMN_NAMES.
    private class FaveBargainsCursor implements Cursor {
        /**
         * The joined query result; positioning, counting, observers and closing pass straight
         * through to it.
         */
        SQLiteCursor mCursor;

        public FaveBargainsCursor(SQLiteCursor cursor) {
            mCursor = cursor;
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
            // Reports the ten computed columns, not the width of the SQL result.
            return COLUMN_NAMES.length;
        }

        @Override
        public int getColumnIndex(String columnName) {
            // Linear search over COLUMN_NAMES; the position found is what getString and getLong
            // switch on.
            for (int i = 0; i < COLUMN_NAMES.length; i++) {
                if (COLUMN_NAMES[i].equals(columnName)) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
            return getColumnIndex(columnName);
        }

        @Override
        public String getColumnName(int columnIndex) {
            return COLUMN_NAMES[columnIndex];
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
        public long getLong(int columnIndex) {
            // Only positions 4 (date_start) and 5 (date_end) map to values, read as raw timestamps
            // from the underlying cursor; every other position returns 0. The underlying indices
            // are looked up by name on each call.
            int date_start_index = mCursor.getColumnIndex("date_start");
            int date_end_index = mCursor.getColumnIndex("date_end");

            long value;

            switch (columnIndex) {
                case 4:
                    value = mCursor.getLong(date_start_index);
                    break;

                case 5:
                    value = mCursor.getLong(date_end_index);
                    break;

                default:
                    value = 0;
                    break;
            }

            return value;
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
            // Translates a COLUMN_NAMES position into a value. Positions 0, 2 and 3 copy raw
            // columns; 4 and 5 format timestamps with UIUtils.getDateString; 6 builds the
            // countdown from both timestamps. Positions 1, 7 and 8 run a lookup keyed by bid, and
            // 9 is a fixed string. Any other position gives an empty string.
            int bid_index = mCursor.getColumnIndex("bid");
            int title_index = mCursor.getColumnIndex("title");
            int date_start_index = mCursor.getColumnIndex("date_start");
            int date_end_index = mCursor.getColumnIndex("date_end");
            int pageviews_index = mCursor.getColumnIndex("pageviews");

            String value;

            switch (columnIndex) {
                case 0:
                    value = mCursor.getString(bid_index);
                    break;

                case 1:
                    // Runs a database query each time this column is read.
                    value = getItemImageUrl(mCursor.getString(bid_index));
                    break;

                case 2:
                    value = mCursor.getString(pageviews_index);
                    break;

                case 3:
                    value = mCursor.getString(title_index);
                    break;

                case 4:
                    value = UIUtils.getDateString(mCursor.getLong(date_start_index));
                    break;

                case 5:
                    value = UIUtils.getDateString(mCursor.getLong(date_end_index));
                    break;

                case 6:
                    value = UIUtils.getBargainsDateCountdown(mCursor.getLong(date_start_index),
                                                             mCursor.getLong(date_end_index));
                    break;

                case 7:
                    value = getItemCategories(mCursor.getString(bid_index));
                    break;

                case 8:
                    value = getItemPlaces(mCursor.getString(bid_index));
                    break;

                case 9:
                    // Same constant for every row; it does not depend on the item.
                    value = "tag_60x60_yellow";
                    break;

                default:
                    value = "";
                    break;
            }

            return value;
        }

        @Override
        public int  getType(int columnIndex) {
            // Every column is reported as a string, matching how query reads them, including
            // positions 4 and 5 that getLong also serves.
            return Cursor.FIELD_TYPE_STRING;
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

    /**
     * Builds one SQL statement joining each item to its places and categories, filtered by places,
     * categories and a title substring, with one row per item. The inner joins leave out any item
     * lacking at least one place and one category. Bound values are collected in args in the same
     * order as their ? placeholders: places, then categories, then the title pattern.
     */
    private Cursor getItems(SQLiteDatabase db, String query, String places, String categories,
                           String orderBy) {
        // place and category expose the alias of one joined place and one joined category; the
        // WHERE filters test these aliases.
        String query_head = "SELECT b.*, ";
        query_head += "p.alias as place, ";
        query_head += "c.alias as category ";
        query_head += "FROM " + DB_TABLE_BARGAINS_ITEMS + " as b ";

        String query_join1 = "INNER JOIN " + DB_TABLE_BARGAINS_ITEM_PLACES + " as bp ON ";
        query_join1 += "b.bid = ";
        query_join1 += "bp.bid ";
        String query_join2 = "INNER JOIN " + DB_TABLE_BARGAINS_PLACES + " as p ON ";
        query_join2 += "p.alias = ";
        query_join2 += "bp.palias ";

        String query_join3 = "INNER JOIN " + DB_TABLE_BARGAINS_ITEM_CATEGORIES + " as bc ON ";
        query_join3 += "b.bid = ";
        query_join3 += "bc.bid ";
        String query_join4 = "INNER JOIN " + DB_TABLE_BARGAINS_CATEGORIES + " as c ON ";
        query_join4 += "c.alias = ";
        query_join4 += "bc.calias";

        // WHERE is applied to each item-place-category combination before grouping. An item
        // therefore passes when any one of its place aliases and any one of its category aliases
        // match, and GROUP BY then folds its combinations into a single row.
        String query_group = " GROUP BY b.bid";

        // An empty orderBy, which query passes for an unrecognised sort keyword, adds no ORDER BY
        // clause.
        String query_sort = orderBy.equals("") ? "" : " ORDER BY " + orderBy;

        // Bound values for the place/category filters, followed by the title pattern.
        List<String> args = new ArrayList<String>();

        // A single entry that is empty or 'all' means no place filter.
        String[] placesArray = ParserUtils.splitComma(places);
        String whereP = "";

        if (placesArray.length == 1) {
            if (!placesArray[0].equals("") && !placesArray[0].equals("all")) {
                whereP += "(place = ?)";
                args.add(placesArray[0]);
            }
        } else {
            // Two or more entries become one OR group; for example, entries 'a' and 'b' give
            // '(place = ? OR place = ?)', with 'a' and 'b' appended to args.
            whereP += "(place = ?";
            args.add(placesArray[0]);

            for (int i = 1; i < placesArray.length; i++) {
                whereP += " OR place = ?";
                args.add(placesArray[i]);
            }
            whereP += ")";
        }

        // Category entries follow the same rules as places and are added to args after them,
        // matching their position in the WHERE clause.
        String[] categoriesArray = ParserUtils.splitComma(categories);
        String whereC = "";

        if (categoriesArray.length == 1) {
            if (!categoriesArray[0].equals("") && !categoriesArray[0].equals("all")) {
                whereC += "(category = ?)";
                args.add(categoriesArray[0]);
            }
        } else {
            whereC += "(category = ?";
            args.add(categoriesArray[0]);

            for (int i = 1; i < categoriesArray.length; i++) {
                whereC += " OR category = ?";
                args.add(categoriesArray[i]);
            }
            whereC += ")";
        }

        String query_place;

        // Joins whichever filters are present with AND; when neither is present the clause stays
        // empty.
        if (!whereP.equals("") && !whereC.equals("")) {
            query_place = " WHERE " + whereP + " AND " + whereC;
        } else if (!whereP.equals("") && whereC.equals("")) {
            query_place = " WHERE " + whereP;
        } else if (whereP.equals("") && !whereC.equals("")) {
            query_place = " WHERE " + whereC;
        } else {
            query_place = "";
        }

        // The title match is always added, so the WHERE clause always ends with 'b.title LIKE ?'.
        // Example: places 'all', categories splitting into 'food' and 'shop', and title 'cake'
        // give ' WHERE (category = ? OR category = ?) AND b.title LIKE ?' with args food, shop,
        // %cake%.
        if (query_place.equals("")) {
            query_place += " WHERE ";
        } else {
            query_place += " AND ";
        }
        query_place += "b.title ";
        query_place += "LIKE ?";
        args.add("%" + query + "%");

        // Clause order is head, joins, WHERE, GROUP BY, ORDER BY, as SQL requires; args.toArray
        // keeps the placeholder order built above.
        return db.rawQuery(query_head + query_join1 + query_join2 +
                           query_join3 + query_join4 +
                           query_place +
                           query_group + query_sort, args.toArray(new String[args.size()]));
    }

    /**
     * Returns the url of the first image row found for the item, or an empty string when there is
     * none; opens and closes its own cursor on each call.
     */
    private String getItemImageUrl(String bid) {
        SQLiteDatabase db = mFaveBargainsDBHelper.getReadableDatabase();
        String url = "";

        String query_head = "SELECT url ";
        String query_body = "FROM " + DB_TABLE_BARGAINS_ITEM_IMAGES + " ";
        String query_tail = "WHERE bid = ?";

        Cursor cursor = db.rawQuery(query_head + query_body + query_tail, new String[] {bid});
        int index = cursor.getColumnIndex("url");

        try {
            // Only the first row is read; any further images for the same bid are not used.
            if (cursor.moveToNext()) {
                url = cursor.getString(index);
            }
        } finally {
            cursor.close();
        }
        return url;
    }

    /**
     * Collects the titles of all places linked to the item through the item-places table and joins
     * them with ', '; places titled A and B give 'A, B'. Feeds both the suggestion line and the
     * places column.
     */
    private String getItemPlaces(String bid) {
        SQLiteDatabase db = mFaveBargainsDBHelper.getReadableDatabase();
        ArrayList<String> places = new ArrayList<String>();

        String query_head = "SELECT p.title ";
        String query_body = "FROM " + DB_TABLE_BARGAINS_PLACES + " as p ";
        String query_join = "INNER JOIN " + DB_TABLE_BARGAINS_ITEM_PLACES + " as bp ON ";
        query_join += "p.alias == ";
        query_join += "bp.palias ";
        String query_tail = "WHERE bp.bid = ?";

        Cursor cursor = db.rawQuery(query_head + query_body + query_join + query_tail,
                             new String[] {bid});
        int index = cursor.getColumnIndex("title");

        try {
            while (cursor.moveToNext()) {
                places.add(cursor.getString(index));
            }
        } finally {
            cursor.close();
        }
        return ParserUtils.joinString(places, ", ");
    }

    /**
     * Same steps as getItemPlaces, but over categories joined through the item-categories table;
     * feeds the categories column.
     */
    private String getItemCategories(String bid) {
        SQLiteDatabase db = mFaveBargainsDBHelper.getReadableDatabase();
        ArrayList<String> categories = new ArrayList<String>();

        String query_head = "SELECT c.title ";
        String query_body = "FROM " + DB_TABLE_BARGAINS_CATEGORIES + " as c ";
        String query_join = "INNER JOIN " +DB_TABLE_BARGAINS_ITEM_CATEGORIES + " as bc ON ";
        query_join += "c.alias == ";
        query_join += "bc.calias ";
        String query_tail = "WHERE bc.bid = ?";

        Cursor cursor = db.rawQuery(query_head + query_body + query_join + query_tail,
                                    new String[] {bid});
        int index = cursor.getColumnIndex("title");

        try {
            while (cursor.moveToNext()) {
                categories.add(cursor.getString(index));
            }
        } finally {
            cursor.close();
        }
        return ParserUtils.joinString(categories, ", ");
    }

    /**
     * Order must match the rows built in the SEARCH_SUGGEST branch; the SearchManager names let
     * the system search UI read the title, the second line and the intent data.
     */
    private static final String[] SUGGEST_COLUMN_NAMES = new String[]{"_ID",
                                                                      SearchManager.SUGGEST_COLUMN_TEXT_1,
                                                                      SearchManager.SUGGEST_COLUMN_TEXT_2,
                                                                      SearchManager.SUGGEST_COLUMN_INTENT_DATA};
    /**
     * _ID plus COLUMN_NAMES, in the same order as the values in the SEARCH_ITEMS row array.
     */
    private static final String[] FAVE_BARGAINS_COLUMN_NAMES = new String[]{"_ID",
                                                                            "bid",
                                                                            "image_url",
                                                                            "pageviews",
                                                                            "title",
                                                                            "date_start",
                                                                            "date_end",
                                                                            "countdown",
                                                                            "categories",
                                                                            "places",
                                                                            "fave"};
    /**
     * Positions in this array are the indices used by the getString and getLong switches in
     * FaveBargainsCursor, so reordering it changes which value each column returns.
     */
    private static final String[] COLUMN_NAMES = new String[]{"bid",
                                                              "image_url",
                                                              "pageviews",
                                                              "title",
                                                              "date_start",
                                                              "date_end",
                                                              "countdown",
                                                              "categories",
                                                              "places",
                                                              "fave"};

    /**
     * Codes returned by uriMatcher; query has branches for the first two only.
     */
    private static final int SEARCH_SUGGEST = 0;
    private static final int SEARCH_ITEMS = 1;
    private static final int SEARCH_ITEM = 2;

    /**
     * Table names shared by the SQL built in query and in the lookup methods.
     */
    private static final String DB_TABLE_BARGAINS_ITEMS = "bargains_items";
    private static final String DB_TABLE_BARGAINS_ITEM_IMAGES = "bargains_item_images";
    private static final String DB_TABLE_BARGAINS_CATEGORIES = "bargains_categories";
    private static final String DB_TABLE_BARGAINS_ITEM_CATEGORIES = "bargains_item_categories";
    private static final String DB_TABLE_BARGAINS_PLACES = "bargains_places";
    private static final String DB_TABLE_BARGAINS_ITEM_PLACES = "bargains_item_places";

    /**
     * URIs under this path match SEARCH_ITEM, which query rejects with IllegalArgumentException.
     */
    public static final Uri SEARCH_ITEM_URI = Uri.parse("content://" + AUTHORITY + "/search_item");

    /**
     * Shared by all instances; NO_MATCH (-1) comes back for unregistered URIs, which the default
     * branch in query rejects.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Registers the suggestion path with and without a trailing segment holding the typed
        // text, such as fave_bargains/search_suggest_query/cake; both map to SEARCH_SUGGEST.
        uriMatcher.addURI(AUTHORITY, FAVE_BARGAINS_SEARCH_SUGGESTPATH +
                                     SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        uriMatcher.addURI(AUTHORITY, FAVE_BARGAINS_SEARCH_SUGGESTPATH +
                                     SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        uriMatcher.addURI(AUTHORITY, "search_items", SEARCH_ITEMS);
        uriMatcher.addURI(AUTHORITY, "search_item/*", SEARCH_ITEM);
    }
}
