/*
 * Stand-in for the Facebook SDK 3.x web feed dialog: a plain dialog showing the post; "Share"
 * completes with a post id made on this device, closing it reports a cancel.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {
    private static int postCount;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    WebDialog(Context context, Bundle params, final OnCompleteListener listener) {
        super(context);
        setTitle("Facebook");
        // A plain text layout stands in for the SDK's WebView page; only name, description and
        // link are shown, and a missing key prints as null.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(params.getString("name") + "\n" + params.getString("description") + "\n"
                + params.getString("link"));
        layout.addView(text);
        Button share = new Button(context);
        share.setText("Share");
        layout.addView(share);
        setContentView(layout);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setOnCancelListener(null);
                dismiss();
                Bundle values = new Bundle();
                // Ids count up from post_1 in each process, so the second share gives post_2, not
                // an id from the server.
                values.putString("post_id", "post_" + (++postCount));
                if (listener != null) {
                    listener.onComplete(values, null);
                }
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onComplete(new Bundle(), new FacebookOperationCanceledException("closed"));
                }
            }
        });
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            if (session == null || !session.isOpened()) {
                throw new FacebookException("Attempted to use a session that was not open.");
            }
            this.context = context;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, params, listener);
        }
    }
}
