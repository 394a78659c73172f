// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which needs Google Play
// services: a marker icon, here the default marker's hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
