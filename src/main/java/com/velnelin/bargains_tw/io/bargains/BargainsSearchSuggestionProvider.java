/*
 * Answers Android search-suggestion queries by fetching matching bargains from a remote search URL
 * and returning them as a MatrixCursor. query matches the URI, takes the search text from
 * selectionArgs or the URI's last segment, and calls loadSearchedBargainItems. That method
 * downloads JSON, parses each element into a BargainItem and refills the shared bargainItems list,
 * which query then turns into one row per item. insert, update, delete and getType do no work and
 * return null or zero.
 */
package com.velnelin.bargains_tw.io.bargains;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.velnelin.bargains_tw.misc.BargainItem;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.HttpUtils;
import com.velnelin.bargains_tw.util.ParserUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BargainsSearchSuggestionProvider extends ContentProvider {

	public final static String AUTHORITY = "com.velnelin.bargains_tw.bargainssearchsuggestion";
	private static final String LOG_TAG = BargainsSearchSuggestionProvider.class.getSimpleName();

	/**
	 * Column order here fixes the order of values in each row added in query: row index, title,
	 * countdown and places text, then intent data.
	 */
	private static final String[] SUGGEST_COLUMN_NAMES = new String[] {
			"_ID", SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA };

	private static final String BARGAINS_SEARCH_SUGGESTPATH = "bargains/";

	private ArrayList<BargainItem> bargainItems;

	private static final int SEARCH_SUGGEST = 0;

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Two patterns are registered: the bare suggest path, and the same path with one trailing
		// segment. Both map to SEARCH_SUGGEST. The query text is read from selectionArgs[0], or
		// from that segment when no selection arguments are given.
		uriMatcher.addURI(AUTHORITY, BARGAINS_SEARCH_SUGGESTPATH
				+ SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		uriMatcher.addURI(AUTHORITY, BARGAINS_SEARCH_SUGGESTPATH
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
	}

	@Override
	public boolean onCreate() {
		bargainItems = new ArrayList<BargainItem>();
		return true;
	}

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

	/**
	 * Synchronized because each call refills and then reads the one bargainItems list, so two
	 * concurrent searches could otherwise mix their results.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		switch (uriMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			MatrixCursor c = new MatrixCursor(SUGGEST_COLUMN_NAMES);

			String suggestPath = uri.getPathSegments().get(0);
			if (!suggestPath.equals("bargains")) {
				Log.e(LOG_TAG, "Wrong suggestPath: " + suggestPath);
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
			// If selectionArgs is null and the bare suggest path matched, the last segment is the
			// suggest path itself, so that text becomes the search query. When the load fails, no
			// rows are added and an empty cursor is returned.
			if (loadSearchedBargainItems(getContext(), selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment())) {
				for (int i = 0; i < bargainItems.size(); i++) {
					// Example row: an item with ID 123 and title Sale gets text2 built from its
					// countdown value, " / " and its places, and intent data "123/Sale".
					c.addRow(new Object[] {
							i,
							bargainItems.get(i).getTitle(),
							bargainItems.get(i).getCountdownDays() + " / "
									+ bargainItems.get(i).getPlaces(),
							bargainItems.get(i).getID() + "/"
									+ bargainItems.get(i).getTitle() });
				}
			}
			return c;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	private boolean loadSearchedBargainItems(Context context, String searchQuery) {
		final String type = "bargain";
		// The query is percent-encoded, so a search for "a b" adds query=a%20b to the URL.
		final String bargainItemsSearchUri = Configs.SEARCH_URL
				+ "?type=" + type + "&query=" + Uri.encode(searchQuery);

		boolean searchSuccess = false;

		try {
			String json = HttpUtils.getJSONString(context, bargainItemsSearchUri);
			
			JSONArray bargainItemsArray = new JSONArray(json);
			// The list is cleared only after the body parses as a JSON array. A failed download or
			// a non-array body leaves the old items in place, but query ignores them because false
			// is returned.
			bargainItems.clear();
			
			for (int i = 0; i < bargainItemsArray.length(); i++) {
				JSONObject object = bargainItemsArray.optJSONObject(i);
				BargainItem b = new BargainItem();
				b.setID(object.optString("id"));
				b.setTitle(object.optString("title"));
				if (object.optJSONObject("image") != null) {
					b.setImageTitle(object.optJSONObject("image").getString("title"));
					b.setImageUrl(object.optJSONObject("image").getString("url"));
				}
				// getJSONArray throws if categories or places is absent. That ends the loop with
				// the list partly filled and makes the method return false.
				b.setCategories(ParserUtils.joinString(object.getJSONArray("categories"),
        			  	", "));
				b.setPlaces(ParserUtils.joinString(object.getJSONArray("places"), ", "));
				b.setDateStart(object.optLong("date_start"));
				b.setDateEnd(object.optLong("date_end"));
				b.setPageviews(object.optInt("pageviews"));
				bargainItems.add(b);
			}
			searchSuccess = true;
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Retrieve Bargain items failed: " + e.toString());
		}
		return searchSuccess;
	}
}
