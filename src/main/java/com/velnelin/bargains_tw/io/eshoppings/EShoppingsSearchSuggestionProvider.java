/*
 * Serves live search suggestions for e-shopping items through a content provider. A matching
 * suggestion URI sends `query` to `loadSearchedEShoppingItems`, which fetches JSON from the search
 * service and parses it into the shared `eshoppingItems` list. `query` then copies that list into
 * a `MatrixCursor` with the four suggestion columns. `query` is synchronized because each request
 * clears and refills the same list that is read afterwards to build rows.
 */
package com.velnelin.bargains_tw.io.eshoppings;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.velnelin.bargains_tw.misc.EShoppingItem;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.HttpUtils;
import com.velnelin.bargains_tw.util.ParserUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EShoppingsSearchSuggestionProvider extends ContentProvider {
    private static final String ESHOPPINGS_SEARCH_SUGGESTPATH = "eshoppings/";
    public static final String AUTHORITY = "com.velnelin.bargains_tw.eshoppingssearchsuggestion";
    private static final String LOG_TAG = EShoppingsSearchSuggestionProvider.class.getSimpleName();
    /**
     * Column order here fixes the order of values in each row that `query` adds: row index, title,
     * countdown days, then intent data.
     */
    private static final String[] SUGGEST_COLUMN_NAMES = {
            "_ID",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };
    private static final int SEARCH_SUGGEST = 0;

    /**
     * Both patterns map to `SEARCH_SUGGEST`: one for the bare suggestion path, one with a trailing
     * segment carrying the typed text; any other URI matches `NO_MATCH` and is rejected by
     * `query`.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY,
                ESHOPPINGS_SEARCH_SUGGESTPATH + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        uriMatcher.addURI(AUTHORITY,
                ESHOPPINGS_SEARCH_SUGGESTPATH + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
    }

    /**
     * Holds the items from the most recent successful load; it is replaced on every search, so
     * rows always come from the latest response.
     */
    private ArrayList<EShoppingItem> eshoppingItems;

    @Override
    public boolean onCreate() {
        // Created here rather than at the field so the list exists before the first `query`, which
        // reads it without a null check.
        eshoppingItems = new ArrayList<>();
        return true;
    }

    @Override
    public String getType(Uri uri) {return null;}

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                MatrixCursor c = new MatrixCursor(SUGGEST_COLUMN_NAMES);
                String suggestPath = uri.getPathSegments().get(0);
                if (suggestPath.equals("eshoppings")) {
                    // The search text comes from the first selection argument when given, else
                    // from the last URI segment. If the load fails, no rows are added and an empty
                    // cursor is returned.
                    if (loadSearchedEShoppingItems(getContext(), selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment())) {
                        for (int i=0; i<eshoppingItems.size(); i++) {
                            // Intent data joins id and title with a slash, so an item with id "42"
                            // and title "Sale" yields "42/Sale".
                            c.addRow(new Object[]{
                                    i,
                                    eshoppingItems.get(i).getTitle(),
                                    eshoppingItems.get(i).getCountdownDays(),
                                    eshoppingItems.get(i).getID() + "/" + eshoppingItems.get(i).getTitle()});
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "Wrong suggestPath: " + suggestPath);
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }
                return c;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs) {return 0;}

    // Load searched eshopping items from network.
    private boolean loadSearchedEShoppingItems(Context context, String searchQuery) {
        final String type = "eshopping";
        // The query is percent-encoded so spaces and symbols survive in the URL, e.g. "tea cup"
        // becomes "tea%20cup".
        String eShoppingItemsSearchUri = Configs.SEARCH_URL + "?type=" + type + "&query=" + Uri.encode(searchQuery);

        boolean result;
        try {
            String httpResponse = HttpUtils.getJSONString(context, eShoppingItemsSearchUri);
            JSONArray eShoppingItemsArray = new JSONArray(httpResponse);
            // Cleared only after the response has parsed as an array, so a network or top-level
            // parse error leaves the previous list untouched.
            eshoppingItems.clear();
            for (int i=0; i<eShoppingItemsArray.length(); i++) {
                // A non-object element gives null here, and the following call then throws; the
                // catch turns that into a false result.
                JSONObject object = eShoppingItemsArray.optJSONObject(i);
                EShoppingItem e = new EShoppingItem();
                e.setID(object.optString("id"));
                e.setTitle(object.optString("title"));
                // The image is optional, but once present both "title" and "url" are required:
                // `getString` throws if either is missing.
                if (object.optJSONObject("image") != null) {
                    e.setImageTitle(object.optJSONObject("image").getString("title"));
                    e.setImageUrl(object.optJSONObject("image").getString("url"));
                }
                // Unlike the other fields, "categories" is mandatory; if it is missing, the whole
                // load fails, leaving the list partly filled and returning false.
                e.setCategories(ParserUtils.joinString(object.getJSONArray("categories"), ", "));
                // Missing dates or pageviews become 0 through the `opt` getters instead of failing
                // the item.
                e.setDateStart(object.optLong("date_start"));
                e.setDateEnd(object.optLong("date_end"));
                e.setDateExpired(object.optLong("date_expired"));
                e.setPageviews(object.optInt("pageviews"));
                eshoppingItems.add(e);
            }
            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Retrieve eShopping items failed: " + e.toString());
            result = false;
        }
        return result;
    }
}
