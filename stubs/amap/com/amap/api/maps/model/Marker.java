// Stand-in for the SDK's marker: one added MarkerOptions on its map; a tap shows its info window.
package com.amap.api.maps.model;

import java.util.function.Consumer;

public class Marker {

    private final MarkerOptions options;
    private final Consumer<Marker> infoWindowHost;

    /** infoWindowHost is the map's way of showing this marker's info window. */
    public Marker(MarkerOptions options, Consumer<Marker> infoWindowHost) {
        this.options = options;
        this.infoWindowHost = infoWindowHost;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void showInfoWindow() {
        infoWindowHost.accept(this);
    }
}
