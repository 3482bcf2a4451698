// Stand-in for Google Maps' Marker: a point on a GoogleMap stand-in, drawn on it, with a title, a tag and an info window.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    private final MarkerOptions options;
    private Object tag;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng latLng) {
        // No redraw is asked for, so the marker moves only when the map view next draws; a real
        // marker moves at once.
        options.position = latLng;
    }

    /** The title, which the map's default info window shows. */
    public String getTitle() {
        return options.title;
    }

    public void setTitle(String title) {
        options.title = title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.showInfoWindow(null);
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    /** Whether the screen point (x, y) falls on the icon drawn for this marker at point; size is the side of an icon-less marker. */
    public boolean isHit(Point point, float x, float y, int size) {
        return bounds(point, size).contains(x, y);
    }

    /** Draws this marker at point where isHit finds it: its icon, else a solid red circle size across; its title below. */
    public void draw(Canvas canvas, Point point, int size, Paint paint) {
        RectF bounds = bounds(point, size);
        if (options.icon != null) {
            canvas.drawBitmap(options.icon.bitmap, bounds.left, bounds.top, null);
        } else {
            paint.setColor(Color.RED);
            canvas.drawOval(bounds, paint);
        }
        if (options.title != null) {
            paint.setColor(Color.BLACK);
            canvas.drawText(options.title, point.x, bounds.bottom + paint.getTextSize(), paint);
        }
    }

    private RectF bounds(Point point, int size) {
        int width = options.icon != null ? options.icon.bitmap.getWidth() : size;
        int height = options.icon != null ? options.icon.bitmap.getHeight() : size;
        float left = point.x - options.anchorU * width;
        float top = point.y - options.anchorV * height;
        return new RectF(left, top, left + width, top + height);
    }
}
