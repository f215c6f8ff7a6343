/*
 * Stand-in for the Facebook SDK 3.x FacebookDialog. The native share dialog needs the Facebook
 * app, which is not installed here, so canPresentShareDialog answers false.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class FacebookDialog {

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class PendingCall {
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    /**
     * Starts nothing and returns an empty call, where the SDK launches the Facebook app's share
     * activity.
     */
    public PendingCall present() {
        return new PendingCall();
    }

    public static class ShareDialogBuilder {

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setName(String name) {
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        /**
         * The built dialog carries none of the values given to the setters, which all ignore their
         * argument.
         */
        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }
}
