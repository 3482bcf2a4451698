// Stand-in for Google Maps' GoogleMap: keeps what the app sets on a map, and draws its markers (no map beneath).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Its view is a FrameLayout that draws each marker whose place is on it and holds the open info window. It keeps the camera, the markers, the listeners
 * and the settings; a tap on a marker's icon clicks it, a tap elsewhere closes the info window, a drag pans the
 * camera while gestures are on, and each camera move ends in an idle callback on the main thread.
 */
public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    final FrameLayout view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(Context context) {
        final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (uiSettings.gesturesEnabled) {
                    setCamera(new CameraPosition(getProjection().fromScreen(view.getWidth() / 2.0 + distanceX,
                            view.getHeight() / 2.0 + distanceY), camera.zoom));
                }
                return true;
            }
        });
        view = new FrameLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return gestures.onTouchEvent(event);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                drawMarkers(canvas);
            }
        };
        view.setWillNotDraw(false);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + markers.size(), options);
        markers.add(marker);
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(this));
    }

    /** Moves at once: the camera is already there when this returns, and the idle callback follows. */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.apply(this));
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Needs a location permission, as the my-location layer shows where the device is. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // Only the flag is kept: this stub draws no my-location dot or button, unlike the real
        // map.
        myLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * For Marker: opens this marker's info window in place of the open one, or only closes that for null. The
     * adapter's window, else its contents, else the marker's title; a marker with none of them opens no window.
     */
    public void showInfoWindow(Marker marker) {
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
        if (marker == null) {
            return;
        }
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && marker.getTitle() != null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        if (window != null) {
            if (window.getParent() instanceof ViewGroup) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            // The window is a live child centred on the map view; the real map draws a still image
            // of it above the marker.
            view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            infoWindow = window;
            infoWindowMarker = marker;
        }
    }

    /** For Marker: the marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private void setCamera(CameraPosition position) {
        camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    /** Each marker whose place is within the view, in the order added, with its title in 14dp text. */
    private void drawMarkers(Canvas canvas) {
        Projection projection = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14 * density());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Marker marker : markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            // Markers whose position lies off the view are skipped even when part of their icon
            // would show; the real map draws such markers partly.
            if (point.x >= 0 && point.x < view.getWidth() && point.y >= 0 && point.y < view.getHeight()) {
                marker.draw(canvas, point, Math.round(32 * density()), paint);
            }
        }
    }

    /** The topmost marker under the tap is clicked: unless its listener takes the click, the camera centres it and its info window opens. */
    private void tap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isHit(projection.toScreenLocation(marker.getPosition()), x, y, Math.round(32 * density()))) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        showInfoWindow(null);
    }
}
