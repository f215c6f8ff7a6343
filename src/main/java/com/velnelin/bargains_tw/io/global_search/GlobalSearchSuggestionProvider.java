/*
 * Serves search suggestions fetched live from a remote search API instead of a local database.
 * query takes the typed text from the first selection argument or, when there are none, from the
 * last URI path segment. It hands that text to loadSearchItems, which downloads a JSON array and
 * rebuilds the shared searchItems list. query then maps the list to suggestion rows, labelling
 * bargains and e-shoppings differently. Every call rewrites the same list, so query is
 * synchronized to keep one request from reading items while another rebuilds them.
 */
package com.velnelin.bargains_tw.io.global_search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.misc.GlobalSearchItem;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.HttpUtils;
import com.velnelin.bargains_tw.util.ParserUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchSuggestionProvider extends ContentProvider {
	private static final String LOG_TAG = GlobalSearchSuggestionProvider.class.getSimpleName();
    public static final String AUTHORITY = "com.velnelin.bargains_tw.globalsearchsuggestion";
    private static final String GLOBAL_SEARCH_SUGGESTPATH = "globalsearch/";
    private static final int SEARCH_SUGGEST = 0;
    private static final String[] SUGGEST_COLUMN_NAMES = {
      "_ID", SearchManager.SUGGEST_COLUMN_TEXT_1,
      SearchManager.SUGGEST_COLUMN_TEXT_2,
      SearchManager.SUGGEST_COLUMN_INTENT_DATA };
    /**
     * Shared between loadSearchItems, which refills it, and query, which reads it; both only touch
     * it inside the synchronized query.
     */
    private ArrayList<GlobalSearchItem> searchItems;

    //UriMatcher
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        //to get all suggestions
        uriMatcher.addURI(AUTHORITY, GLOBAL_SEARCH_SUGGESTPATH
            + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // query reads this extra segment as the search text when selectionArgs is null.
        uriMatcher.addURI(AUTHORITY, GLOBAL_SEARCH_SUGGESTPATH
            + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
    }
    
    @Override
  public boolean onCreate() {
	  searchItems = new ArrayList<GlobalSearchItem>();
      return true;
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
  public synchronized Cursor query(Uri uri, String[] projection, String selection,
                  String[] selectionArgs, String sortOrder) {
      //Use the UriMatcher to see what kind of query we have and format the db query accordingly
      switch (uriMatcher.match(uri)) {
      case SEARCH_SUGGEST:
    	  MatrixCursor resultCursor = new MatrixCursor(SUGGEST_COLUMN_NAMES);

          // Get the URI Path element
          String suggestPath = uri.getPathSegments().get(0);

          if(suggestPath.equals("globalsearch")) {
        	  // When the load fails, the row loop is skipped and an empty cursor is returned, so a
        	  // network or parse error shows as no suggestions rather than an exception.
        	  if(loadSearchItems(getContext(), selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment())) {
		          // _ID is the item's position in searchItems, so an item of another type leaves a
		          // gap in the numbering.
		          for(int i = 0; i < searchItems.size(); i++) {
		        	  // Bargain rows show label/countdown days/places, and e-shopping rows drop
		        	  // the places part. Both build intent data as id/type/title, so id 7, type
		        	  // eshopping, title Tea gives 7/eshopping/Tea.
		        	  if(searchItems.get(i).getType().equals("bargain")) {
		        		  resultCursor.addRow(new Object[] { 
	            				  i, 
	            				  searchItems.get(i).getTitle(), 
	            				  getContext().getString(R.string.bargains) + "/" + searchItems.get(i).getCountdownDays() + "/" + searchItems.get(i).getPlaces(), 
	            				  searchItems.get(i).getID() + "/" + searchItems.get(i).getType() + "/" + searchItems.get(i).getTitle() });
		        	  } else if(searchItems.get(i).getType().equals("eshopping")) {
		        		  resultCursor.addRow(new Object[] { 
	            				  i, 
	            				  searchItems.get(i).getTitle(), 
	            				  getContext().getString(R.string.eshoppings) + "/" + searchItems.get(i).getCountdownDays(), 
	            				  searchItems.get(i).getID() + "/" + searchItems.get(i).getType() + "/" + searchItems.get(i).getTitle() });
		        	  }
		          }
        	  }
          } else {
        	  	Log.e(LOG_TAG, "Wrong suggestPath: " + suggestPath);
              throw new IllegalArgumentException("Unknown URI: " + uri);
          }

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
  
  private boolean loadSearchItems(final Context context, final String query) {
	  final String type = "all";
	  // type=all asks for both kinds, and the query text is percent-encoded, so green tea becomes
	  // query=green%20tea.
	  final String apiUri = Configs.SEARCH_URL + "?type=" + type + "&query=" + Uri.encode(query);
	  boolean result = false;
	  
	  try {
		  final String sResponse = HttpUtils.getJSONString(context, apiUri);

		  JSONArray jSearchItems = new JSONArray(sResponse);
		  // The list is cleared only after the response parses as a JSON array, so a failed
		  // download or unparsable body leaves the previous items in place. The false result still
		  // keeps query from using them.
		  searchItems.clear();
		  
		  JSONObject jSearchItem;
		  GlobalSearchItem searchItem;
    	  for (int i = 0; i < jSearchItems.length(); i++) {
    		  // An element that is not an object gives null here, and the following optString
    		  // throws. The catch then turns the whole load into a false result.
    		  jSearchItem = jSearchItems.optJSONObject(i);
    		  searchItem = new GlobalSearchItem();

    		  final String searchItemType = jSearchItem.optString("type");
    		  if(searchItemType.equals("bargain")) {
    			  searchItem.setType("bargain");
    			  searchItem.setID(jSearchItem.optString("id"));
    			  searchItem.setTitle(jSearchItem.optString("title"));
    			  // The image is optional, but when present it must have both title and url,
    			  // because getString throws if either is missing.
    			  if (jSearchItem.optJSONObject("image") != null) {
	    			  searchItem.setImageTitle(jSearchItem.optJSONObject("image").getString("title"));
	    			  searchItem.setImageUrl(jSearchItem.optJSONObject("image").getString("url"));
    			  }
    			  // categories and places must be arrays, or getJSONArray throws. The load then
    			  // fails after the list was already cleared, leaving only the items parsed so far
    			  // and a false result.
    			  searchItem.setCategories(ParserUtils.joinString(jSearchItem.getJSONArray("categories"), ", "));
    			  searchItem.setPlaces(ParserUtils.joinString(jSearchItem.getJSONArray("places"), ", "));
    			  searchItem.setDateStart(jSearchItem.optLong("date_start"));
    			  searchItem.setDateEnd(jSearchItem.optLong("date_end"));
    			  searchItem.setPageviews(jSearchItem.optInt("pageviews"));
    		  } else if(searchItemType.equals("eshopping")) {
    			  searchItem.setType("eshopping");
    			  searchItem.setID(jSearchItem.optString("id"));
    			  searchItem.setTitle(jSearchItem.optString("title"));
    			  if (jSearchItem.optJSONObject("image") != null) {
	    			  searchItem.setImageTitle(jSearchItem.optJSONObject("image").getString("title"));
	    			  searchItem.setImageUrl(jSearchItem.optJSONObject("image").getString("url"));
    			  }
    			  searchItem.setCategories(ParserUtils.joinString(jSearchItem.getJSONArray("categories"), ", "));
    			  searchItem.setSource(jSearchItem.optString("source"));
    			  searchItem.setDateStart(jSearchItem.optLong("date_start"));
    			  searchItem.setDateEnd(jSearchItem.optLong("date_end"));
    			  // Only e-shopping items read source and date_expired; the opt getters give an
    			  // empty string or zero when a key is absent.
    			  searchItem.setDateExpired(jSearchItem.optLong("date_expired"));
    			  searchItem.setPageviews(jSearchItem.optInt("pageviews"));				  
    		  }
    		  
			  // Items of any other type are still added, with none of their fields set.
			  searchItems.add(searchItem);
    	  }
    	  
		  // Reached only when every element parsed; any exception skips this and leaves result
		  // false.
		  result = true;
      } catch (Exception e) {
    	  Log.e(LOG_TAG, "Retrieve Search items failed: " + e.toString());
      }
	  
	  return result;
  }
}
