// Stand-in for the Google Maps SDK (com.google.android.gms.maps): no tiles are drawn; the map
// holds its markers and its camera (target and zoom) on a plain view. Bounds moves fit the
// bounds into the view's size (256 px a side while it has none) in Web Mercator, as the real map
// does, and the visible region is worked out from the camera the same way.
package com.google.android.gms.maps;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(@NonNull Marker marker);
    }

    public interface OnCameraMoveListener
    {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener
    {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private static final double TILE = 256.0;
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final View view;
    private final ArrayList<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    GoogleMap(View view)
    {
        this.view = view;
    }

    public Marker addMarker(@NonNull MarkerOptions options)
    {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public List<Marker> getMarkers()
    {
        return new ArrayList<>(markers);
    }

    /** Removes every marker. */
    public void clear()
    {
        markers.clear();
        view.invalidate();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        infoWindowClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener)
    {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener)
    {
        cameraMoveStartedListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        // Only a flag here. The real map throws SecurityException without location permission and
        // draws the location dot.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    public LatLng getCameraTarget()
    {
        return cameraTarget;
    }

    public float getCameraZoom()
    {
        return cameraZoom;
    }

    /** Moves made here are the app's own, never a user's gesture. */
    public void moveCamera(@NonNull CameraUpdate update)
    {
        if (cameraMoveStartedListener != null)
        {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (update.bounds != null)
        {
            fitBounds(update.bounds, update.padding);
        }
        else
        {
            cameraTarget = update.target;
            cameraZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        view.invalidate();
        if (cameraMoveListener != null)
        {
            cameraMoveListener.onCameraMove();
        }
    }

    /** Without frames to draw, an animated move ends where moveCamera would. */
    public void animateCamera(@NonNull CameraUpdate update)
    {
        moveCamera(update);
    }

    public Projection getProjection()
    {
        double scale = Math.pow(2, cameraZoom);
        double halfWidth = width() / 2.0 / scale;
        double halfHeight = height() / 2.0 / scale;
        double x = toX(cameraTarget.longitude);
        double y = toY(cameraTarget.latitude);
        LatLng southwest = new LatLng(toLatitude(y + halfHeight), toLongitude(x - halfWidth));
        LatLng northeast = new LatLng(toLatitude(y - halfHeight), toLongitude(x + halfWidth));
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    private void fitBounds(LatLngBounds bounds, int padding)
    {
        double x1 = toX(bounds.southwest.longitude);
        double x2 = toX(bounds.northeast.longitude);
        double y1 = toY(bounds.northeast.latitude);
        double y2 = toY(bounds.southwest.latitude);
        cameraTarget = new LatLng(toLatitude((y1 + y2) / 2.0), toLongitude((x1 + x2) / 2.0));

        // When a box crosses the 180th meridian (west longitude above east), the width comes out
        // negative, so the zoom clamps to 21 here. The real map fits such a box across the
        // meridian.
        double zoomX = Math.log(Math.max(1, width() - 2 * padding) / Math.max(x2 - x1, 1e-9)) / Math.log(2);
        double zoomY = Math.log(Math.max(1, height() - 2 * padding) / Math.max(y2 - y1, 1e-9)) / Math.log(2);
        cameraZoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
    }

    private double width()
    {
        // A view that is not yet laid out counts as 256 px here. The real map throws
        // IllegalStateException for a bounds move before layout.
        return view.getWidth() > 0 ? view.getWidth() : TILE;
    }

    private double height()
    {
        return view.getHeight() > 0 ? view.getHeight() : TILE;
    }

    private static double toX(double longitude)
    {
        return (longitude + 180.0) / 360.0 * TILE;
    }

    private static double toY(double latitude)
    {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE;
    }

    private static double toLongitude(double x)
    {
        return x / TILE * 360.0 - 180.0;
    }

    private static double toLatitude(double y)
    {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / TILE))));
    }
}
