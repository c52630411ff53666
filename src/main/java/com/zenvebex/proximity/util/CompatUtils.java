/*
 * Static helpers that hide API-level and library differences. They cover null-safe equality,
 * Bluetooth adapter lookup and LE checks, the app's version name and code, and color lookup. They
 * also read the Google Play advertising id and check location permissions through reflection on
 * the support ContextCompat class. Most helpers catch their own failures and return a fallback
 * such as null, 0, false or PERMISSION_DENIED instead of throwing.
 */
package com.zenvebex.proximity.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Method;

public class CompatUtils {

    private static boolean classNotFound;
    private static boolean methodNotFound;

    private CompatUtils() {
    }

    /**
     * True when both are null or obj1.equals(obj2); a null obj1 never has equals called on it.
     */
    public static boolean compare(Object obj1, Object obj2) {
        return (obj1 == null ? obj2 == null : obj1.equals(obj2));
    }

    /**
     * From API 18 the adapter comes from BluetoothManager; when that service is missing, or on
     * older devices, it falls back to the default adapter, which is null on devices without
     * Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager != null) {
                return bluetoothManager.getAdapter();
            }
        }

        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns null when the package lookup fails; getAppBuild returns 0 in the same case.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getAppBuild(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Context.getColor exists from API 23; earlier devices use the Resources method, which does
     * not apply a theme.
     */
    @ColorInt
    public static int getColor(@NonNull Context context, @ColorRes int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorId);
        } else {
            return context.getResources().getColor(colorId);
        }
    }

    /**
     * True only on API 18+ when the device declares the Bluetooth LE feature and an adapter
     * exists; any Throwable, such as a null BluetoothManager in the cast chain, yields false.
     */
    public static boolean isBleAvailable(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        try {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                    && ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() != null) {
                return true;
            }
        } catch (Throwable e) {
            //ignore
        }
        return false;
    }

    public static boolean isEnabled(BluetoothAdapter bluetoothAdapter) {
        try {
            // Null is checked first, and any Throwable from isEnabled is treated as disabled.
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        } catch (Throwable throwable) {
            //ignore
        }
        return false;
    }

    /**
     * Returns the advertising id and limit-tracking flag, or null on any failure;
     * getAdvertisingIdInfo throws on the main thread, so calling this there ends in null.
     */
    public static AdInfo getIDFA(Context context) {

        AdInfo adInfo = new AdInfo();

        try {
            // Class.forName throws when the Play Services ads classes are absent, so a missing
            // library also lands in the catch and yields null.
            Class<?> adClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            if (adClientClass == null) {
                throw new Exception("Cannot find AdvertisingIdClient (Google Play Services not installed?)");
            }

            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info == null) {
                throw new Exception("AdvertisingIdClient.Info not available");
            }

            adInfo.setId(info.getId());
            adInfo.setLimited(info.isLimitAdTrackingEnabled());

            Logger.d("IDFA fetched: " + info.getId());
            return adInfo;

        } catch (Throwable t) {
            Logger.d("IDFA fetch failed: " + t.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Either fine or coarse location permission is enough.
     */
    public static boolean hasLocationPermissions(Context context) {
        return checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before API 23 permissions are granted at install, so it reports granted. Later it calls
     * ContextCompat.checkSelfPermission through reflection, so the support library stays optional.
     * A missing class or method, or a failing call, reports PERMISSION_DENIED.
     */
    public static int checkSelfPermission(Context context, String permission) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //permission is available prior to Marshmallow
            return PackageManager.PERMISSION_GRANTED;
        }

        Class<?> contextCompatClass;
        try {
            contextCompatClass = Class.forName("android.support.v4.content.ContextCompat");
        } catch (ClassNotFoundException e) {
            if (!classNotFound) {
                classNotFound = true;
            }
            return PackageManager.PERMISSION_DENIED;
        }

        Method checkSelfPermission;
        try {
            checkSelfPermission = contextCompatClass.getMethod("checkSelfPermission", Context.class, String.class);
        } catch (NoSuchMethodException e) {
            if (!methodNotFound) {
                methodNotFound = true;
            }
            return PackageManager.PERMISSION_DENIED;
        }

        try {
            // Static method, so invoke takes null as the target; the cast unboxes the returned
            // Integer.
            return (int) checkSelfPermission.invoke(null, context, permission);
        } catch (Throwable t){
            //ignore any exception
        }
        return PackageManager.PERMISSION_DENIED;
    }

    /**
     * Holder for the advertising id and whether the user limited ad tracking.
     */
    public static class AdInfo {

        private String id;

        private boolean limited;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isLimited() {
            return limited;
        }

        public void setLimited(boolean limited) {
            this.limited = limited;
        }
    }
}
