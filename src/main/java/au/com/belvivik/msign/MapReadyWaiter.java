/*
 * Holds back the caller's callback until two separate events have both happened: the fragment has
 * delivered its GoogleMap, and the map's view has a nonzero size. The constructor starts both
 * waits at once. Each event sets its own flag and calls notifyIfReady, so whichever event arrives
 * second fires the callback.
 */
package au.com.belvivik.msign;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Notifies the callback only once the map is ready and its view has been laid out.
 */
public class MapReadyWaiter implements ViewTreeObserver.OnGlobalLayoutListener, OnMapReadyCallback {

    public interface MapReadyCallback {
        void onMapReady(GoogleMap googleMap);
    }

    private final MapReadyCallback callback;

    private final SupportMapFragment mapFragment;
    private final View mapView;

    private boolean laidOut;

    private boolean mapReady;

    private GoogleMap googleMap;

    public MapReadyWaiter(SupportMapFragment mapFragment, MapReadyCallback callback) {
        this.mapFragment = mapFragment;
        // The fragment's view is read once, here, so the waiter must be created after that view
        // exists, because waitForLayout uses it straight away.
        this.mapView = mapFragment.getView();
        this.callback = callback;

        laidOut = false;
        mapReady = false;
        googleMap = null;

        waitForLayout();
    }

    private void notifyIfReady() {
        if (laidOut && mapReady) {
            callback.onMapReady(googleMap);
        }
    }

    private void waitForLayout() {
        // A view that already has a nonzero width and height counts as laid out, so no listener is
        // added; otherwise the waiter waits for the next global layout pass.
        if (mapView.getWidth() != 0 && mapView.getHeight() != 0) {
            laidOut = true;
        }
        else {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        mapReady = true;
        notifyIfReady();
    }

    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout() {
        // The listener is removed on its first call, so later layout passes cannot set the flag or
        // fire the callback again; removeGlobalOnLayoutListener is the name used before
        // JELLY_BEAN.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        laidOut = true;
        notifyIfReady();
    }
}
