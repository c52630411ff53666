package com.zenvebex.proximity.util;

import android.location.Location;

public final class LocationUtils {

    private static final long TWO_MINUTES = 2 * 60 * 1000L;

    private LocationUtils() {
    }

    /**
     * Whether a new fix should replace the current best one: a fix over two minutes newer always
     * wins and one over two minutes older never does; otherwise the more accurate wins, a newer
     * one of equal accuracy wins, and a newer one less accurate by at most 200 m wins when both
     * come from the same provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean isNewer = timeDelta > 0;

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        if (accuracyDelta < 0) {
            return true;
        } else if (isNewer && accuracyDelta == 0) {
            return true;
        }
        return isNewer && accuracyDelta <= 200
                && CompatUtils.compare(location.getProvider(), currentBestLocation.getProvider());
    }
}
