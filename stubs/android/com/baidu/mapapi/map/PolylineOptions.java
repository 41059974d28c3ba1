// Stand-in for the Baidu map SDK's PolylineOptions: a line's points, width and colour.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    private List<LatLng> points = new ArrayList<>();
    private int width = 5;
    private int color = 0xFF000000;

    /**
     * Accepts fewer than two points, where the Baidu SDK throws IllegalArgumentException.
     */
    public PolylineOptions points(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "PolylineOptions(points=" + points + ", width=" + width
                + ", color=0x" + Integer.toHexString(color) + ")";
    }
}
