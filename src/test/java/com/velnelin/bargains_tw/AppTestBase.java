package com.velnelin.bargains_tw;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
    protected static final File SAMPLE_DATA = new File("stubs/sample-data");
    protected static final ApiServer api;

    static {
        try {
            api = new ApiServer(0, SAMPLE_DATA).start();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("bargains.api_host", api.getBaseUrl());
    }

    @Before
    public void resetApi() {
        api.setDataDir(SAMPLE_DATA);
        api.requests.clear();
    }

    /** Idles the main looper until the condition holds, letting background work finish. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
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

    /** A copy of the sample data with one file replaced, for the runs that need other data. */
    protected static File dataWith(String name, String content) throws IOException {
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
    protected static com.velnelin.bargains_tw.ui.HomePageActivity startHome() throws Exception {
        final com.velnelin.bargains_tw.ui.HomePageActivity home = org.robolectric.Robolectric
                .buildActivity(com.velnelin.bargains_tw.ui.HomePageActivity.class).setup().get();
        waitFor(() -> ((android.support.v4.view.ViewPager) home.findViewById(R.id.viewpager)).getAdapter() != null
                || org.robolectric.Shadows.shadowOf(home).peekNextStartedActivity() != null);
        return home;
    }

    /** Starts the activity that the given one has just started, with the intent it was given. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) throws Exception {
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static boolean requested(String prefix) {
        synchronized (api.requests) {
            for (String r : api.requests) {
                if (r.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    protected static void collectTexts(View view, List<String> texts) {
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
