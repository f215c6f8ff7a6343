/*
 * Replaces one method of Robolectric's TabHost shadow so that the tab widget is found among the
 * TabHost's own descendants; Robolectric injects the real TabHost into tabHost.
 */
package com.velnelin.bargains_tw;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost looks its TabWidget up in the activity's own window, so a TabHost in a
 * dialog finds none; this one looks inside the TabHost, as Android does.
 */
@Implements(TabHost.class)
public class DialogTabHostShadow extends ShadowTabHost {
    @RealObject
    private TabHost tabHost;

    @Override
    @Implementation
    protected TabWidget getTabWidget() {
        // android.R.id.tabs is the id a TabHost layout gives its TabWidget; null comes back if
        // none is under this host.
        return (TabWidget) tabHost.findViewById(android.R.id.tabs);
    }
}
