/*
 * Exercises the home screen end to end under Robolectric. The test API serves either sample data
 * or replacement files that a test sets through api.setDataDir and dataWith. Each test starts the
 * screen with startHome and then checks views, dialog fragments, started intents, stored
 * preferences and the fave providers. It reads api.requests through requested to see which calls
 * the start-up sync made. Tests that change the served data or the static filter lists do so
 * before starting the screen, because the start-up sync reads them.
 */
package com.velnelin.bargains_tw.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.velnelin.bargains_tw.AppTestBase;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.bargains.FaveBargainsProvider;
import com.velnelin.bargains_tw.io.eshoppings.FaveEShoppingsProvider;
import com.velnelin.bargains_tw.misc.BargainCategories;
import com.velnelin.bargains_tw.misc.BargainPlaces;
import com.velnelin.bargains_tw.misc.EShoppingCategories;
import com.velnelin.bargains_tw.misc.EShoppingSources;
import com.velnelin.bargains_tw.ui.about.AboutActivity;
import com.velnelin.bargains_tw.ui.global_search.GlobalSearchableActivity;
import com.velnelin.bargains_tw.ui.prefs.PrefsActivity;
import com.waystorm.ads.WSAdBanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class HomePageActivityTest extends AppTestBase {

    /**
     * Misc feed template. Its %d becomes the app version reported by the server, and it also names
     * one remote command under {base} along with the latest announcement and changelog ids.
     */
    private static final String MISC = "{\"commands\":[{\"connect\":\"{base}commands/welcome\"}],"
            + "\"version\":%d,\"last_announcement\":\"7\",\"last_changelog\":\"1.6\"}";

    /**
     * Looks up a dialog fragment by tag and returns its AlertDialog, or null when no fragment with
     * that tag was added, so tests can assert that a dialog never appeared.
     */
    private static AlertDialog dialog(Activity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void startUpSyncShowsTheCarouselAndStoresTheFilterLists() throws Exception {
        // The static place and source lists keep their values between tests. Clearing them makes
        // the counts below prove that this start-up filled them again.
        BargainPlaces.info.clear();
        EShoppingSources.info.clear();
        HomePageActivity activity = startHome();

        assertTrue(requested("/misc") && requested("/commands/welcome"));
        ViewPager carousel = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(3, carousel.getAdapter().getCount());
        // The carousel ad layout holds as many children as the pager has pages, three here.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.homepage_carousel_ad_layout)).getChildCount());
        assertEquals(4, BargainPlaces.info.size());
        assertEquals(4, BargainCategories.info.size());
        assertEquals(4, EShoppingCategories.info.size());
        // The same lists are also written to the fave providers: four places, four bargain
        // categories, four e-shopping categories and three sources.
        assertEquals(4, count(FaveBargainsProvider.PLACES_URI));
        assertEquals(4, count(FaveBargainsProvider.CATEGORIES_URI));
        assertEquals(4, count(FaveEShoppingsProvider.CATEGORIES_URI));
        assertEquals(3, count(FaveEShoppingsProvider.SOURCES_URI));
        // No activity was started, so no error screen came up.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void carouselMovesOnByItself() throws Exception {
        HomePageActivity activity = startHome();
        ViewPager carousel = (ViewPager) activity.findViewById(R.id.viewpager);
        int first = carousel.getCurrentItem();
        // Running eleven seconds of the main looper must move the carousel exactly one page
        // forward.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(first + 1, carousel.getCurrentItem());
    }

    @Test
    public void announcementAndChangelogShowUntilDismissedForGood() throws Exception {
        HomePageActivity activity = startHome();
        AlertDialog announcement = dialog(activity, "AnnouncementDialogFragment");
        AlertDialog changelog = dialog(activity, "ChangelogDialogFragment");
        assertNotNull(announcement);
        assertNotNull(changelog);
        assertTrue(shadowOf(announcement).getTitle().toString().startsWith("公告 7"));

        announcement.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        changelog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // An always-true condition serves as a settling step, so the click handlers' work finishes
        // before the preferences are read.
        waitFor(() -> true);
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(activity).getString("announcement", ""));
        assertEquals("1.6", PreferenceManager.getDefaultSharedPreferences(activity).getString("changelog", ""));

        // Clearing the request log means the check below sees only what the second start-up asked
        // for.
        api.requests.clear();
        HomePageActivity again = startHome();
        assertNull(dialog(again, "AnnouncementDialogFragment"));
        assertNull(dialog(again, "ChangelogDialogFragment"));
        // With both ids stored as seen, the second start neither shows the dialogs nor fetches
        // announcements.
        assertFalse(requested("/announcements"));
    }

    @Test
    public void aNewerVersionBringsTheUpdatePrompt() throws Exception {
        // Serving version 2 in the misc feed is expected to raise the update prompt.
        api.setDataDir(dataWith("misc.json", String.format(MISC, 2)));
        HomePageActivity activity = startHome();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新通知", shadowOf(prompt).getTitle().toString());
        // The positive button opens the store page for the app's package id.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://market.android.com/details?id=com.velnelin.bargains_tw", store.getDataString());
    }

    @Test
    public void aFailedStepShowsTheErrorScreenAndReloadResumesFromIt() throws Exception {
        // A command whose address answers 404 fails the remote-commands step with code 2.
        api.setDataDir(dataWith("misc.json", "{\"commands\":[{\"connect\":\"{base}nowhere\"}],\"version\":1}"));
        HomePageActivity activity = startHome();
        // The failure is reported by starting HomePageErrorActivity for a result, with the failed
        // step carried as errorType.
        Intent error = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HomePageErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(2, error.getIntExtra("errorType", 0));

        // The error screen is built from the same intent the home screen sent.
        ActivityController<HomePageErrorActivity> errorScreen =
                Robolectric.buildActivity(HomePageErrorActivity.class, error).setup();
        assertEquals("首頁資料更新失敗，請檢查網路後重新載入",
                ((TextView) errorScreen.get().findViewById(R.id.load_fail_text)).getText().toString());
        errorScreen.get().findViewById(R.id.reload_button).performClick();
        // Reload only finishes the error screen; it does not start the home screen again.
        assertTrue(errorScreen.get().isFinishing());

        api.setDataDir(SAMPLE_DATA);
        api.requests.clear();
        // Delivering RESULT_OK for the error intent makes the home screen retry. It resumes at the
        // failed remote-commands step, so both the welcome command and the later e-shopping
        // sources step are fetched.
        shadowOf(activity).receiveResult(error, Activity.RESULT_OK, null);
        ViewPager carousel = (ViewPager) activity.findViewById(R.id.viewpager);
        // Waiting for the adapter means the retried sync has got as far as the carousel.
        waitFor(() -> carousel.getAdapter() != null);
        assertTrue(requested("/commands/welcome") && requested("/eshoppings/sources"));
        assertEquals(3, carousel.getAdapter().getCount());
    }

    @Test
    public void aFailedCarouselIsRetriedWithoutTheEarlierSteps() throws Exception {
        // The second entry is not an object, so the load fails after reading the first ad.
        api.setDataDir(dataWith("carousels.json", "[{\"path\":\"http://www.bargains.example/promo/3\"},1]"));
        HomePageActivity activity = startHome();
        Intent error = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Code 5 marks the carousel step.
        assertEquals(5, error.getIntExtra("errorType", 0));

        api.setDataDir(SAMPLE_DATA);
        api.requests.clear();
        shadowOf(activity).receiveResult(error, Activity.RESULT_OK, null);
        ViewPager carousel = (ViewPager) activity.findViewById(R.id.viewpager);
        waitFor(() -> carousel.getAdapter() != null);
        // The earlier remote-commands step is not repeated; only the carousel list is fetched
        // again.
        assertFalse(requested("/commands/welcome"));
        assertTrue(requested("/carousels"));
        FragmentPagerAdapter slides = (FragmentPagerAdapter) carousel.getAdapter();
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < slides.getCount(); i++) {
            paths.add(slides.getItem(i).getArguments().getString("path"));
        }
        // The failed load had already read promo/3. Seeing exactly the three sample paths, with no
        // extra copy, shows that the partial result was dropped before the retry.
        assertEquals(List.of("http://www.bargains.example/promo/1", "http://www.bargains.example/promo/2",
                "http://www.bargains.example/promo/3"), paths);
    }

    @Test
    public void tilesSearchAndDockOpenTheirScreens() throws Exception {
        HomePageActivity activity = startHome();
        activity.findViewById(R.id.homepage_bargains_list).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // SelectedFragment picks the MainActivity page: 0 for bargains, 1 for e-shoppings.
        assertEquals(0, main.getIntExtra("SelectedFragment", -1));
        activity.findViewById(R.id.homepage_eshoppings_list).performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("SelectedFragment", -1));

        // The search action is fed straight to onOptionsItemSelected, so no menu needs to be
        // inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(GlobalSearchableActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The same button ids also appear in the bargain detail bar, so they are looked up inside
        // the dock.
        View dock = activity.findViewById(R.id.homepage_dockbuttons);
        dock.findViewById(R.id.fave_button).performClick();
        assertEquals(FaveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        dock.findViewById(R.id.preference_button).performClick();
        assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        dock.findViewById(R.id.about_button).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registersForPushAtStartAndAfterAnHourAway() throws Exception {
        api.registrationIds.clear();
        // The activity is built directly with a controller instead of startHome, so the test can
        // later pause, stop and restart the same instance.
        ActivityController<HomePageActivity> home = Robolectric.buildActivity(HomePageActivity.class).setup();
        // Both the registration and the start-up sync have to finish before the activity is
        // stopped.
        waitFor(() -> api.registrationIds.size() == 1 && startUpDone(home.get()));
        String id = api.registrationIds.get(0);
        assertTrue(id.startsWith("APA91-"));

        home.pause().stop();
        // Moving activity_left_at two hours back while the activity is stopped makes the restart
        // count as a return after more than an hour away.
        PreferenceManager.getDefaultSharedPreferences(home.get()).edit()
                .putLong("activity_left_at", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        home.restart().start().resume();
        waitFor(() -> api.registrationIds.size() == 2);
        // The second registration sends the same id as the first.
        assertEquals(id, api.registrationIds.get(1));
    }

    @Test
    public void adMobStandsInWhenWayStormHasNoAd() throws Exception {
        HomePageActivity activity = startHome();
        LinearLayout ad = (LinearLayout) activity.findViewById(R.id.homepage_ad);
        // Index 0 holds the AdView and is shown, while index 1 holds the WSAdBanner and stays
        // gone; this is the layout expected when WayStorm has no ad.
        assertTrue(ad.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, ad.getChildAt(0).getVisibility());
        assertTrue(ad.getChildAt(1) instanceof WSAdBanner);
        assertEquals(View.GONE, ad.getChildAt(1).getVisibility());
    }
}
