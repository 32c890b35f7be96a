/*
 * Stand-in for the OneSignal push SDK (4.x API), with only the members that MainActivity calls.
 * The real SDK can't work here: it needs OneSignal's server, and its AARs need a manifest merger.
 * This one registers the device as the service would, without a server: setAppId after
 * initWithContext gives the device a player id, a random UUID kept in SharedPreferences, so it
 * stays the same from one start to the next.
 */
package com.onesignal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.UUID;

public class OneSignal {

    private static final String PREFS_NAME = "OneSignal";
    private static final String PLAYER_ID_KEY = "player_id";
    private static final int NOTIFICATION_PERMISSION_REQUEST = 0x05E1;

    private static Context context;
    private static String userId;

    public static void initWithContext(Context context) {
        OneSignal.context = context;
    }

    /**
     * The appId is ignored here, unlike the real SDK, which registers the device under that app
     * with OneSignal's server.
     */
    public static void setAppId(String appId) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PLAYER_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PLAYER_ID_KEY, id).apply();
        }
        userId = id;
    }

    /** Asks for the notification permission, which Android 13 and later require. */
    public static void promptForPushNotifications() {
        if (Build.VERSION.SDK_INT >= 33 && context instanceof Activity
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        }
    }

    public static OSDeviceState getDeviceState() {
        return new OSDeviceState(userId);
    }
}
