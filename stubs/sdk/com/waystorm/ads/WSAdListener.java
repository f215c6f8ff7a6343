/*
 * Stand-in for WayStorm's banner listener (the WayStorm ad service can't be reached here).
 */
package com.waystorm.ads;

public interface WSAdListener {
    void onReceived();

    void onFailedToReceive();
}
