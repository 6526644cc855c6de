// Stand-in for Google Play services' FusedLocationProviderApi: getLastLocation hands on to
// Android's LocationManager and returns the most recent last known fix of its providers.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Newest last known location over all providers (the more accurate one on a tie), or null
     * when there is none or the app holds no location permission.
     */
    public Location getLastLocation(GoogleApiClient client) {
        Context context = client.getContext();
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns null without a location permission, whereas the fused provider throws a
            // SecurityException.
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            // Picks from LocationManager's cached fixes, including those of disabled providers,
            // because getProviders(false) lists every provider.
            for (String provider : manager.getProviders(false)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location == null) {
                    continue;
                }
                if (best == null || location.getTime() > best.getTime()
                        || (location.getTime() == best.getTime() && location.hasAccuracy()
                            && (!best.hasAccuracy() || location.getAccuracy() < best.getAccuracy()))) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
