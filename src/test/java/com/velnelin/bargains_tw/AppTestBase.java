/*
 * Gives every test one shared API server and a set of helpers for driving the app under
 * Robolectric. waitFor spins the main looper until a condition holds. startHome and follow build
 * activities, save taps fave buttons, and the rest read providers, views and the server's request
 * log, so that assertions stay short. Each test begins with the sample data and an empty request
 * log.
 */
package com.velnelin.bargains_tw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnelin.bargains_tw.ui.HomePageActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ApiServer;

/**
 * Runs the app against the API stand-in, started once per test sandbox before the app's
 * Configs reads the API host setting; so every test class extends it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DialogTabHostShadow.class, qualifiers = "w360dp-h800dp")
public abstract class AppTestBase {
    /**
     * Relative to the working directory of the test run; every test starts from this data unless
     * it switches to a copy made by dataWith.
     */
    protected static final File SAMPLE_DATA = new File("stubs/sample-data");
    protected static final ApiServer api;

    static {
        try {
            api = new ApiServer(0, SAMPLE_DATA).start();
        } catch (IOException e) {
            // A failed start makes the class unusable, so every test extending it errors out
            // instead of running with no server.
            throw new ExceptionInInitializerError(e);
        }
        // The address is published before any test or app code runs, since the static block runs
        // when the class is first loaded.
        System.setProperty("bargains.api_host", api.getBaseUrl());
    }

    @Before
    public void resetApi() {
        // Undoes any dataWith copy an earlier test switched to, and empties the log so that
        // requests() sees only this test's calls.
        api.setDataDir(SAMPLE_DATA);
        api.requests.clear();
        // Each test starts as a new install: no Facebook session from an earlier test.
        com.facebook.Session.setActiveSession(null);
    }

    /** Idles the main looper until the condition holds, letting background work finish. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 15-second deadline; the 20 ms sleep lets worker threads run between looper passes.
        // waitFor(() -> true) therefore runs exactly one idle pass, which several helpers use to
        // flush posted work.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Scrolls the list to the row and lays it out at once, so that the next page's load has begun
     * (its footer row shows) but not ended; says whether that footer row takes taps.
     */
    protected static boolean loadingFooterTakesTaps(android.widget.ListView list, int position) {
        list.setSelection(position);
        // Measuring at the current size and laying out by hand builds the rows for the new
        // selection now, not on a later frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Exactly one footer, the loading row, must be present; otherwise there is nothing to
        // check.
        if (list.getFooterViewsCount() != 1) {
            throw new AssertionError("no loading footer");
        }
        // The footer is the last item, at getCount() - 1; the list's adapter here is the wrapper
        // that covers headers and footers.
        return list.getAdapter().isEnabled(list.getCount() - 1);
    }

    /** A copy of the sample data with one file replaced, for the runs that need other data. */
    protected static File dataWith(String name, String content) throws IOException {
        // Only plain files are copied, so subdirectories are left out. The named file is then
        // overwritten or added.
        File dir = Files.createTempDirectory("api-data").toFile();
        for (File f : SAMPLE_DATA.listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
        }
        Files.write(new File(dir, name).toPath(), content.getBytes("UTF-8"));
        return dir;
    }

    /** The home screen after its start-up sync, as the launcher opens it. */
    protected static HomePageActivity startHome() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // launcher start would.
        final HomePageActivity home = Robolectric
                .buildActivity(HomePageActivity.class).setup().get();
        waitFor(() -> startUpDone(home));
        return home;
    }

    /** The home screen's start-up task has ended: the carousel is set up, or the error screen started. */
    protected static boolean startUpDone(Activity home) {
        // Either outcome counts. Peeking leaves the recorded intent in place, so follow() can
        // still take it.
        return ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter() != null
                || shadowOf(home).peekNextStartedActivity() != null;
    }

    /** Saves each item with the fave button of its detail screen. */
    protected static void save(Class<? extends Activity> detail, String idList, int bar, String... ids) throws Exception {
        for (String id : ids) {
            // Each item gets its own detail activity, whose id and title lists hold only that id,
            // at position 0.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), detail).putExtra("position", 0)
                    .putStringArrayListExtra(idList, new ArrayList<String>(List.of(id)))
                    .putStringArrayListExtra("titleList", new ArrayList<String>(List.of(id)));
            Activity activity = Robolectric.buildActivity(detail, intent).setup().get();
            Button fave = (Button) activity.findViewById(bar).findViewById(R.id.fave_button);
            TextView title = (TextView) activity.findViewById(
                    idList.equals("bidList") ? R.id.bargain_item_title : R.id.eshopping_item_title);
            // The button is only tapped once the title shows that the item has loaded.
            waitFor(() -> title.getText().length() > 0);
            fave.performClick();
            // Waits until the button shows its remove-favourite label, which confirms the save
            // finished.
            waitFor(() -> fave.getText().toString().equals("取消收藏"));
            activity.finish();
        }
    }

    /** Starts the activity that the given one has just started, with the intent it was given. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) throws Exception {
        // getNextStartedActivity consumes the recorded intent, so a second follow on the same
        // activity sees the start after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Generics are erased, so T is whatever the caller assigns the result to; a mismatch fails
        // with a ClassCastException at the call site.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static int count(android.net.Uri uri) {
        // No projection or filter is given, so the count covers every row the URI returns.
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Installs LINE on the device, as the share buttons look for it. */
    protected static void installLine() {
        // A package with this name is enough for package manager lookups to find it.
        android.content.pm.PackageInfo line = new android.content.pm.PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.applicationInfo = new android.content.pm.ApplicationInfo();
        line.applicationInfo.packageName = "jp.naver.line.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
    }

    /** Registers the calendar provider stand-in, as the device has it, with one writable calendar. */
    protected static void addCalendar() {
        // Content resolver calls to that authority now reach this provider class, including
        // CalendarHelper's query.
        Robolectric.setupContentProvider(standin.CalendarProvider.class, standin.CalendarProvider.AUTHORITY);
        android.content.ContentValues calendar = new android.content.ContentValues();
        calendar.put(android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "我的行事曆");
        // Owner access passes CalendarHelper's contributor-or-higher filter.
        calendar.put(android.provider.CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                android.provider.CalendarContract.Calendars.CAL_ACCESS_OWNER);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(android.provider.CalendarContract.Calendars.CONTENT_URI, calendar);
    }

    /** Logs in through the login dialog a share button has opened; returns the dialog shown next. */
    protected static android.app.Dialog logInToFacebook(Activity detail) throws Exception {
        waitFor(() -> detail.getFragmentManager().findFragmentByTag("FBLoginDialogFragment") != null);
        ((android.app.DialogFragment) detail.getFragmentManager().findFragmentByTag("FBLoginDialogFragment"))
                .getDialog().findViewById(R.id.fb_login_button).performClick();
        // One looper pass lets the login's posted work run before the newest dialog is read.
        waitFor(() -> true);
        return org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
    }

    /** Presses the feed dialog's share button. */
    protected static void postToFeed(android.app.Dialog feed) {
        ArrayList<View> share = new ArrayList<View>();
        // Matches any view whose text contains "Share", ignoring case. The first match is pressed,
        // and no match throws IndexOutOfBoundsException.
        feed.getWindow().getDecorView().findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_TEXT);
        share.get(0).performClick();
    }

    /** The API requests so far that start with the prefix, in the order they came. */
    protected static List<String> requests(String prefix) {
        List<String> found = new ArrayList<String>();
        // Locks the log while scanning it, so an append from another thread cannot break the
        // iteration.
        synchronized (api.requests) {
            for (String r : api.requests) {
                if (r.startsWith(prefix)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    protected static boolean requested(String prefix) {
        return !requests(prefix).isEmpty();
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    protected static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view hides its whole subtree, so the walk stops here; empty texts are
        // skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
