/*
 * Sets up the shared Universal Image Loader singleton with loading and failure images chosen for
 * each display context. It hands out that loader, its display options and a listener that fades
 * images in on first display. initImageLoader must run before getOptions returns anything but
 * null. The options field keeps whatever the latest call built, while the library singleton is
 * shared by every instance.
 */
package com.velnelin.bargains_tw.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.velnelin.bargains_tw.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UImageLoader {

    /** Fades in images the first time they are displayed. */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the set of shown URIs is shared by every listener instance for the life of
         * the process; the synchronized wrapper lets concurrent callbacks check and add safely.
         */
        final static List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Membership is checked before the add below, so the first completed load of a URI
                // fades in and every later one sets the bitmap directly.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // 500 is the fade duration in milliseconds.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                } else {
                    imageView.setImageBitmap(loadedImage);
                }
                displayedImages.add(imageUri);
            }
        }
    }

    private Activity mActivity;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public UImageLoader(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
    }

    public void initImageLoader(final Configs.LOAD_IMAGE load) {
        int loading, loadfail;
        switch (load) {
        case HOMEPAGE_CAROUSEL_AD:
            loading = R.drawable.loading_homepage_carousel_ad;
            loadfail = R.drawable.load_fail_homepage_carousel_ad;
            break;
        case LISTVIEW:
            loading = R.drawable.loading_listview;
            loadfail = R.drawable.load_fail_listview;
            break;
        case FULLSCREEN:
        default:
            loading = R.drawable.loading_fullscreen;
            loadfail = R.drawable.load_fail_fullscreen;
            break;
        }
        // Images are cached in memory and on disk, and EXIF orientation is applied when decoding.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(loading)
                .showImageOnFail(loadfail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mActivity)
                .defaultDisplayImageOptions(options)
                .build();
        // These options also become the loader's defaults, so display calls that pass no options
        // use them.
        imageLoader.init(config);
    }

    public ImageLoader getInstance() {
        return imageLoader;
    }

    public DisplayImageOptions getOptions() {
        return options;
    }

    public ImageLoadingListener getImageLoadingListener() {
        return animateFirstListener;
    }
}
