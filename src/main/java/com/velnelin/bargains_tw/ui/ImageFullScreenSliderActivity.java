/*
 * Shows a swipeable full-screen gallery of the URLs in the "imageUrls" extra, opening at the
 * "selectedImage" index. onCreate gives the list to TouchImageAdapter, which builds one
 * TouchImageView per page and loads its image through UImageLoader. finish() returns the page on
 * screen to the caller. onStop and onRestart keep the same leave-time timestamp and one-hour GCM
 * check as HomePageErrorActivity, through ACTIVITY_LEFT_AT_PREF_KEY.
 */
package com.velnelin.bargains_tw.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.gcm.GCM;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.UImageLoader;

import java.util.ArrayList;
import java.util.Date;

public class ImageFullScreenSliderActivity extends Activity {

    private static final String LOG_TAG = ImageFullScreenSliderActivity.class.getSimpleName();
    private ArrayList<String> imageUrls;
    private UImageLoader uImageLoader;

    private ExtendedViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageslider_fullscreen_activity);

        imageUrls = new ArrayList<>();
        uImageLoader = new UImageLoader(ImageFullScreenSliderActivity.this);
        Bundle bundle = this.getIntent().getExtras();
        // The list from the extras replaces the empty list made above. The adapter reads this
        // field, so it must be set before setAdapter.
        imageUrls = bundle.getStringArrayList("imageUrls");
        int selectedImage = bundle.getInt("selectedImage");

        mViewPager = (ExtendedViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new TouchImageAdapter());
        // Runs after setAdapter so the index refers to the adapter's pages; for example,
        // selectedImage 2 with three URLs opens on the third image.
        mViewPager.setCurrentItem(selectedImage);
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        editor.apply();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing timestamp defaults to now, so the gap is about zero and no registration
        // happens.
        long activityLeftAtTime = preferences.getLong(Configs.ACTIVITY_LEFT_AT_PREF_KEY, new Date().getTime());
        Date now = new Date();
        // Re-register with GCM after more than an hour away
        if (now.getTime() - activityLeftAtTime > 3600000L) {
            GCM.registerGCM(ImageFullScreenSliderActivity.this);
        }
    }

    @Override
    public void finish() {
        // Hands the page on screen when the slider closes back under "lastSelectedImage".
        int lastSelectedImage = mViewPager.getCurrentItem();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("lastSelectedImage", lastSelectedImage);
        // The result must be set before super.finish() for the caller to receive it. Overriding
        // finish puts it on every path that closes the activity through finish().
        setResult(Activity.RESULT_OK, returnIntent);
        super.finish();
    }

    /**
     * Pages are the views themselves: instantiateItem returns the TouchImageView it added,
     * isViewFromObject matches by identity, and destroyItem removes that same view.
     */
    class TouchImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            TouchImageView imageFullScreenSliderImage = new TouchImageView(container.getContext());
            // The loader is set up for full-screen images on every page creation, before
            // displayImage uses its options and listener.
            uImageLoader.initImageLoader(Configs.LOAD_IMAGE.FULLSCREEN);
            uImageLoader.getInstance().displayImage(imageUrls.get(position), imageFullScreenSliderImage, uImageLoader.getOptions(), uImageLoader.getImageLoadingListener());
            container.addView(imageFullScreenSliderImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageFullScreenSliderImage;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
