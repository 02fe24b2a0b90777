// Stand-in for the SDK's geocoding search: asks Android's Geocoder off the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_FAILURE = 1800;

    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) throws Exception {
        geocoder = new Geocoder(context);
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Code 1000 with the address lines as the format address; another code on failure or none. */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        // Unlike the SDK, which sends the search to AMap's online service, this stub asks
        // Android's Geocoder for at most one address. It joins that address's lines with ", " to
        // form the format address.
        new Thread(() -> {
            RegeocodeResult result = null;
            try {
                List<Address> found = geocoder.getFromLocation(
                        query.point.getLatitude(), query.point.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    List<String> lines = new ArrayList<>();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        lines.add(address.getAddressLine(i));
                    }
                    result = new RegeocodeResult(new RegeocodeAddress(String.join(", ", lines)));
                }
            } catch (Exception e) {
                // An unreachable or refusing geocoder is a failed search.
            }
            RegeocodeResult answer = result;
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onRegeocodeSearched(answer,
                            answer != null ? CODE_SUCCESS : CODE_FAILURE);
                }
            });
        }).start();
    }
}
