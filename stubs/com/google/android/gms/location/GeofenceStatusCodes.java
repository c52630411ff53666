// Stand-in for Google Play services geofencing status codes: the stand-in reports only the common ones.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GeofenceStatusCodes extends CommonStatusCodes {
}
