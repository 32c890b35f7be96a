/*
 * Stand-in for the OneSignal push SDK's OSDeviceState (4.x API), with only the member that
 * MainActivity calls. See OneSignal.java beside it.
 */
package com.onesignal;

public class OSDeviceState {

    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    /** The player id of this device, or null while it is not registered. */
    public String getUserId() {
        return userId;
    }
}
