/*
 * Tests search across the app: the suggestion providers, the searchable activities, the global
 * results screen, and the history and popular-keyword tabs. suggest queries a provider the way
 * SearchManager does, using the authority, path and selection from the searchable XML in each
 * activity's meta-data. This means these tests also check the manifest wiring, not just the
 * providers. Suggestion rows are compared as "text1 | intent data". The global providers put the
 * item type in the data and the per-list providers leave it out. Searches that get through are
 * written to HistorySearchProvider, and history reads them back.
 */
package com.velnelin.bargains_tw.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnelin.bargains_tw.AppTestBase;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.HistorySearchProvider;
import com.velnelin.bargains_tw.io.eshoppings.EShoppingsSearchSuggestionProvider;
import com.velnelin.bargains_tw.ui.bargains.BargainActivity;
import com.velnelin.bargains_tw.ui.bargains.BargainsSearchResultsActivity;
import com.velnelin.bargains_tw.ui.bargains.BargainsSearchableActivity;
import com.velnelin.bargains_tw.ui.eshoppings.EShoppingActivity;
import com.velnelin.bargains_tw.ui.eshoppings.EShoppingsSearchableActivity;
import com.velnelin.bargains_tw.ui.fave_bargains.FaveBargainActivity;
import com.velnelin.bargains_tw.ui.fave_bargains.FaveBargainsSearchableActivity;
import com.velnelin.bargains_tw.ui.fave_eshoppings.FaveEShoppingsSearchableActivity;
import com.velnelin.bargains_tw.ui.global_search.FaveGlobalSearchableActivity;
import com.velnelin.bargains_tw.ui.global_search.GlobalSearchResultsActivity;
import com.velnelin.bargains_tw.ui.global_search.GlobalSearchableActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTestBase {
    /**
     * Namespace of the android: attributes, which getAttributeValue needs to find
     * searchSuggestAuthority and the others.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * Queries the activity's suggestion provider as SearchManager does: the authority, path and
     * selection from its searchable XML, the typed text as the selection argument. Returns the
     * rows as "text1 | intent data".
     */
    private static List<String> suggest(Class<? extends Activity> searchable, String typed) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_META_DATA is required; without it the ActivityInfo carries no meta-data for
        // loadXmlMetaData to read.
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), searchable),
                PackageManager.GET_META_DATA);
        XmlResourceParser xml = info.loadXmlMetaData(pm, "android.app.searchable");
        // The first START_TAG is the root searchable element, and the attributes below are read
        // from it.
        while (xml.next() != XmlResourceParser.START_TAG) {
            // skip to <searchable>
        }
        // The path ends with SUGGEST_URI_PATH_QUERY and carries limit=50, as SearchManager adds.
        // The typed text goes only into the selection arguments.
        Uri uri = new Uri.Builder().scheme("content")
                .authority(xml.getAttributeValue(ANDROID, "searchSuggestAuthority"))
                .appendEncodedPath(xml.getAttributeValue(ANDROID, "searchSuggestPath"))
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY)
                .appendQueryParameter("limit", "50").build();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null,
                xml.getAttributeValue(ANDROID, "searchSuggestSelection"), new String[] { typed }, null);
        List<String> rows = new ArrayList<String>();
        // Rows keep the provider's order, so the assertions also check how the results are ranked.
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " | "
                    + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        }
        c.close();
        return rows;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setClass sets the target, so the same intent helpers such as search can open any
        // activity.
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    private static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /**
     * Uses the tag format FragmentPagerAdapter gives its pages. It returns null for a page that
     * has not been created yet.
     */
    private static Fragment page(FragmentActivity activity, int position) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /**
     * Reads every stored search text in the provider's default order.
     */
    private static List<String> history() {
        List<String> texts = new ArrayList<String>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(HistorySearchProvider.TEXTS_URI, null, null, null, null);
        while (c.moveToNext()) {
            texts.add(c.getString(c.getColumnIndex("searchText")));
        }
        c.close();
        return texts;
    }

    @Test
    public void globalSuggestionsForChineseAndSpacedQueriesAndPickingOne() throws Exception {
        startHome();
        // A Chinese query matches inside a title, and a query with a space matches 保養品 買一送一 as one
        // phrase.
        assertEquals(List.of("羽絨外套免運 | e6/eshopping/羽絨外套免運"), suggest(GlobalSearchableActivity.class, "外套"));
        assertEquals(List.of("保養品 買一送一 | e3/eshopping/保養品 買一送一"), suggest(GlobalSearchableActivity.class, "品 買"));
        // 台北 can match bargains and deals alike, so only containment is checked here.
        List<String> both = suggest(GlobalSearchableActivity.class, "台北");
        assertTrue(both.contains("台北冬季服飾特賣會 | b1/bargain/台北冬季服飾特賣會"));

        // Opening with ACTION_VIEW and a suggestion's data acts like choosing the suggestion. It
        // starts BargainActivity with a one-item bidList and records the title in history.
        GlobalSearchableActivity activity = open(GlobalSearchableActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("b1/bargain/台北冬季服飾特賣會")));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BargainActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(List.of("b1"), detail.getStringArrayListExtra("bidList"));
        assertEquals(List.of("台北冬季服飾特賣會"), history());
    }

    @Test
    public void submittingOpensTheResultsButAShortQueryDoesNothing() throws Exception {
        // This query starts no activity and writes no history, while 外套 below opens the results
        // with SearchQuery set and is saved.
        GlobalSearchableActivity activity = open(GlobalSearchableActivity.class, search("外ㄊ"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(history().isEmpty());

        activity = open(GlobalSearchableActivity.class, search("外套"));
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(GlobalSearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("外套", results.getStringExtra("SearchQuery"));
        assertEquals(List.of("外套"), history());
    }

    @Test
    public void resultsShowBargainsAndDealsFromTheApiOrTheFavourites() throws Exception {
        startHome();
        // With currentActivity 0, the results come from the API. The second run below uses
        // currentActivity 1 and makes no /search request.
        Intent intent = new Intent().putExtra("currentActivity", 0).putExtra("currentSearchable", 0)
                .putExtra("SearchQuery", "台北");
        GlobalSearchResultsActivity results = open(GlobalSearchResultsActivity.class, intent);
        ListFragment bargains = (ListFragment) page(results, 0);
        waitFor(() -> bargains.getListView().getCount() == 3);
        // The query in the request is percent-encoded UTF-8.
        assertTrue(requested("/search?type=bargain&page=1&query=%E5%8F%B0%E5%8C%97"));
        waitFor(() -> bargains.getListView().getChildCount() > 0);
        View row = bargains.getListView().getChildAt(0);
        String bid = ((TextView) row.findViewById(R.id.bargains_item_bid)).getText().toString();
        // The star in a result row saves that bargain. The wait polls the provider until the row
        // for that ID exists.
        row.findViewById(R.id.bargains_item_fave).performClick();
        Uri saved = Uri.withAppendedPath(com.velnelin.bargains_tw.io.bargains.FaveBargainsProvider.ITEM_URI, bid);
        waitFor(() -> {
            Cursor c = results.getContentResolver().query(saved, null, null, null, null);
            boolean found = c.getCount() == 1;
            c.close();
            return found;
        });
        ((ViewPager) results.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Moving to page 1 makes the results screen run the eshopping search for the same query.
        waitFor(() -> requested("/search?type=eshopping&page=1&query=%E5%8F%B0%E5%8C%97"));

        // The favourites now hold the starred bargain and b7. Searching them for 台北 shows only b6
        // and sends nothing to /search.
        save(BargainActivity.class, "bidList", R.id.bargain_bar, "b7");
        api.requests.clear();
        GlobalSearchResultsActivity fave = open(GlobalSearchResultsActivity.class,
                new Intent().putExtra("currentActivity", 1).putExtra("currentSearchable", 0).putExtra("SearchQuery", "台北"));
        ListFragment faveBargains = (ListFragment) page(fave, 0);
        waitFor(() -> faveBargains.getListView().getChildCount() == 1);
        assertEquals("b6", ((TextView) faveBargains.getListView().getChildAt(0).findViewById(R.id.bargains_item_bid)).getText().toString());
        assertTrue(!requested("/search"));
    }

    @Test
    public void historyTabListsRerunsAndDeletesSearches() throws Exception {
        // Two submitted searches fill the history. Opening with an empty intent shows the tabs,
        // with the newest search, 冬季, first.
        open(GlobalSearchableActivity.class, search("外套"));
        open(GlobalSearchableActivity.class, search("冬季"));
        GlobalSearchableActivity activity = open(GlobalSearchableActivity.class, new Intent());
        HistorySearchFragment history = (HistorySearchFragment) page(activity, 0);
        ListView list = history.getListView();
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("冬季", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        // Tapping a history row runs that text again as a new search.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent rerun = shadowOf(activity).getNextStartedActivity();
        assertEquals("外套", rerun.getStringExtra("SearchQuery"));

        // Selecting rows starts the list's contextual action mode; its delete item removes them.
        list.setItemChecked(0, true);
        // AbsListView keeps its multi-choice callback and the running action mode in private
        // fields, so reflection is the only way this test can reach the delete item.
        java.lang.reflect.Field callback = android.widget.AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        java.lang.reflect.Field current = android.widget.AbsListView.class.getDeclaredField("mChoiceActionMode");
        callback.setAccessible(true);
        current.setAccessible(true);
        ActionMode mode = (ActionMode) current.get(list);
        // The action mode title counts the checked rows, here one.
        assertEquals("已選取 1 項", mode.getTitle().toString());
        ((ActionMode.Callback) callback.get(list)).onActionItemClicked(mode, mode.getMenu().findItem(R.id.item_delete));
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(List.of("外套"), history());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h320dp") // the first page fills the screen
    public void popularKeywordsArePagedAndTappingOneSearchesIt() throws Exception {
        GlobalSearchableActivity activity = open(GlobalSearchableActivity.class, new Intent());
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        PopularSearchFragment popular = (PopularSearchFragment) page(activity, 1);
        // The popular tab holds at least five keywords, with 冬季 first.
        waitFor(() -> popular.getListView().getAdapter() != null && popular.getListView().getAdapter().getCount() >= 5);
        assertEquals("冬季", popular.getListView().getAdapter().getItem(0));
        ListView list = popular.getListView();
        api.requests.clear();
        // The last row is passed to loadingFooterTakesTaps, which must return false. The request
        // order below shows the page 2 load was already under way when the refresh started.
        assertTrue(!loadingFooterTakesTaps(list, list.getCount() - 1));
        popular.onRefresh(); // while the next page loads: the refresh follows that load
        // Only the first two requests are compared, because the reloaded first page may pull in
        // more pages afterwards.
        waitFor(() -> requests("/search/keywords").size() >= 2 && list.getCount() >= 5);
        assertEquals(List.of("/search/keywords?page=2", "/search/keywords?page=1"),
                requests("/search/keywords").subList(0, 2));
        assertEquals("冬季", list.getAdapter().getItem(0));

        waitFor(() -> list.getChildCount() > 0);
        // Tapping a keyword starts a search with that keyword as SearchQuery.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("冬季", shadowOf(activity).getNextStartedActivity().getStringExtra("SearchQuery"));
    }

    @Test
    public void favouritesSearchSuggestsFromTheLocalProviders() throws Exception {
        startHome();
        save(BargainActivity.class, "bidList", R.id.bargain_bar, "b1");
        save(EShoppingActivity.class, "eidList", R.id.eshopping_bar, "e6");
        // The favourites suggestions include the item type in the data for the global search and
        // leave it out for the bargains-only and deals-only searches.
        assertEquals(List.of("台北冬季服飾特賣會 | b1/bargain/台北冬季服飾特賣會"), suggest(FaveGlobalSearchableActivity.class, "冬季"));
        assertEquals(List.of("羽絨外套免運 | e6/eshopping/羽絨外套免運"), suggest(FaveGlobalSearchableActivity.class, "外套"));
        assertEquals(List.of("台北冬季服飾特賣會 | b1/台北冬季服飾特賣會"), suggest(FaveBargainsSearchableActivity.class, "冬季"));
        assertEquals(List.of("羽絨外套免運 | e6/羽絨外套免運"), suggest(FaveEShoppingsSearchableActivity.class, "外套"));

        // Choosing a favourites suggestion opens FaveBargainActivity rather than the online
        // BargainActivity.
        FaveGlobalSearchableActivity activity = open(FaveGlobalSearchableActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("b1/bargain/台北冬季服飾特賣會"))
                        .putExtra("currentActivity", 1).putExtra("currentSearchable", 0));
        assertEquals(FaveBargainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void perListSearchesSuggestAndOpenTheirResults() throws Exception {
        startHome();
        assertEquals(List.of("羽絨外套免運 | e6/羽絨外套免運"), suggest(EShoppingsSearchableActivity.class, "外套"));
        assertEquals(List.of("台北夜市小吃節 | b6/台北夜市小吃節"), suggest(BargainsSearchableActivity.class, "小吃"));
        // the typed text may also come as the path's last segment, with no selection arguments
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://"
                + EShoppingsSearchSuggestionProvider.AUTHORITY + "/eshoppings/search_suggest_query/外套"),
                null, null, null, null).getCount());

        // Submitting in the bargains search passes the query on in SearchQuery.
        BargainsSearchableActivity bargains = open(BargainsSearchableActivity.class, search("小吃"));
        assertEquals("小吃", shadowOf(bargains).getNextStartedActivity().getStringExtra("SearchQuery"));

        BargainsSearchResultsActivity results = open(BargainsSearchResultsActivity.class,
                new Intent().putExtra("SearchQuery", "小吃"));
        ListFragment list = (ListFragment) page(results, 0);
        waitFor(() -> list.getListView().getCount() == 1);
        // The bargains results request only bargain matches, here one row.
        assertTrue(requested("/search?type=bargain&page=1&query=%E5%B0%8F%E5%90%83"));
        // The filter menu item on the results screen shows BargainsFilterFragment.
        results.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_filter));
        waitFor(() -> results.getFragmentManager().findFragmentByTag("BargainsFilterFragment") != null);
    }

    @Test
    public void theSearchKeyOnABargainOpensTheBargainsSearch() throws Exception {
        startHome();
        BargainActivity detail = open(BargainActivity.class, new Intent().putExtra("position", 0)
                .putStringArrayListExtra("bidList", new ArrayList<String>(List.of("b2")))
                .putStringArrayListExtra("titleList", new ArrayList<String>(List.of("b2"))));
        PackageManager pm = detail.getPackageManager();
        // Resolved as the system's search does: the screen's default_searchable, relative to the package.
        String target = pm.getActivityInfo(detail.getComponentName(), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable");
        // The meta-data value is relative, so adding it to the package name must give the full
        // class name of BargainsSearchableActivity.
        ComponentName searchable = new ComponentName(detail, detail.getPackageName() + target);
        assertEquals(BargainsSearchableActivity.class.getName(), searchable.getClassName());
        // resolveActivity confirms the manifest declares that activity, so a search intent aimed
        // at it can start.
        assertEquals(searchable.getClassName(), pm.resolveActivity(search("清倉").setComponent(searchable), 0)
                .activityInfo.name);

        // Submitting 清倉 from the bargains search leads to the results screen, whose bargains page
        // shows only b2.
        GlobalSearchResultsActivity results = follow(open(BargainsSearchableActivity.class, search("清倉")));
        ListFragment list = (ListFragment) page(results, 0);
        waitFor(() -> list.getListView().getChildCount() == 1);
        assertEquals("b2", ((TextView) list.getListView().getChildAt(0).findViewById(R.id.bargains_item_bid)).getText().toString());
    }
}
