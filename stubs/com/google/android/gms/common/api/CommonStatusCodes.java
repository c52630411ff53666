// Stand-in for Google Play services common API: status codes the stand-ins report.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int RESOLUTION_REQUIRED = 6;

    public static String getStatusCodeString(int statusCode) {
        return statusCode == RESOLUTION_REQUIRED ? "RESOLUTION_REQUIRED" : "unknown status code: " + statusCode;
    }
}
