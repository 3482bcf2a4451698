// Stand-in for Google Maps' Projection: turns points on the map into screen pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * For the camera and map size it was made with, in Web Mercator, where the whole world is TILE dp wide at zoom 0
 * and twice as wide at each zoom level more.
 */
public final class Projection {
    static final int TILE = 256;

    private final LatLng target;
    private final int width;
    private final int height;
    private final double scale;

    Projection(CameraPosition camera, int width, int height, float density) {
        target = camera.target;
        this.width = width;
        this.height = height;
        scale = TILE * density * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        // Longitudes do not wrap across the 180th meridian here; the real map shows the nearer
        // copy of the world.
        return new Point((int) Math.round((x(location) - x(target)) * scale + width / 2.0),
                (int) Math.round((y(location) - y(target)) * scale + height / 2.0));
    }

    LatLng fromScreen(double screenX, double screenY) {
        return at(x(target) + (screenX - width / 2.0) / scale, y(target) + (screenY - height / 2.0) / scale);
    }

    /** The point's distance eastwards of the 180th meridian, as a share of the world's width. */
    static double x(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    /** The point's Mercator distance from the top of the world, as a share of its height (0.5 on the equator). */
    static double y(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng at(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
