// Stand-in for the maker's common library: listens for location updates while enabled and keeps the
// best fix.
package com.pf.common.android.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationHelper implements LocationListener {
    private static final long MIN_TIME_MS = 60_000L;
    private static final float MIN_DISTANCE_M = 100f;

    private final LocationManager manager;
    private final LocationListener listener;
    private Location best;
    private boolean enabled;

    /** The listener, if any, is told of each better fix. */
    public LocationHelper(Activity activity, LocationListener listener) {
        this.manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    public synchronized void setEnabled(boolean enable) {
        if (manager == null || enable == enabled) {
            return;
        }
        enabled = enable;
        if (!enable) {
            manager.removeUpdates(this);
            return;
        }
        for (String provider : manager.getProviders(true)) {
            best = GpsUtils.getLastKnownLocation(manager, provider, best);
            try {
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for this provider
            }
        }
    }

    /** The best fix so far, or null. */
    public synchronized Location getLocation() {
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        Location chosen;
        synchronized (this) {
            chosen = GpsUtils.selectBetterLocation(location, best);
            best = chosen;
        }
        if (listener != null && chosen == location) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
