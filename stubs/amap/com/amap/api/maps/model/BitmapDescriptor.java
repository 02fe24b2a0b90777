// Stand-in for the SDK's marker icon: the default pin in one hue, kept so it can be read back.
package com.amap.api.maps.model;

public class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
