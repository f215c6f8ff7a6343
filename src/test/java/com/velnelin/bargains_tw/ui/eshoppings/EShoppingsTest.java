/*
 * Runs the e-shopping deals list and detail screens against the test API set up by AppTestBase.
 * openList goes from the home screen into MainActivity and waits until the list fragment at pager
 * position 1 has loaded five items. The helpers below read that fragment's private eShoppingItems
 * list by reflection, so assertions check the loaded data as well as the rendered rows. openDetail
 * builds on openList by tapping row 0, so every detail test starts on e6. Tests that point the API
 * at a broken data file switch it back to SAMPLE_DATA before reloading, because later assertions
 * depend on the sample items.
 */
package com.velnelin.bargains_tw.ui.eshoppings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velnelin.bargains_tw.AppTestBase;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.eshoppings.FaveEShoppingsProvider;
import com.velnelin.bargains_tw.misc.EShoppingItem;
import com.velnelin.bargains_tw.ui.HomePageActivity;
import com.velnelin.bargains_tw.ui.ImageFullScreenSliderActivity;
import com.velnelin.bargains_tw.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class EShoppingsTest extends AppTestBase {

    /**
     * The wait needs five loaded items and more than one rendered row. Later assertions read list
     * children 0 and 1, and getChildAt returns null for rows that are not laid out yet.
     */
    private MainActivity openList() throws Exception {
        HomePageActivity home = startHome();
        home.findViewById(R.id.homepage_eshoppings_list).performClick();
        MainActivity main = follow(home);
        waitFor(() -> list(main).size() == 5 && listView(main).getChildCount() > 1);
        return main;
    }

    /**
     * Position 1 of MainActivity's pager holds the deals list. The cast fails if that page ever
     * holds another fragment type.
     */
    private static EShoppingsListFragment fragment(MainActivity main) {
        return (EShoppingsListFragment) main.getFragmentByPosition(1);
    }

    @SuppressWarnings("unchecked")
    private static List<EShoppingItem> list(MainActivity main) throws Exception {
        // This reads the private field by name, so renaming eShoppingItems makes getDeclaredField
        // throw NoSuchFieldException.
        Field items = EShoppingsListFragment.class.getDeclaredField("eShoppingItems");
        items.setAccessible(true);
        // The returned list is the fragment's own object, so a later call sees items that paging
        // has appended, such as the sixth item after page 2.
        return (List<EShoppingItem>) items.get(fragment(main));
    }

    /**
     * Collects the IDs in list order, for example e6, e5, e3, e2, e1 for the first sample page.
     */
    private static List<String> ids(MainActivity main) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (EShoppingItem item : list(main)) {
            ids.add(item.getID());
        }
        return ids;
    }

    private static ListView listView(MainActivity main) {
        return fragment(main).getListView();
    }

    @Test
    public void listShowsDatesOrTheOnSaleMarkPagesRefreshesAndReloads() throws Exception {
        MainActivity main = openList();
        assertEquals(List.of("e6", "e5", "e3", "e2", "e1"), ids(main));
        // Row 0 has a start and end period, so its start date shows and its on-sale mark is
        // hidden.
        View period = listView(main).getChildAt(0);
        assertEquals(View.VISIBLE, period.findViewById(R.id.eshoppings_item_start).getVisibility());
        assertEquals(View.GONE, period.findViewById(R.id.eshoppings_item_on_sale).getVisibility());
        assertEquals("服飾", text(period, R.id.eshoppings_item_category));
        // Row 1 is always on sale, so the mark takes the place of the start date. Its end view is
        // INVISIBLE rather than GONE, so it keeps its layout space.
        View alwaysOnSale = listView(main).getChildAt(1);
        assertEquals(View.GONE, alwaysOnSale.findViewById(R.id.eshoppings_item_start).getVisibility());
        assertEquals(View.VISIBLE, alwaysOnSale.findViewById(R.id.eshoppings_item_on_sale).getVisibility());
        assertEquals(View.INVISIBLE, alwaysOnSale.findViewById(R.id.eshoppings_item_end).getVisibility());

        // Clearing the recorded requests lets the assertion below compare only the paging and
        // refresh calls, in the order they were made.
        api.requests.clear();
        // Index 4 is the last of the five loaded rows. The request order asserted below shows that
        // a page 2 load was already under way when the refresh was called.
        assertTrue(!loadingFooterTakesTaps(listView(main), 4));
        fragment(main).onRefresh(); // while the next page loads: the refresh follows that load
        // The refresh brings the list back to page 1, so the size returns to 5 only after both
        // requests. The expected order, page 2 then page 1, shows the refresh waited behind the
        // page load instead of racing it.
        waitFor(() -> requests("/eshoppings/items").size() == 2 && list(main).size() == 5);
        assertEquals(List.of("/eshoppings/items?page=2&categories=&sources=&order=newest",
                "/eshoppings/items?page=1&categories=&sources=&order=newest"), requests("/eshoppings/items"));
        // Selecting the last row reaches the end of the list and pulls page 2, which adds one item
        // for a total of six.
        listView(main).setSelection(4);
        waitFor(() -> list(main).size() == 6);

        // A lone brace is not valid JSON, so this refresh fails while parsing and the load-fail
        // panel becomes visible.
        api.setDataDir(dataWith("eshoppings.json", "{"));
        fragment(main).onRefresh();
        View fail = main.findViewById(R.id.eshoppings_list_load_fail);
        waitFor(() -> fail.getVisibility() == View.VISIBLE);
        // The sample data must be back before the reload tap, or the reload would fail the same
        // way.
        api.setDataDir(SAMPLE_DATA);
        fail.findViewById(R.id.reload_button).performClick();
        waitFor(() -> list(main).size() == 5);
    }

    @Test
    public void filterDialogSavesTheChoiceAndReloadsTheMatchingDeals() throws Exception {
        MainActivity main = openList();
        // The source filter view is visible on this page. The test checks later that moving the
        // pager to position 0 hides it.
        View source = main.findViewById(R.id.eshoppings_filterbar_source);
        assertEquals(View.VISIBLE, source.getVisibility());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        // The condition is always true, so this gives pending main-thread work one pass before the
        // dialog fragment is looked up by its tag.
        waitFor(() -> true);
        DialogFragment filter = (DialogFragment) main.getFragmentManager().findFragmentByTag("EShoppingsFilterFragment");
        AlertDialog dialog = (AlertDialog) filter.getDialog();
        TabHost tabs = (TabHost) dialog.findViewById(R.id.filter_tabhost);
        // Order index 2 is the choice sent as order=endtime. Category index 1 is 家電, which is sent
        // and stored as appliances.
        tabs.setCurrentTabByTag("filter_orderBy");
        ((ListView) tabs.getCurrentView()).performItemClick(null, 2, 2);
        tabs.setCurrentTabByTag("filter_category");
        ListView categories = (ListView) tabs.getCurrentView();
        assertEquals("家電", categories.getAdapter().getItem(1));
        categories.performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The exact request shows the list restarts at page 1 with the new category and order. The
        // two matching items then replace the five.
        waitFor(() -> requested("/eshoppings/items?page=1&categories=appliances&sources=&order=endtime"));
        waitFor(() -> list(main).size() == 2);

        assertEquals(List.of("e4", "e2"), ids(main));
        // The choice is kept in the default shared preferences as the API value. The filter bar
        // shows the display label in yellow to mark that a filter is active.
        assertEquals("appliances", PreferenceManager.getDefaultSharedPreferences(main).getString("eShoppingsCategoryFilter", ""));
        TextView category = (TextView) main.findViewById(R.id.eshoppings_filterbar_category);
        assertEquals("家電", category.getText().toString());
        assertEquals(main.getResources().getColor(R.color.Yellow), category.getCurrentTextColor());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        assertEquals(View.GONE, source.getVisibility());
    }

    @Test
    public void longPressSavesTheDealWithItsDetailsAndAgainRemovesIt() throws Exception {
        MainActivity main = openList();
        ListView listView = listView(main);
        // The listener is called directly with row 0 and position 0, so this toggles the favourite
        // for e6.
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
        Uri item = Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI, "e6");
        // Saving fetches e6 from its detail endpoint. It then stores the item with one link row
        // and one category row, each in its own provider table keyed by the ID.
        waitFor(() -> count(item) == 1);
        assertTrue(requested("/eshoppings/items/e6"));
        assertEquals(1, count(Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_LINKS_URI, "e6")));
        assertEquals(1, count(Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_CATEGORIES_URI, "e6")));

        // A second long press on the same row deletes the saved item at once and shows the removal
        // toast.
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
        assertEquals(0, count(item));
        assertEquals("已從收藏移除", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Tapping row 0 opens the detail on e6. The method waits until the title is filled from the
     * API, so callers can read the page straight away.
     */
    private EShoppingActivity openDetail() throws Exception {
        MainActivity main = openList();
        listView(main).performItemClick(listView(main).getChildAt(0), 0, 0);
        EShoppingActivity detail = follow(main);
        waitFor(() -> text(detail.findViewById(R.id.eshopping_scrollview), R.id.eshopping_item_title).length() > 0);
        return detail;
    }

    @Test
    public void detailShowsTheDealAndSwipesToTheNextOne() throws Exception {
        EShoppingActivity detail = openDetail();
        View page = detail.findViewById(R.id.eshopping_scrollview);
        assertEquals("羽絨外套免運", text(page, R.id.eshopping_item_title));
        assertEquals("服飾", text(page, R.id.eshopping_item_category));
        // e6 has one link in the sample data, so the links layout holds exactly one row.
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.eshopping_item_links_layout)).getChildCount());

        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Pager position 1 is the next deal in the list, and the action bar title follows the page
        // being shown.
        waitFor(() -> "彩妝福袋".equals(detail.getActionBar().getTitle().toString()));
    }

    @Test
    public void aFailedDetailShowsTheErrorPanelAndReloadWorks() throws Exception {
        // With an empty array as the deals data, e2 cannot be loaded, so the detail shows its
        // error panel instead of the page.
        api.setDataDir(dataWith("eshoppings.json", "[]"));
        // The intent carries what the list passes: a start position and parallel lists of IDs and
        // titles.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EShoppingActivity.class)
                .putExtra("position", 0)
                .putStringArrayListExtra("eidList", new ArrayList<String>(List.of("e2")))
                .putStringArrayListExtra("titleList", new ArrayList<String>(List.of("掃地機器人週年慶")));
        EShoppingActivity detail = Robolectric.buildActivity(EShoppingActivity.class, intent).setup().get();
        View error = detail.findViewById(R.id.eshopping_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        api.setDataDir(SAMPLE_DATA);
        error.findViewById(R.id.reload_button).performClick();
        waitFor(() -> error.getVisibility() == View.GONE);
        View page = detail.findViewById(R.id.eshopping_scrollview);
        assertEquals("掃地機器人週年慶", text(page, R.id.eshopping_item_title));
        // e2 is always on sale, so the detail shows the mark and keeps the end label INVISIBLE,
        // the same as the list row.
        assertEquals(View.VISIBLE, page.findViewById(R.id.eshopping_item_on_sale).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.eshopping_item_end_label).getVisibility());
    }

    @Test
    public void barButtonsFaveShareReportLinksAndImages() throws Exception {
        EShoppingActivity detail = openDetail();
        View bar = detail.findViewById(R.id.eshopping_bar);
        // The fave button toggles, and its label switches between 取消收藏 and 加入收藏 to show the
        // current state.
        bar.findViewById(R.id.fave_button).performClick();
        waitFor(() -> count(Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI, "e6")) == 1);
        assertEquals("取消收藏", text(bar, R.id.fave_button));
        bar.findViewById(R.id.fave_button).performClick();
        assertEquals(0, count(Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI, "e6")));
        assertEquals("加入收藏", text(bar, R.id.fave_button));

        // Share and report start a chooser, so the real ACTION_SEND or mail intent is the
        // EXTRA_INTENT inside the started intent.
        bar.findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.bargains.example/eshoppings/e6"));
        bar.findViewById(R.id.report_button).performClick();
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("回報問題：羽絨外套免運", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        View page = detail.findViewById(R.id.eshopping_scrollview);
        ((LinearLayout) page.findViewById(R.id.eshopping_item_links_layout)).getChildAt(0).performClick();
        // Tapping the first link row opens that link's URL as the intent data.
        assertEquals("http://www.bargains.example/shop/e6", shadowOf(detail).getNextStartedActivity().getDataString());

        // Tapping the slider image opens the full-screen slider, whose adapter holds e6's single
        // image.
        page.findViewById(R.id.eshopping_item_image_viewpager).findViewById(R.id.image_slider_image).performClick();
        ImageFullScreenSliderActivity fullScreen = follow(detail);
        assertEquals(1, ((ViewPager) fullScreen.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void facebookLoginGoesOnToTheFeedDialog() throws Exception {
        EShoppingActivity detail = openDetail();
        View bar = detail.findViewById(R.id.eshopping_bar);
        // The combined LINE/Facebook button leads here through Facebook login to the feed
        // WebDialog. Posting to the feed ends with the success toast.
        bar.findViewById(R.id.shareToLineFB_button).performClick();
        android.app.Dialog feed = logInToFacebook(detail);
        assertTrue(feed instanceof com.facebook.widget.WebDialog);
        postToFeed(feed);
        assertEquals("已成功分享至 Facebook", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareToLineWhenLineIsInstalled() throws Exception {
        // installLine runs before the detail opens, because the button's label and target are
        // checked on the newly created screen.
        installLine();
        EShoppingActivity detail = openDetail();
        View bar = detail.findViewById(R.id.eshopping_bar);
        assertEquals("分享至 LINE", text(bar, R.id.shareToLineFB_button));
        bar.findViewById(R.id.shareToLineFB_button).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // With LINE present, the button opens LINE's chat picker directly, with the deal title in
        // the text.
        assertEquals("jp.naver.line.android.activity.selectchat.SelectChatActivity", intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("羽絨外套免運"));
    }
}
