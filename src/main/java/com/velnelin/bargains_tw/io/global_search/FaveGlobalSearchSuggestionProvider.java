/*
 * Answers search-suggestion queries from the saved bargains and e-shopping databases, turning
 * matching item rows into the four suggestion columns. query reads both databases in turn,
 * bargains first, and one running row counter spans both, so every suggestion gets a distinct _ID.
 * Each bargain row also calls getBargainItemPlaces for its place names. The caller supplies the
 * WHERE clause in selection, and the first selection argument becomes a wildcard pattern. The two
 * database helpers are created in onCreate and must exist before query runs; insert, update,
 * delete and getType do nothing.
 */
package com.velnelin.bargains_tw.io.global_search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.bargains.FaveBargainsDBHelper;
import com.velnelin.bargains_tw.io.eshoppings.FaveEShoppingsDBHelper;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.velnelin.bargains_tw.util.UIUtils;

import java.util.ArrayList;

public class FaveGlobalSearchSuggestionProvider extends ContentProvider {
	private static final String LOG_TAG = FaveGlobalSearchSuggestionProvider.class.getSimpleName();
    public static final String AUTHORITY = "com.velnelin.bargains_tw.faveglobalsearchsuggestion";
    private static final String FAVE_GLOBAL_SEARCH_SUGGESTPATH = "faveglobalsearch/";
    private static final int SEARCH_SUGGEST = 0;
    /**
     * Column order here fixes the order of values in every addRow call: _ID, main text, secondary
     * text, then intent data.
     */
    private static final String[] SUGGEST_COLUMN_NAMES = {
      "_ID", SearchManager.SUGGEST_COLUMN_TEXT_1,
      SearchManager.SUGGEST_COLUMN_TEXT_2,
      SearchManager.SUGGEST_COLUMN_INTENT_DATA };
    private FaveBargainsDBHelper mFaveBargainsDBHelper;
    private FaveEShoppingsDBHelper mFaveEShoppingsDBHelper;
    
    private static final String DB_TABLE_BARGAINS_ITEMS = "bargains_items";
    private static final String DB_TABLE_ESHOPPINGS_ITEMS = "eshoppings_items";
	private static final String DB_TABLE_BARGAINS_ITEM_IMAGES = "bargains_item_images";
	private static final String DB_TABLE_ESHOPPINGS_ITEM_IMAGES = "eshoppings_item_images";	
	private static final String DB_TABLE_BARGAINS_CATEGORIES = "bargains_categories";
	private static final String DB_TABLE_ESHOPPINGS_CATEGORIES = "eshoppings_categories";
	private static final String DB_TABLE_BARGAINS_ITEM_CATEGORIES = "bargains_item_categories";
	private static final String DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES = "eshoppings_item_categories";
	private static final String DB_TABLE_BARGAINS_PLACES = "bargains_places";
	private static final String DB_TABLE_BARGAINS_ITEM_PLACES = "bargains_item_places";
	private static final String DB_TABLE_ESHOPPINGS_SOURCES = "eshoppings_sources";
	
    //UriMatcher
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        //to get all suggestions
        uriMatcher.addURI(AUTHORITY, FAVE_GLOBAL_SEARCH_SUGGESTPATH
            + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // The second pattern also accepts one extra segment after the query path and maps it to
        // the same code. The first segment of both patterns is faveglobalsearch, which query
        // checks again.
        uriMatcher.addURI(AUTHORITY, FAVE_GLOBAL_SEARCH_SUGGESTPATH
            + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
    }
    
    @Override
    public boolean onCreate() {
    	// Both helpers are kept for query and getBargainItemPlaces, which open readable databases
    	// from them on every call.
    	mFaveBargainsDBHelper= new FaveBargainsDBHelper(getContext());
    	mFaveEShoppingsDBHelper= new FaveEShoppingsDBHelper(getContext());
        return (mFaveBargainsDBHelper != null) || (mFaveEShoppingsDBHelper != null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                  String[] selectionArgs, String sortOrder) {

        // Use the UriMatcher to see what kind of query we have and format the db query accordingly
        SQLiteDatabase bdb = mFaveBargainsDBHelper.getReadableDatabase();
        SQLiteDatabase edb = mFaveEShoppingsDBHelper.getReadableDatabase();
            // Only URIs matching the two registered patterns reach SEARCH_SUGGEST; anything else
            // ends in IllegalArgumentException.
            switch (uriMatcher.match(uri)) {
        case SEARCH_SUGGEST:
        	MatrixCursor resultCursor = new MatrixCursor(SUGGEST_COLUMN_NAMES);

            // Get the URI Path element
            String suggestPath = uri.getPathSegments().get(0);

            if(suggestPath.equals("faveglobalsearch")) {
          	  // j numbers rows across both result sets. With three bargain matches, those rows
          	  // take 0, 1 and 2, and the first e-shopping match takes 3.
          	  int j = 0;
          	  
          	  // Query bargains items
          	  final SQLiteQueryBuilder bargainsBuilder = new SQLiteQueryBuilder();
          	  bargainsBuilder.setTables(DB_TABLE_BARGAINS_ITEMS);
          	  // Strict mode makes the builder check the caller-supplied selection on its own
          	  // before running the full query.
          	  bargainsBuilder.setStrict(true);
                
                // A null projection returns every column. The single bound argument is the first
                // selection argument wrapped in percent signs, so tea becomes %tea% and, used with
                // LIKE in selection, matches any value containing it. selection must therefore
                // hold exactly one placeholder.
                Cursor c = bargainsBuilder.query(bdb, null, selection, new String[] { "%" + selectionArgs[0] + "%" }, null, null, null);
                // Indexes are looked up once per cursor and reused for every row.
                int bidIndex = c.getColumnIndex("bid");
                int titleIndex = c.getColumnIndex("title");
                int dateStartIndex = c.getColumnIndex("date_start");
                int dateEndIndex = c.getColumnIndex("date_end");
          	  try {
                      // Text 2 has the form label/countdown/places, and the places part costs one
                      // extra query per row. Intent data has the form bid/bargain/title, so bid 12
                      // with title Tea gives 12/bargain/Tea.
                      while (c.moveToNext()) {
                    	  // Add search row
                    	  resultCursor.addRow(new Object[] { 
                    			  	            j, 
                    			  	            c.getString(titleIndex), 
                    			  	            getContext().getString(R.string.bargains) + "/" + UIUtils.getBargainsDateCountdown(c.getLong(dateStartIndex), c.getLong(dateEndIndex)) + "/" + getBargainItemPlaces(c.getString(bidIndex)),
                    			  	            c.getString(bidIndex) + "/bargain/" + c.getString(titleIndex)
                    			  	            });
                    	  j++;
                      }
                      
                  } finally {
                      // Closing in finally releases the cursor even if a column read or the places
                      // lookup throws.
                      c.close();
                  }
          	  
          	  // Query eshoppings items
          	  final SQLiteQueryBuilder eshoppingsBuilder = new SQLiteQueryBuilder();
          	  eshoppingsBuilder.setTables(DB_TABLE_ESHOPPINGS_ITEMS);
          	  eshoppingsBuilder.setStrict(true);
                
                // The same pattern and selection are reused against the e-shopping table, so
                // selection must name only columns present in both tables.
                c = eshoppingsBuilder.query(edb, null, selection, new String[] { "%" + selectionArgs[0] + "%" }, null, null, null);
                // The title and date indexes are looked up again because the e-shopping cursor may
                // lay its columns out differently.
                int eidIndex = c.getColumnIndex("eid");
                titleIndex = c.getColumnIndex("title");
                dateStartIndex = c.getColumnIndex("date_start");
                dateEndIndex = c.getColumnIndex("date_end");
          	  try {
                      // E-shopping rows carry no places: text 2 is label/countdown, intent data is
                      // eid/eshopping/title, and the j numbering continues from the bargains.
                      while (c.moveToNext()) {
                    	  // Add search row
                    	  resultCursor.addRow(new Object[] { 
                    			  					j, 
                    			  					c.getString(titleIndex), 
                    			  					getContext().getString(R.string.eshoppings) + "/" + UIUtils.getEShoppingsDateCountdown(c.getLong(dateStartIndex), c.getLong(dateEndIndex)),
                    			  					c.getString(eidIndex) + "/eshopping/" + c.getString(titleIndex)
                    			                });
                    	  j++;
                      }
                      
                  } finally {
                      c.close();
                  }
            } else {
          	  	Log.e(LOG_TAG, "Wrong suggestPath: " + suggestPath);
                  throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            // Rows come in bargain-then-e-shopping order; when nothing matches, the cursor is
            // empty rather than null.
            return resultCursor;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection,
                String[] selectionArgs) {
        return 0;
    }
    
    /**
     * Collects the titles of all places linked to one bargain by joining places to the link table
     * on alias equal to palias, with bid bound as a parameter. The titles are returned as one
     * string joined with a comma and space.
     */
    private String getBargainItemPlaces(String bid) {
    	SQLiteDatabase db = mFaveBargainsDBHelper.getReadableDatabase();
        final Cursor c = db.rawQuery(
                        "SELECT p.title FROM " 
                        + DB_TABLE_BARGAINS_PLACES + " as p INNER JOIN "
                        +  DB_TABLE_BARGAINS_ITEM_PLACES + " as bp ON p.alias"
                        + " == bp.palias"
                        + " WHERE bp.bid = ?",
                        new String[] { bid });
        final int titleIndex = c.getColumnIndex("title");
        ArrayList<String> result = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
            	result.add(c.getString(titleIndex));
            }
        } finally {
            // Closing in finally releases the cursor even if reading a title throws.
            c.close();
        }
        
        return ParserUtils.joinString(result, ", ");
    }
}
