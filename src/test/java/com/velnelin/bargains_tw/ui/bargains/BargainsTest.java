/*
 * Walks the bargains part of the app, starting from the home screen: the paged list in
 * MainActivity, its filter dialog, long-press faves, and the BargainActivity detail pager with its
 * action bar and contact rows. openList and openDetail bring each test to a ready screen by
 * clicking through and waiting until items are loaded and laid out. list reads the fragment's
 * private item list, so tests can check ids and order directly. Served data is switched with
 * api.setDataDir to force failures and then set back to SAMPLE_DATA before a reload. The tests
 * check requests, fave provider rows, calendar events, toasts and started intents.
 */
package com.velnelin.bargains_tw.ui.bargains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velnelin.bargains_tw.AppTestBase;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.bargains.FaveBargainsProvider;
import com.velnelin.bargains_tw.misc.BargainItem;
import com.velnelin.bargains_tw.misc.BargainPlaces;
import com.velnelin.bargains_tw.misc.EShoppingSources;
import com.velnelin.bargains_tw.ui.HomePageActivity;
import com.velnelin.bargains_tw.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BargainsTest extends AppTestBase {

    /**
     * Returns only after the first page of five bargains is in the fragment and the list view has
     * laid out more than one row, so tests can read rows right away.
     */
    private MainActivity openList() throws Exception {
        HomePageActivity home = startHome();
        home.findViewById(R.id.homepage_bargains_list).performClick();
        MainActivity main = follow(home);
        waitFor(() -> list(main).size() == 5 && listView(main).getChildCount() > 1);
        return main;
    }

    private static BargainsListFragment fragment(MainActivity main) {
        // Page position 0 of MainActivity is the bargains list.
        return (BargainsListFragment) main.getFragmentByPosition(0);
    }

    @SuppressWarnings("unchecked")
    private static List<BargainItem> list(MainActivity main) throws Exception {
        Field items = BargainsListFragment.class.getDeclaredField("bargainItems");
        items.setAccessible(true);
        return (List<BargainItem>) items.get(fragment(main));
    }

    private static List<String> ids(MainActivity main) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (BargainItem item : list(main)) {
            ids.add(item.getID());
        }
        return ids;
    }

    private static ListView listView(MainActivity main) {
        return fragment(main).getListView();
    }

    @Test
    public void listShowsPagesRefreshesAndReloadsAfterAFailure() throws Exception {
        MainActivity main = openList();
        // The first page, in newest order.
        assertEquals(List.of("b7", "b6", "b5", "b3", "b2"), ids(main));
        View row = listView(main).getChildAt(0);
        assertEquals("高雄運動用品特賣", ((TextView) row.findViewById(R.id.bargains_item_title)).getText().toString());
        assertEquals("高雄", ((TextView) row.findViewById(R.id.bargains_item_place)).getText().toString());
        // Row 0's countdown starts with the not-yet-started label.
        assertTrue(((TextView) row.findViewById(R.id.bargains_item_countdown)).getText().toString().startsWith("未開始"));

        api.requests.clear();
        // The log was cleared just before, so the page-2 request that shows up ahead of page 1
        // below comes from the load already under way when onRefresh runs.
        assertTrue(!loadingFooterTakesTaps(listView(main), 4));
        fragment(main).onRefresh(); // while the next page loads: the refresh follows that load
        // The refresh replaces the list with page 1, so the size is back at five.
        waitFor(() -> requests("/bargains/items").size() == 2 && list(main).size() == 5);
        assertEquals(List.of("/bargains/items?page=2&categories=&places=&order=newest",
                "/bargains/items?page=1&categories=&places=&order=newest"), requests("/bargains/items"));
        listView(main).setSelection(4);
        // Scrolling to row 4, the last one, loads page 2 again: five items plus two gives seven.
        waitFor(() -> list(main).size() == 7);

        // Invalid JSON makes the refresh fail and shows the load-fail panel.
        api.setDataDir(dataWith("bargains.json", "not json"));
        fragment(main).onRefresh();
        waitFor(() -> main.findViewById(R.id.bargains_list_load_fail).getVisibility() == View.VISIBLE);

        api.setDataDir(SAMPLE_DATA);
        // The panel's own reload button retries with the good data and hides the panel once five
        // items are back.
        main.findViewById(R.id.bargains_list_load_fail).findViewById(R.id.reload_button).performClick();
        waitFor(() -> list(main).size() == 5);
        assertEquals(View.GONE, main.findViewById(R.id.bargains_list_load_fail).getVisibility());
    }

    @Test
    public void filterDialogSavesTheChoiceAndReloadsTheMatchingBargains() throws Exception {
        MainActivity main = openList();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        waitFor(() -> true);
        // The filter dialog is a fragment tagged BargainsFilterFragment, and its TabHost holds one
        // list per filter.
        DialogFragment filter = (DialogFragment) main.getFragmentManager().findFragmentByTag("BargainsFilterFragment");
        AlertDialog dialog = (AlertDialog) filter.getDialog();
        TabHost tabs = (TabHost) dialog.findViewById(R.id.filter_tabhost);

        tabs.setCurrentTabByTag("filter_orderBy");
        ListView orders = (ListView) tabs.getCurrentView();
        // Order item 1 is stored as starttime and place item 0 as taipei, as the request and
        // preferences below check.
        orders.performItemClick(null, 1, 1);
        tabs.setCurrentTabByTag("filter_place");
        ListView places = (ListView) tabs.getCurrentView();
        // The place tab offers three entries.
        assertEquals(3, places.getAdapter().getCount());
        assertEquals("台北", places.getAdapter().getItem(0));
        places.performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming reloads page 1 with the chosen place and order, and the filtered list has
        // three bargains.
        waitFor(() -> requested("/bargains/items?page=1&categories=&places=taipei&order=starttime"));
        waitFor(() -> list(main).size() == 3);

        assertEquals("taipei", PreferenceManager.getDefaultSharedPreferences(main).getString("bargainsPlaceFilter", ""));
        assertEquals("starttime", PreferenceManager.getDefaultSharedPreferences(main).getString("bargainsOrderBy", ""));
        TextView place = (TextView) main.findViewById(R.id.bargains_filterbar_place);
        assertEquals("台北", place.getText().toString());
        // An active place filter shows its name on the filter bar in the Yellow colour.
        assertEquals(main.getResources().getColor(R.color.Yellow), place.getCurrentTextColor());
        assertEquals(List.of("b4", "b1", "b6"), ids(main));
    }

    @Test
    public void theFiltersOpenNothingBeforeTheirListsHaveLoaded() throws Exception {
        // With the static place and source lists empty, neither filter has anything to offer.
        BargainPlaces.info.clear();
        EShoppingSources.info.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("SelectedFragment", 0)).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        waitFor(() -> true);
        // Neither filter dialog fragment was added.
        assertEquals(null, main.getFragmentManager().findFragmentByTag("BargainsFilterFragment"));
        assertEquals(null, main.getFragmentManager().findFragmentByTag("EShoppingsFilterFragment"));
    }

    @Test
    public void longPressSavesTheBargainWithItsDetailsAndAgainRemovesIt() throws Exception {
        MainActivity main = openList();
        ListView listView = listView(main);
        View row = listView.getChildAt(1);
        // Long-pressing row 1 (b6) saves it. The full bargain is fetched first, so its phone and
        // place rows are stored with it.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row, 1, 1);
        Uri item = Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, "b6");
        waitFor(() -> count(item) == 1);
        assertTrue(requested("/bargains/items/b6"));
        assertEquals(1, count(Uri.withAppendedPath(FaveBargainsProvider.ITEM_PHONES_URI, "b6")));
        assertEquals(1, count(Uri.withAppendedPath(FaveBargainsProvider.ITEM_PLACES_URI, "b6")));
        // Once the bargain is saved, the row's fave marker switches to the tag drawable.
        waitFor(() -> list(main).get(1).getFaveResourceId() == R.drawable.tag_b82904);

        // A second long press removes the fave at once, so there is no wait before the count and
        // toast checks.
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(1), 1, 1);
        assertEquals(0, count(item));
        assertEquals("已從收藏移除", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the detail screen from row 0 (b7) and waits until its title view is filled.
     */
    private BargainActivity openDetail() throws Exception {
        MainActivity main = openList();
        ListView listView = listView(main);
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        BargainActivity detail = follow(main);
        waitFor(() -> ((TextView) detail.findViewById(R.id.bargain_item_title)).getText().length() > 0);
        return detail;
    }

    @Test
    public void detailShowsTheBargainAndSwipesToTheNextOne() throws Exception {
        BargainActivity detail = openDetail();
        View page = detail.findViewById(R.id.bargain_scrollview);
        assertEquals("高雄運動用品特賣", text(page, R.id.bargain_item_title));
        assertEquals("高雄", text(page, R.id.bargain_item_place));
        assertEquals("服飾", text(page, R.id.bargain_item_category));
        // The sample b7 has two images and one phone, one address and one link.
        assertEquals(2, ((LinearLayout) page.findViewById(R.id.bargain_item_image_beans_layout)).getChildCount());
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.bargain_item_phones_layout)).getChildCount());
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.bargain_item_addresses_layout)).getChildCount());
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.bargain_item_links_layout)).getChildCount());

        ((android.support.v4.view.ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor(() -> "台北夜市小吃節".equals(detail.getActionBar().getTitle().toString()));
    }

    @Test
    public void aFailedDetailShowsTheErrorPanelAndReloadWorks() throws Exception {
        // An empty bargain list makes the detail lookup for b1 fail.
        api.setDataDir(dataWith("bargains.json", "[]"));
        // The intent carries what the list screen would send: the start position plus parallel
        // lists of ids and titles.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BargainActivity.class)
                .putExtra("position", 0)
                .putStringArrayListExtra("bidList", new ArrayList<String>(List.of("b1")))
                .putStringArrayListExtra("titleList", new ArrayList<String>(List.of("台北冬季服飾特賣會")));
        BargainActivity detail = Robolectric.buildActivity(BargainActivity.class, intent).setup().get();
        View error = detail.findViewById(R.id.bargain_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        api.setDataDir(SAMPLE_DATA);
        error.findViewById(R.id.reload_button).performClick();
        // Reloading with the sample data hides the error panel and shows b1's title.
        waitFor(() -> error.getVisibility() == View.GONE);
        assertEquals("台北冬季服飾特賣會", text(detail.findViewById(R.id.bargain_scrollview), R.id.bargain_item_title));
    }

    @Test
    public void barButtonsFaveCalendarShareAndReport() throws Exception {
        BargainActivity detail = openDetail();
        View bar = detail.findViewById(R.id.bargain_bar);

        bar.findViewById(R.id.fave_button).performClick();
        // The fave button saves b7 and relabels itself, and a second tap removes it at once.
        waitFor(() -> count(Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, "b7")) == 1);
        assertEquals("取消收藏", text(bar, R.id.fave_button));
        bar.findViewById(R.id.fave_button).performClick();
        assertEquals(0, count(Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, "b7")));

        bar.findViewById(R.id.calendar_button).performClick();
        // With no calendar available, the button only shows a message.
        assertEquals("找不到可用的行事曆", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        addCalendar();
        bar.findViewById(R.id.calendar_button).performClick();
        // With one calendar added, a chooser lists it. Picking it writes an event with b7's title,
        // its address and calendar id 1.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("我的行事曆", chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser).clickOnItem(0);
        Cursor event = detail.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] { "title", "eventLocation", "calendar_id" }, null, null, null);
        assertTrue(event.moveToFirst());
        assertEquals("高雄運動用品特賣", event.getString(0));
        assertEquals("高雄市中正路7號", event.getString(1));
        assertEquals("1", event.getString(2));
        event.close();
        assertEquals("已加入行事曆", ShadowToast.getTextOfLatestToast());

        bar.findViewById(R.id.share_button).performClick();
        // Share starts a chooser wrapping an ACTION_SEND whose text names the bargain and ends
        // with its web page.
        Intent chooserIntent = shadowOf(detail).getNextStartedActivity();
        Intent send = chooserIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("高雄運動用品特賣"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.bargains.example/bargains/b7"));

        bar.findViewById(R.id.report_button).performClick();
        // Report likewise wraps an ACTION_SENDTO mail whose subject carries the bargain title.
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("回報問題：高雄運動用品特賣", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareGoesThroughFacebookLoginAndFeedDialog() throws Exception {
        BargainActivity detail = openDetail();
        View bar = detail.findViewById(R.id.bargain_bar);
        // Without LINE installed, the button offers Facebook.
        assertEquals("分享至 FB", text(bar, R.id.shareToLineFB_button));
        bar.findViewById(R.id.shareToLineFB_button).performClick();
        // The feed dialog opens after the login, and posting it brings a success toast.
        android.app.Dialog feed = logInToFacebook(detail);
        assertTrue(feed instanceof com.facebook.widget.WebDialog);
        postToFeed(feed);
        assertEquals("已成功分享至 Facebook", ShadowToast.getTextOfLatestToast());
        // the session reporting opened again later opens no feed dialog by itself
        com.facebook.Session.getActiveSession().open();
        waitFor(() -> true);
        // The latest dialog is still the same feed dialog.
        assertTrue(ShadowAlertDialog.getLatestDialog() == feed);
    }

    @Test
    public void shareToLineWhenLineIsInstalled() throws Exception {
        // LINE is installed before the detail screen is built, so the button offers LINE.
        installLine();
        BargainActivity detail = openDetail();
        View bar = detail.findViewById(R.id.bargain_bar);
        assertEquals("分享至 LINE", text(bar, R.id.shareToLineFB_button));
        bar.findViewById(R.id.shareToLineFB_button).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // Sharing goes straight to LINE's chat picker activity.
        assertEquals("jp.naver.line.android.activity.selectchat.SelectChatActivity", intent.getComponent().getClassName());
    }

    @Test
    public void contactRowsDialMapAndOpenLinksAndImagesOpenFullScreen() throws Exception {
        BargainActivity detail = openDetail();
        View page = detail.findViewById(R.id.bargain_scrollview);
        ((LinearLayout) page.findViewById(R.id.bargain_item_phones_layout)).getChildAt(0).performClick();
        // Phone rows dial, address rows open a geo query and link rows open the URL.
        assertEquals("tel:02-2345-6706", shadowOf(detail).getNextStartedActivity().getDataString());
        ((LinearLayout) page.findViewById(R.id.bargain_item_addresses_layout)).getChildAt(0).performClick();
        assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().startsWith("geo:0,0?q="));
        ((LinearLayout) page.findViewById(R.id.bargain_item_links_layout)).getChildAt(0).performClick();
        assertEquals("http://www.bargains.example/events/b7", shadowOf(detail).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // now no app opens the link
        ((LinearLayout) page.findViewById(R.id.bargain_item_links_layout)).getChildAt(0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        android.support.v4.view.ViewPager images =
                (android.support.v4.view.ViewPager) page.findViewById(R.id.bargain_item_image_viewpager);
        images.findViewById(R.id.image_slider_image).performClick();
        // Tapping an image opens the full-screen slider over both images.
        com.velnelin.bargains_tw.ui.ImageFullScreenSliderActivity fullScreen = follow(detail);
        com.velnelin.bargains_tw.ui.ExtendedViewPager pager =
                (com.velnelin.bargains_tw.ui.ExtendedViewPager) fullScreen.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(pager.getChildAt(0) instanceof com.velnelin.bargains_tw.ui.TouchImageView);
        pager.setCurrentItem(1);
        fullScreen.finish(); // as the back key does, above the detail screen
        // Finishing from page 1 returns lastSelectedImage 1 to the detail screen.
        assertEquals(1, shadowOf(fullScreen).getResultIntent().getIntExtra("lastSelectedImage", 0));
    }
}
