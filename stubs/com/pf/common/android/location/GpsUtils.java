// Stand-in for the maker's common library: choosing between location fixes.
package com.pf.common.android.location;

import android.location.Location;
import android.location.LocationManager;

public final class GpsUtils {
    private static final long SIGNIFICANTLY_NEWER_MS = 2 * 60 * 1000L;

    private GpsUtils() {
    }

    /** The better of two fixes: a much newer one wins, otherwise the more accurate one. */
    public static Location selectBetterLocation(Location location, Location current) {
        if (current == null) {
            return location;
        }
        if (location == null) {
            return current;
        }
        long delta = location.getTime() - current.getTime();
        if (delta > SIGNIFICANTLY_NEWER_MS) {
            return location;
        }
        if (delta < -SIGNIFICANTLY_NEWER_MS) {
            return current;
        }
        if (!location.hasAccuracy()) {
            return current.hasAccuracy() ? current : (delta >= 0 ? location : current);
        }
        if (!current.hasAccuracy() || location.getAccuracy() < current.getAccuracy()) {
            return location;
        }
        return delta > 0 && location.getAccuracy() == current.getAccuracy() ? location : current;
    }

    /** The provider's last fix if better than the given one; null without permission or fix. */
    public static Location getLastKnownLocation(LocationManager manager, String provider, Location current) {
        try {
            return selectBetterLocation(manager.getLastKnownLocation(provider), current);
        } catch (SecurityException | IllegalArgumentException e) {
            return current;
        }
    }
}
