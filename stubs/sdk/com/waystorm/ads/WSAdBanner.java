/*
 * Stand-in for WayStorm's ad banner: a plain View. No ad can be fetched here, so it reports
 * onFailedToReceive() to its listener on the main thread, and the app falls back to AdMob.
 */
package com.waystorm.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class WSAdBanner extends View {

    public WSAdBanner(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    public void setApplicationId(String applicationId) {
    }

    public void limitSizeInLandscapeOrientation(boolean limit) {
    }

    public void setWSAdListener(final WSAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceive();
            }
        });
    }

    public void destroy() {
    }
}
