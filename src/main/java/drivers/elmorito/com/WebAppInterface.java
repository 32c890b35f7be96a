/*
 * Gives page JavaScript the device location. getLocation starts a high-accuracy fused-provider
 * request whose callback removes itself after its first result and stores the newest fix as
 * strings, with each read and write made while holding this object's lock. The calling thread
 * waits 500 ms and then returns latitude,longitude from whatever the fields hold, so a fix that
 * arrives later is only returned by a later call, and before any fix the result is the text
 * null,null.
 */
package drivers.elmorito.com;

import android.content.Context;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class WebAppInterface {

    Context mContext;
    public double latitude;
    String[] user_location;
    public double[] lc = new double[2];
    /**
     * Written by the callback on the main looper and read by the calling thread; both sides
     * synchronize on this object.
     */
    public String user_latitude;
    public String user_longitude;

    WebAppInterface(Context c) {
        mContext = c;

    }

    /**
     * Bridge methods run on a WebView background thread, so the sleep below does not block the
     * main looper that delivers the callback.
     */
    @JavascriptInterface
    public String getLocation() {

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(100000);
        locationRequest.setFastestInterval(300000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationServices.getFusedLocationProviderClient(mContext)
                .requestLocationUpdates(locationRequest, new LocationCallback() {
                    @Override
                    public void onLocationResult(@NonNull LocationResult locationResult) {
                        super.onLocationResult(locationResult);

                        // The callback removes itself, so each getLocation call takes at most one
                        // result.
                        LocationServices.getFusedLocationProviderClient(mContext)
                                .removeLocationUpdates(this);

                        if (locationResult != null && locationResult.getLocations().size() > 0) {

                            // The last location in the batch is the most recent one.
                            int latestLocationIndex = locationResult.getLocations().size() - 1;
                            double lati = locationResult.getLocations().get(latestLocationIndex).getLatitude();
                            double longi = locationResult.getLocations().get(latestLocationIndex).getLongitude();


                            synchronized (WebAppInterface.this) {
                                setLatitude(lati);
                                setLongitude(longi);
                            }


                        }
                    }
                }, Looper.getMainLooper());


        try {
            // Give the location callback a short time to deliver a fix
            Thread.sleep(500L);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }


        synchronized (this) {
            return user_latitude + "," + user_longitude;
        }
    }


    /**
     * Double.toString keeps the full value, so 12.5 is stored as "12.5".
     */
    public void setLatitude(double lati) {
        this.user_latitude = Double.toString(lati);
    }


    public void setLongitude(double longi) {
        this.user_longitude = Double.toString(longi);
    }

}
