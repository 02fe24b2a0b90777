// Stand-in for the SDK's location client: hands on GPS or network fixes from Android's
// LocationManager.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class AMapLocationClient {

    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_NO_PROVIDER = 13;

    private final Context context;
    private final LocationManager locationManager;
    private final LocationListener fixListener = this::onFix;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) throws Exception {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        // The GPS provider needs fine location; with a coarse grant alone the network provider
        // gives an approximate fix.
        String provider;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            deliver(new AMapLocation(ERROR_NO_PERMISSION, "location permission not granted"));
            return;
        }
        if (!locationManager.isProviderEnabled(provider)) {
            deliver(new AMapLocation(ERROR_NO_PROVIDER, provider + " provider missing or disabled"));
            return;
        }
        locationManager.requestLocationUpdates(provider,
                option.onceLocation ? 0 : option.interval, 0, fixListener, Looper.getMainLooper());
    }

    public void stopLocation() {
        locationManager.removeUpdates(fixListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void onFix(Location fix) {
        if (option.onceLocation) {
            stopLocation();
        }
        deliver(new AMapLocation(fix));
    }

    private void deliver(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
