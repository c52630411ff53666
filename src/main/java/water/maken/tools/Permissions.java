/*
 * Static helpers for checking and requesting Android runtime permissions through ActivityCompat.
 */
package water.maken.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class Permissions {
    /**
     * Returns false at the first permission not granted; an empty array returns true.
     */
    public static boolean checkPermission(String[] permissions, Context context)
    {
        for(String s : permissions)
        {
            if(ActivityCompat.checkSelfPermission(context,s)!= PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static boolean isWriteStoragePermissionGranted(Context context)
    {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The request is asynchronous: the outcome arrives in the activity's
     * onRequestPermissionsResult with the same code.
     */
    public static void requestPermission(String[] permissions,Activity context,int code)
    {
        ActivityCompat.requestPermissions(context,permissions,code);
    }
}
