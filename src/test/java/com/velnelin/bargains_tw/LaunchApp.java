/*
 * Resolves the launcher activity through the package manager, builds it, and waits for the home
 * screen's start-up work and its image loads. It then prints every visible text on the screen and
 * on any dialog still showing. Finally it draws the window into a bitmap saved as a PNG, so a run
 * shows what a user sees first.
 */
package com.velnelin.bargains_tw;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: launches the app's launcher activity as Android does, against the
 * API stand-in with the sample data, then prints the screen's texts and writes a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity in this package that answers MAIN with the LAUNCHER category;
        // finding none throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // The launcher intent, now with an explicit class, is handed over so the activity sees
        // what it would see on a real start.
        final Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        waitFor(() -> startUpDone(activity));
        // Lets the image loader's own threads bring in the carousel images.
        Thread.sleep(1000);
        // One more looper pass delivers what those threads posted.
        waitFor(() -> true);

        List<String> texts = new ArrayList<String>();
        collectTexts(root(activity), texts);
        System.out.println("Screen " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "):");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // The shown list also holds dialogs already dismissed, so only those still showing are
            // printed.
            if (dialog.isShowing()) {
                List<String> dialogTexts = new ArrayList<String>();
                collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
                System.out.println("Dialog on top: " + dialogTexts);
            }
        }
        View decor = root(activity);
        // 720x1280 is the configured 360x640 dp screen at xhdpi's factor of 2.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream fails if the target directory does
        // not exist.
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
