// Stand-in for the SDK's location listener: receives each fix or error from AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
