/*
 * A singleton that keeps the best known device location. updateLocation weighs a caller's fix, the
 * stored fix and the last known provider fix with GpsUtils.selectBetterLocation, and stores a copy
 * of the winner. getLastLocation hands out copies, so callers cannot change the stored object. The
 * field is volatile, so a stored value is seen by other threads.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pf.common.android.location.GpsUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

public final class LocationTracker {
    /**
     * Only fresh copies or null are ever assigned here.
     */
    private volatile Location lastLocation;

    private LocationTracker() {
    }

    public static LocationTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // merges the given location, the stored one and the best provider location
    public void updateLocation(Location location) {
        // Reads the volatile field once, so each branch works from one snapshot.
        Location lastLocation = this.lastLocation;

        if (null == location) {
            if (null == lastLocation) {
                // With nothing stored and no fix given, a copy of the provider fix is stored, or
                // null when no provider has one.
                Location bestLocation = findBestLocation(Globals.getAppContext());
                this.lastLocation = null == bestLocation ? null : new Location(bestLocation);
            } else {
                Location bestLocation = findBestLocation(Globals.getAppContext());
                // The stored fix is weighed against the provider fix.
                this.lastLocation = new Location(GpsUtils.selectBetterLocation(lastLocation, bestLocation));
            }
        } else {
            if (null == lastLocation) {
                Location bestLocation = findBestLocation(Globals.getAppContext());
                // The caller's fix is weighed against the provider fix.
                this.lastLocation = new Location(GpsUtils.selectBetterLocation(location, bestLocation));
            } else {
                Location bestLocation = findBestLocation(Globals.getAppContext());
                // Two rounds: the stored fix against the provider fix, then the winner against the
                // caller's fix.
                bestLocation = GpsUtils.selectBetterLocation(lastLocation, bestLocation);
                this.lastLocation = new Location(GpsUtils.selectBetterLocation(location, bestLocation));
            }
        }
    }

    public Location getLastLocation() {
        if (null == this.lastLocation) {
            return null;
        }

        return new Location(this.lastLocation);
    }

    private Location findBestLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            // Without a location manager, a copy of the stored fix is used as the provider fix;
            // this is null when nothing is stored.
            return getLastLocation();
        }

        String[] providers = new String[]{
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
        };

        Location location;

        for (String provider : providers) {
            // Providers are tried in the fixed order GPS, network, passive. The first non-null fix
            // is returned, even if a later provider has a newer one.
            location = GpsUtils.getLastKnownLocation(locationManager, provider, lastLocation);

            if (location != null) {
                return location;
            }
        }

        return null;
    }


    private static class InstanceHolder {
        /**
         * Created on first getInstance, guarded by the JVM's class initialization.
         */
        private static final LocationTracker INSTANCE = new LocationTracker();
    }
}
