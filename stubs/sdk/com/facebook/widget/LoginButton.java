/*
 * Stand-in for the Facebook SDK 3.x LoginButton: a Button whose click opens the active Session
 * on this device, which reports the opened state to the helper's callback.
 */
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Session session = Session.getActiveSession();
                if (session == null) {
                    session = new Session(getContext());
                    Session.setActiveSession(session);
                }
                // Opens the session at once, with no login screen or permission request as the
                // SDK's button would show.
                session.open();
            }
        });
    }

    // The session here opens on the device, so no login result has to come back through the
    // fragment.
    public void setFragment(Fragment fragment) {
    }
}
