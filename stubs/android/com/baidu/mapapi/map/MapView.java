// Stand-in for the Baidu map SDK's MapView: an empty FrameLayout that draws no map and hands out
// one BaiduMap, which keeps what it is given so tests can read it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();
    private boolean scaleControlShown = true;
    private boolean zoomControlsShown = true;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showScaleControl(boolean show) {
        scaleControlShown = show;
    }

    public void showZoomControls(boolean show) {
        zoomControlsShown = show;
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    /** For tests. */
    public boolean isScaleControlShown() {
        return scaleControlShown;
    }

    /** For tests. */
    public boolean isZoomControlsShown() {
        return zoomControlsShown;
    }

    /** For tests: whether onDestroy was called. */
    public boolean isDestroyed() {
        return destroyed;
    }
}
