// Stand-in for the maker's location provider, written from the app's call sites: reads the last known
// location from Android's LocationManager.
package com.pf.heartbeat.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import io.reactivex.Single;

public class LocationProvider {
    private final Context context;

    public LocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Rounds a coordinate to two decimals (about 1 km), as heartbeats report it. */
    public static double roundCoordinate(double value) {
        return Math.round(value * 100d) / 100d;
    }

    /** The newest last-known location of any provider; fails when there is none or no permission. */
    @SuppressLint("MissingPermission")
    public Single<Location> requestLocation() {
        return Single.fromCallable(() -> {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            if (lm != null) {
                for (String p : lm.getProviders(true)) {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                }
            }
            if (best == null) {
                throw new IllegalStateException("no location");
            }
            return best;
        });
    }
}
