/*
 * Stand-in for Google Play services' LocationServices (the fused location provider is a device
 * service that cannot run here). FusedLocationApi hands each request on to
 * android.location.LocationManager, so real fixes reach the listener on the main thread.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        @SuppressLint("MissingPermission")
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            client.getLocationManager().requestLocationUpdates(provider, request.interval,
                    request.smallestDisplacement, forward, Looper.getMainLooper());
            client.addLocationListener(forward);
        }
    }
}
