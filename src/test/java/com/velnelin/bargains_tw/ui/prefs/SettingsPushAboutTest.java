/*
 * Covers the push toggle on the settings screen, the way GCMIntentService turns push messages into
 * notifications, and the announcement and changelog lists under About. push delivers a message the
 * way the push service does. It broadcasts a RECEIVE intent, runs the main looper so the receiver
 * starts the service, and then runs that service's handler directly. It returns the first
 * notification posted, or null if there is none. The list tests break a data file to force the
 * load-fail panel, then restore SAMPLE_DATA and tap reload.
 */
package com.velnelin.bargains_tw.ui.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.preference.PreferenceFragment;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnelin.bargains_tw.AppTestBase;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.service.GCMIntentService;
import com.velnelin.bargains_tw.ui.HomePageActivity;
import com.velnelin.bargains_tw.ui.about.AboutActivity;
import com.velnelin.bargains_tw.ui.announcement.AnnouncementListActivity;
import com.velnelin.bargains_tw.ui.changelog.ChangelogListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class SettingsPushAboutTest extends AppTestBase {

    /**
     * PrefsActivity and AboutActivity both host a PreferenceFragment at R.id.contentFragment.
     * android.R.id.list is the ListView inside that fragment's layout.
     */
    private static ListView preferences(android.app.Activity activity) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.contentFragment);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    @Test
    public void usePushCanBeTurnedOffAndOnAgain() throws Exception {
        HomePageActivity home = startHome();
        home.findViewById(R.id.homepage_dockbuttons).findViewById(R.id.preference_button).performClick();
        PrefsActivity prefs = follow(home);
        ListView list = preferences(prefs);
        waitFor(() -> list.getChildCount() == 2);

        // Row 1 of the two settings rows is the useGCM switch, and clicking it flips the stored
        // value.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The default given to getBoolean is the opposite of the expected value, so the assertion
        // also fails if the key was never written.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("useGCM", true));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("useGCM", false));
    }

    /** Delivers a push message as the push service does, and runs the service it reaches. */
    private static Notification push(String... extras) {
        Context app = RuntimeEnvironment.getApplication();
        // The category is the app's package name, which is what the push receiver's filter
        // matches.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as key and value pairs. For example, push("count", "3") puts one extra,
        // count=3.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(message);
        // Broadcasts are dispatched on the main looper, so idling it runs the receiver before the
        // started service is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling every notification first means the list read after the handler holds only
        // what this push posted, so an empty list means the message was dropped.
        manager.cancelAll();
        // handleIntent runs the service's work on the test thread, so its notifications exist when
        // the method returns.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void pushMessagesPostTheirNotificationsByType() throws Exception {
        // A bargains message builds its title from count and its text from description, and
        // tapping it opens HomePageActivity.
        Notification bargains = push("type", "bargains", "count", "3", "description", "台北冬季服飾特賣會");
        ShadowNotification shadow = shadowOf(bargains);
        assertEquals("有 3 則新的特賣會訊息", shadow.getContentTitle().toString());
        assertEquals("台北冬季服飾特賣會", shadow.getContentText().toString());
        assertEquals(HomePageActivity.class.getName(),
                shadowOf(bargains.contentIntent).getSavedIntent().getComponent().getClassName());

        // A custom message with a target opens that URL. Without a target, tapping it falls back
        // to HomePageActivity.
        Notification custom = push("type", "custom", "title", "活動", "content", "快來看", "target", "http://www.bargains.example/x");
        assertEquals("活動", shadowOf(custom).getContentTitle().toString());
        assertEquals("http://www.bargains.example/x", shadowOf(custom.contentIntent).getSavedIntent().getDataString());
        Notification home = push("type", "custom", "title", "活動", "content", "快來看");
        assertEquals(HomePageActivity.class.getName(),
                shadowOf(home.contentIntent).getSavedIntent().getComponent().getClassName());

        // version_code 1 posts nothing and version_code 2 posts the 軟體更新 notice, so whether the
        // notice appears depends on the code sent.
        assertNull(push("type", "upgrade", "version_code", "1", "upgrade_info", "同版"));
        Notification upgrade = push("type", "upgrade", "version_code", "2", "upgrade_info", "新功能");
        assertEquals("軟體更新", shadowOf(upgrade).getContentTitle().toString());

        // A message with no type posts nothing. Messages with message_type send_error or
        // deleted_messages post their own titles even without a type.
        assertNull(push("count", "3"));
        assertEquals("錯誤", shadowOf(push("message_type", "send_error", "x", "1")).getContentTitle().toString());
        assertEquals("刪除", shadowOf(push("message_type", "deleted_messages", "x", "1")).getContentTitle().toString());
    }

    @Test
    public void withPushTurnedOffOnlyUpgradesArePosted() throws Exception {
        // commit writes the preference before the first push reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("useGCM", false).commit();
        // With useGCM off, bargains and custom messages are dropped, but an upgrade still posts
        // with upgrade_info as its text.
        assertNull(push("type", "bargains", "count", "3", "description", "d"));
        assertNull(push("type", "custom", "title", "t", "content", "c"));
        assertEquals("新功能", shadowOf(push("type", "upgrade", "version_code", "2", "upgrade_info", "新功能"))
                .getContentText().toString());
    }

    @Test
    public void aboutEntriesOpenTheAnnouncementsAndTheChangelog() throws Exception {
        HomePageActivity home = startHome();
        home.findViewById(R.id.homepage_dockbuttons).findViewById(R.id.about_button).performClick();
        AboutActivity about = follow(home);
        ListView list = preferences(about);
        waitFor(() -> list.getChildCount() == 3);
        // About row 1 opens the announcement list and row 2 opens the changelog list.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(AnnouncementListActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(ChangelogListActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * This walks the adapter instead of the rendered children, so rows off screen are counted.
     * Null items are skipped, and fresh row views are inflated for the others.
     */
    private static List<String> versions(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null) {
                View row = list.getAdapter().getView(i, null, list);
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void announcementsArePagedNewestFirstAndReloadAfterAFailure() throws Exception {
        // closed while its first page is still loading, the screen leaves no progress dialog behind
        ShadowPausedAsyncTask.overrideExecutor(work -> { });
        Robolectric.buildActivity(AnnouncementListActivity.class).setup().pause().stop().destroy();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // The override is cleared before the second activity is built, so its page loads run this
        // time.
        ShadowPausedAsyncTask.overrideExecutor(null);
        AnnouncementListActivity activity = Robolectric.buildActivity(AnnouncementListActivity.class).setup().get();
        ListView list = activity.getListView();
        // The first page fits on the screen, so reaching its end loads the next one at once.
        waitFor(() -> list.getAdapter() != null && versions(list, R.id.announcement_item_version).size() == 7);
        // Seven announcements over two pages, newest first. The page 2 request shows the second
        // page was loaded.
        assertEquals(List.of("公告 7", "公告 6", "公告 5", "公告 4", "公告 3", "公告 2", "公告 1"),
                versions(list, R.id.announcement_item_version));
        assertTrue(requested("/announcements?page=2"));

        // Tapping the newest row opens AnnouncementDialogFragment, whose message starts with that
        // announcement's heading.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("AnnouncementDialogFragment") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("AnnouncementDialogFragment")).getDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("第 7 則公告"));

        // The text "oops" is not JSON, so the refresh fails and the fail panel becomes visible.
        api.setDataDir(dataWith("announcements.json", "oops"));
        activity.onRefresh();
        View fail = activity.findViewById(R.id.announcement_list_load_fail);
        waitFor(() -> fail.getVisibility() == View.VISIBLE);
        api.setDataDir(SAMPLE_DATA);
        fail.findViewById(R.id.reload_button).performClick();
        // The failed refresh emptied the list; the reloaded first page may already have pulled in the next.
        waitFor(() -> versions(list, R.id.announcement_item_version).size() >= 5);
    }

    @Test
    public void changelogIsPagedNewestFirstAndReloadsAfterAFailure() throws Exception {
        // The changelog's very first load fails, so the error path is tested before any data has
        // been shown.
        api.setDataDir(dataWith("changelogs.json", "{"));
        ChangelogListActivity activity = Robolectric.buildActivity(ChangelogListActivity.class).setup().get();
        View fail = activity.findViewById(R.id.changelog_list_load_fail);
        waitFor(() -> fail.getVisibility() == View.VISIBLE);

        api.setDataDir(SAMPLE_DATA);
        fail.findViewById(R.id.reload_button).performClick();
        ListView list = activity.getListView();
        // After the reload, seven entries over two pages are shown, and the newest, 1.6, is first.
        waitFor(() -> list.getAdapter() != null && versions(list, R.id.changelog_item_version).size() == 7);
        assertEquals("1.6", versions(list, R.id.changelog_item_version).get(0));
        assertTrue(requested("/changelogs?page=2"));
    }
}
