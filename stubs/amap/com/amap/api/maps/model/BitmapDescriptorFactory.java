// Stand-in for the SDK's icon factory: default pins tinted by a hue in degrees on the colour wheel.
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {

    public static final float HUE_RED = 0;
    public static final float HUE_ORANGE = 30;
    public static final float HUE_GREEN = 120;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
