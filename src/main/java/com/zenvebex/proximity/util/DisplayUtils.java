/*
 * Reads facts about the default display from the WindowManager: density, physical diagonal in
 * inches and pixel resolution. From API 17 it uses the real size, which includes system bars,
 * while older devices report the area available to the app. When no WindowManager is available,
 * the getters return 0 or an empty Point instead of failing.
 */
package com.zenvebex.proximity.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    @Nullable
    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return null;
        }

        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            //noinspection deprecation
            display.getMetrics(metrics);
        }
        return metrics;
    }

    public static float getScreenDensity(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        if (metrics != null) {
            return metrics.density;
        }
        return 0.0f;
    }

    public static double getScreenInches(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        if (metrics != null) {
            // Pixels divided by dpi give inches per side and the diagonal follows by Pythagoras;
            // e.g. 1080x1920 at 480 dpi gives 2.25 and 4.0 inches, sqrt(5.0625 + 16) = 4.589,
            // rounded to 4.6.
            double x = Math.pow(metrics.widthPixels/metrics.xdpi, 2);
            double y = Math.pow(metrics.heightPixels/metrics.ydpi, 2);
            double screenInches = Math.sqrt(x+y);
            return Math.round(screenInches * 10) / 10.0; //round one decimal
        }
        return 0.0;
    }

    public static String getScreenResolutionDescription(Context context) {
        Point size = getScreenResolution(context);
        // e.g. a 1080 by 1920 screen yields 1080,1920; Locale.US keeps digits independent of the
        // device locale, and with no WindowManager it yields 0,0.
        return String.format(Locale.US, "%s,%s", size.x, size.y);
    }

    public static Point getScreenResolution(Context context) {
        Point point = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return point;
        }

        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            //noinspection deprecation
            display.getSize(point);
        }
        return point;
    }
}
