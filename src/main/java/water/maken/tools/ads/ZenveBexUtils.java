/*
 * Checks whether each permission in JOIN_TAG_PERMISSION, here coarse location, is granted.
 */
package water.maken.tools.ads;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class ZenveBexUtils {

    public static final String[] JOIN_TAG_PERMISSION = new String[]
            { Manifest.permission.ACCESS_COARSE_LOCATION };

    public static boolean arePermissionRequestedSet(Context c) {

        // I make a simple test
        for (String p : JOIN_TAG_PERMISSION) {
            int rc = ActivityCompat.checkSelfPermission(c, p);
            // The first permission not granted ends the check with false.
            if (rc != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
