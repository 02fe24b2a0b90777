// Stand-in for the SDK's input tips: finds places for a keyword with Android's Geocoder.
package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_FAILURE = 1800;
    private static final int MAX_TIPS = 10;

    private final Geocoder geocoder;
    private final InputtipsQuery query;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        geocoder = new Geocoder(context);
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    /** Code 1000 with a tip per place found; another code on failure or when nothing is found. */
    public void requestInputtipsAsyn() {
        new Thread(() -> geocoder.getFromLocationName(query.keyword, MAX_TIPS,
                new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> found) {
                        List<Tip> tips = new ArrayList<>();
                        for (Address address : found) {
                            String line = address.getMaxAddressLineIndex() >= 0
                                    ? address.getAddressLine(0) : null;
                            String name = address.getFeatureName() != null
                                    ? address.getFeatureName() : line;
                            LatLonPoint point = address.hasLatitude() && address.hasLongitude()
                                    ? new LatLonPoint(address.getLatitude(), address.getLongitude())
                                    : null;
                            tips.add(new Tip(name, line, point));
                        }
                        answer(tips);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        answer(new ArrayList<>());
                    }
                })).start();
    }

    private void answer(List<Tip> tips) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onGetInputtips(tips, tips.isEmpty() ? CODE_FAILURE : CODE_SUCCESS);
            }
        });
    }
}
