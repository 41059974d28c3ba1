// Stand-in for the Baidu map SDK's BaiduMap: draws nothing; keeps the overlays added (until
// clear()), the last location data and configuration, the last map status and the location flag.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    private final List<OverlayOptions> overlays = new ArrayList<>();
    private boolean myLocationEnabled;
    private MyLocationConfiguration myLocationConfiguration;
    private MyLocationData myLocationData;
    private MapStatus mapStatus;

    BaiduMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public void clear() {
        overlays.clear();
    }

    public void addOverlay(OverlayOptions options) {
        if (options != null) overlays.add(options);
    }

    public void animateMapStatus(MapStatusUpdate update) {
        if (update != null) mapStatus = update.getMapStatus();
    }

    /** For tests: a copy of the overlays added since the last clear(), in order. */
    public List<OverlayOptions> getOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(overlays));
    }

    /** For tests. */
    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** For tests: the last configuration set, or null. */
    public MyLocationConfiguration getMyLocationConfiguration() {
        return myLocationConfiguration;
    }

    /** For tests: the last location data set, or null. */
    public MyLocationData getMyLocationData() {
        return myLocationData;
    }

    /** For tests: the status from the last animateMapStatus, or null. */
    public MapStatus getMapStatus() {
        return mapStatus;
    }
}
