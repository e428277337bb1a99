/*
 * Stand-in for the Google Play services maps library, which no registry serves: an empty view
 * that owns a map and draws nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A view holding one {@link GoogleMap}. Of the lifecycle calls its owner forwards, only onCreate
 * and onSaveInstanceState do anything: they restore and save the camera position.
 */
public class MapView extends FrameLayout {

    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";
    private static final String STATE_LATITUDE = "latitude";
    private static final String STATE_LONGITUDE = "longitude";
    private static final String STATE_ZOOM = "zoom";

    private final GoogleMap map;

    public MapView(Context context) {
        this(context, new GoogleMap());
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.map = new GoogleMap();
    }

    /**
     * Used by {@link MapFragment}, whose map outlives the views it creates.
     */
    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    /**
     * This is never null, even before onCreate, unlike the library, whose getMap() returns null
     * until the view is ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        Bundle camera = savedInstanceState != null ? savedInstanceState.getBundle(STATE_CAMERA) : null;
        if (camera != null) {
            LatLng target = new LatLng(camera.getDouble(STATE_LATITUDE), camera.getDouble(STATE_LONGITUDE));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, camera.getFloat(STATE_ZOOM)));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition position = map.getCameraPosition();
        Bundle camera = new Bundle();
        camera.putDouble(STATE_LATITUDE, position.target.latitude);
        camera.putDouble(STATE_LONGITUDE, position.target.longitude);
        camera.putFloat(STATE_ZOOM, position.zoom);
        outState.putBundle(STATE_CAMERA, camera);
    }

    /**
     * Nothing is rendered, so there is nothing to start.
     */
    public void onResume() {
    }

    /**
     * Nothing is rendered, so there is nothing to stop.
     */
    public void onPause() {
    }

    /**
     * No renderer or tiles are held, so there is nothing to release.
     */
    public void onDestroy() {
    }

    /**
     * No tiles are cached, so there is nothing to free.
     */
    public void onLowMemory() {
    }
}
