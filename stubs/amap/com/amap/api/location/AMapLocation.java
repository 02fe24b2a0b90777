// Stand-in for the SDK's location result: an Android Location with an error code and detail.
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {

    private final int errorCode;
    private final String locationDetail;

    /** A fix from the device, error code 0. */
    AMapLocation(Location fix) {
        super(fix);
        errorCode = 0;
        locationDetail = null;
    }

    /** No fix: a non-zero code and the reason. */
    AMapLocation(int errorCode, String locationDetail) {
        super(LocationManager.GPS_PROVIDER);
        this.errorCode = errorCode;
        this.locationDetail = locationDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getLocationDetail() {
        return locationDetail;
    }

    /** A GPS fix carries no address, so callers fall back to the coordinates. */
    public String getAddress() {
        return null;
    }
}
