// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which needs Google Play
// services: a marker on the map and whether its title window shows.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
