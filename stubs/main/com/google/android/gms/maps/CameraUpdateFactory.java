// Stand-in for Google Maps' CameraUpdateFactory: camera moves to a point, a point and zoom, or a box that fills the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, map.getCameraPosition().zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    /** Centres the box and zooms in as far as it still fits, with padding pixels to spare on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                int width = map.view.getWidth() - 2 * padding;
                int height = map.view.getHeight() - 2 * padding;
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("map of " + map.view.getWidth() + "x" + map.view.getHeight()
                            + " px has no room for padding " + padding + " (not laid out yet?)");
                }
                double west = Projection.x(bounds.southwest);
                double east = Projection.x(bounds.northeast);
                if (east < west) {
                    east += 1; // the box crosses the 180th meridian
                }
                double north = Projection.y(bounds.northeast);
                double south = Projection.y(bounds.southwest);
                double world = Projection.TILE * map.density();
                double scale = Math.min(width / ((east - west) * world), height / ((south - north) * world));
                return new CameraPosition(Projection.at((west + east) / 2, (north + south) / 2), (float) (Math.log(scale) / Math.log(2)));
            }
        };
    }
}
