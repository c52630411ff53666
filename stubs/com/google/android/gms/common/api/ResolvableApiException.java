// Stand-in for Google Play services common API: a failure the user could fix (e.g. by turning location on).
package com.google.android.gms.common.api;

public class ResolvableApiException extends ApiException {

    public ResolvableApiException(int statusCode) {
        super(statusCode);
    }
}
