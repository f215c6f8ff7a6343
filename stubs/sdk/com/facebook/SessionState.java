/*
 * Stand-in for the Facebook SDK 3.x session states.
 */
package com.facebook;

public enum SessionState {
    /**
     * Only three states here; the SDK also has OPENING and failure states.
     */
    CREATED, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
