/*
 * Stand-in for Google Play services' fused location provider, which Robolectric lacks: a
 * Robolectric shadow of LocationServices. Its client serves requestLocationUpdates and
 * removeLocationUpdates for a LocationCallback from the platform LocationManager, the device's
 * location; no other client method is served. Registered in robolectric.properties.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    /** Shared by all clients, so that any of them can remove a callback. */
    private static final Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("requestLocationUpdates") && args.length == 3
                            && args[1] instanceof LocationCallback) {
                        LocationCallback callback = (LocationCallback) args[1];
                        LocationListener listener = location ->
                                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                        listeners.put(callback, listener);
                        // The LocationRequest in args[0] is ignored and every GPS fix is passed on
                        // at once, unlike the real fused provider, which follows the request's
                        // interval and priority.
                        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, (Looper) args[2]);
                    } else if (name.equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                        LocationListener listener = listeners.remove(args[0]);
                        if (listener != null) {
                            manager.removeUpdates(listener);
                        }
                    } else {
                        throw new UnsupportedOperationException(name + " is not served by this stand-in");
                    }
                    return Tasks.forResult(null);
                });
    }
}
