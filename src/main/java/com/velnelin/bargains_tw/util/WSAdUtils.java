/*
 * Shows the ad container and redraws it when an ad was fetched; otherwise hides it as GONE, so it
 * takes no space.
 */
package com.velnelin.bargains_tw.util;

import android.view.View;
import android.widget.LinearLayout;

public class WSAdUtils {

    public static void refreshWSAd(boolean getWSAdSuccess, LinearLayout adLayout) {
        if(getWSAdSuccess) {
            // Refresh Ad
            adLayout.invalidate();
            adLayout.setVisibility(View.VISIBLE);
        } else {
            adLayout.setVisibility(View.GONE);
        }
    }

}
