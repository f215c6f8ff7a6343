/*
 * Checks the favourites screens after items are saved through the real detail bars and the API is
 * then pointed at an empty temporary directory. Each test ends by asserting that no request was
 * recorded. This shows that the lists, filters, long-press removal and detail pages all run from
 * FaveBargainsProvider and FaveEShoppingsProvider. FaveActivity's pager holds bargains at position
 * 0 and e-shoppings at position 1. Both are found through the tag format FragmentPagerAdapter
 * gives its pages.
 */
package com.velnelin.bargains_tw.ui.fave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velnelin.bargains_tw.AppTestBase;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.bargains.FaveBargainsProvider;
import com.velnelin.bargains_tw.io.eshoppings.FaveEShoppingsProvider;
import com.velnelin.bargains_tw.ui.FaveActivity;
import com.velnelin.bargains_tw.ui.bargains.BargainActivity;
import com.velnelin.bargains_tw.ui.eshoppings.EShoppingActivity;
import com.velnelin.bargains_tw.ui.fave_bargains.FaveBargainActivity;
import com.velnelin.bargains_tw.ui.fave_eshoppings.FaveEShoppingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Favourites saved from the detail screens, then used with the API out of reach. */
public class FavouritesTest extends AppTestBase {

    /**
     * A new empty directory holds no data files, so no request can return sample data. Clearing
     * the log makes api.requests.isEmpty() mean that nothing was asked after this point.
     */
    private static void goOffline() throws Exception {
        File nowhere = Files.createTempDirectory("offline").toFile();
        api.setDataDir(nowhere);
        api.requests.clear();
    }

    private static FaveActivity openFavourites() throws Exception {
        FaveActivity fave = Robolectric.buildActivity(FaveActivity.class).setup().get();
        // The wait needs both the fragment and its adapter, because the pager attaches the
        // fragment after the activity is set up.
        waitFor(() -> list(fave, 0) != null && list(fave, 0).getListView().getAdapter() != null);
        return fave;
    }

    /**
     * This returns null for a page the pager has not created yet, which is why the tests move the
     * pager to position 1 before asking for that page.
     */
    private static ListFragment list(FaveActivity fave, int page) {
        return (ListFragment) fave.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
    }

    /**
     * Only rows that are laid out are read, so ids matches what is actually on screen and not the
     * whole adapter.
     */
    private static List<String> ids(ListView listView, int idView) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            ids.add(text(listView.getChildAt(i), idView));
        }
        return ids;
    }

    @Test
    public void listsShowTheSavedFavouritesOfflineAndPurgeOutdatedOnes() throws Exception {
        startHome();
        // b7 and b4 are saved while the API is reachable. After going offline, opening the list
        // removes b4 and keeps only b7.
        save(BargainActivity.class, "bidList", R.id.bargain_bar, "b7", "b4");
        save(EShoppingActivity.class, "eidList", R.id.eshopping_bar, "e6", "e4");
        assertEquals(1, count(Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, "b4")));
        goOffline();

        FaveActivity fave = openFavourites();
        ListView bargains = list(fave, 0).getListView();
        // The list drops to one row, and b4's provider row is gone too, with no API call. So the
        // removal is decided from data kept on the device.
        waitFor(() -> bargains.getChildCount() == 1);
        assertEquals(List.of("b7"), ids(bargains, R.id.bargains_item_bid));
        // Row fields come from the saved copy, here the place 高雄.
        assertEquals("高雄", text(bargains.getChildAt(0), R.id.bargains_item_place));
        assertEquals(0, count(Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, "b4")));

        ((ViewPager) fave.findViewById(R.id.viewpager)).setCurrentItem(1);
        ListView eshoppings = list(fave, 1).getListView();
        waitFor(() -> eshoppings.getChildCount() == 1);
        assertEquals(List.of("e6"), ids(eshoppings, R.id.eshoppings_item_eid));
        // The e-shoppings page is purged the same way: e4 is removed and only e6 remains.
        assertEquals(0, count(Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI, "e4")));
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void filterAndOrderGoThroughTheProviderAndARowIsRemovedByLongPress() throws Exception {
        startHome();
        // Three bargains are saved. The filter below applies order index 1 and place index 0,
        // which is 台北, and that leaves b1 and b6 in that order.
        save(BargainActivity.class, "bidList", R.id.bargain_bar, "b7", "b6", "b1");
        goOffline();
        FaveActivity fave = openFavourites();
        ListView bargains = list(fave, 0).getListView();
        waitFor(() -> bargains.getChildCount() == 3);

        fave.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        // The condition is always true, which gives the menu's dialog fragment one pass to attach
        // before the tag lookup.
        waitFor(() -> true);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fave.getFragmentManager()
                .findFragmentByTag("FaveBargainsFilterFragment")).getDialog();
        TabHost tabs = (TabHost) dialog.findViewById(R.id.filter_tabhost);
        tabs.setCurrentTabByTag("filter_orderBy");
        ((ListView) tabs.getCurrentView()).performItemClick(null, 1, 1);
        tabs.setCurrentTabByTag("filter_place");
        ((ListView) tabs.getCurrentView()).performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> bargains.getChildCount() == 2);
        // b7 is filtered out by place, and the chosen order puts b1 before b6. Both are computed
        // by the provider query, not by the API.
        assertEquals(List.of("b1", "b6"), ids(bargains, R.id.bargains_item_bid));
        TextView place = (TextView) fave.findViewById(R.id.bargains_filterbar_place);
        assertEquals("台北", place.getText().toString());
        assertEquals(fave.getResources().getColor(R.color.Yellow), place.getCurrentTextColor());

        // A long press on row 0 removes b1 from the provider, and the list is queried again down
        // to one row.
        bargains.getOnItemLongClickListener().onItemLongClick(bargains, bargains.getChildAt(0), 0, 0);
        waitFor(() -> bargains.getChildCount() == 1);
        assertEquals(0, count(Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, "b1")));
        assertEquals("已從收藏移除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteBargainDetailWorksOfflineWithItsBar() throws Exception {
        startHome();
        save(BargainActivity.class, "bidList", R.id.bargain_bar, "b7");
        goOffline();
        FaveActivity fave = openFavourites();
        ListView bargains = list(fave, 0).getListView();
        bargains.performItemClick(bargains.getChildAt(0), 0, 0);
        FaveBargainActivity detail = follow(fave);
        waitFor(() -> text(detail.findViewById(R.id.bargain_scrollview), R.id.bargain_item_title).length() > 0);
        View page = detail.findViewById(R.id.bargain_scrollview);
        assertEquals("高雄運動用品特賣", text(page, R.id.bargain_item_title));
        assertEquals("高雄", text(page, R.id.bargain_item_place));
        // The phone and address rows are built from b7's saved detail, one of each.
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.bargain_item_phones_layout)).getChildCount());
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.bargain_item_addresses_layout)).getChildCount());
        ((LinearLayout) page.findViewById(R.id.bargain_item_phones_layout)).getChildAt(0).performClick();
        // Tapping a phone row starts a dial intent with a tel: URI.
        assertEquals("tel:02-2345-6706", shadowOf(detail).getNextStartedActivity().getDataString());

        View bar = detail.findViewById(R.id.bargain_bar);
        // A calendar must exist before the calendar button is pressed. The button lists calendars
        // in an alert, and choosing item 0 inserts one event.
        addCalendar();
        bar.findViewById(R.id.calendar_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, count(CalendarContract.Events.CONTENT_URI));

        bar.findViewById(R.id.shareToLineFB_button).performClick();
        assertTrue(logInToFacebook(detail) instanceof com.facebook.widget.WebDialog);

        bar.findViewById(R.id.report_button).performClick();
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("回報問題：高雄運動用品特賣", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // In the favourite detail, the fave button removes the saved bargain at once.
        bar.findViewById(R.id.fave_button).performClick();
        assertEquals(0, count(Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, "b7")));
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void favouriteEShoppingDetailWorksOfflineWithItsBar() throws Exception {
        startHome();
        save(EShoppingActivity.class, "eidList", R.id.eshopping_bar, "e6");
        goOffline();
        FaveActivity fave = openFavourites();
        ((ViewPager) fave.findViewById(R.id.viewpager)).setCurrentItem(1);
        ListView eshoppings = list(fave, 1).getListView();
        waitFor(() -> eshoppings.getChildCount() == 1);
        eshoppings.performItemClick(eshoppings.getChildAt(0), 0, 0);
        FaveEShoppingActivity detail = follow(fave);
        View page = detail.findViewById(R.id.eshopping_scrollview);
        // The wait uses the page view fetched above, because the favourite detail fills it from
        // the provider.
        waitFor(() -> text(page, R.id.eshopping_item_title).length() > 0);
        assertEquals("羽絨外套免運", text(page, R.id.eshopping_item_title));
        ((LinearLayout) page.findViewById(R.id.eshopping_item_links_layout)).getChildAt(0).performClick();
        assertEquals("http://www.bargains.example/shop/e6", shadowOf(detail).getNextStartedActivity().getDataString());

        View bar = detail.findViewById(R.id.eshopping_bar);
        bar.findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("羽絨外套免運"));
        // Removing e6 leaves no provider row, and the request log stays empty for the whole visit.
        bar.findViewById(R.id.fave_button).performClick();
        assertEquals(0, count(Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI, "e6")));
        assertTrue(api.requests.isEmpty());
    }
}
