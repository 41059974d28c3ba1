// Stand-in for the Baidu location SDK's LocationClient: while started it posts a fix on the main
// looper to every registered listener, the first FIRST_FIX_DELAY_MS after start(), then every
// scanSpan ms. The position is a static one that tests and the start set with setPosition; it is
// handed over as it is, in whatever coordinate type was asked for.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    /** Delay of the first fix after start(), in ms. */
    public static final long FIRST_FIX_DELAY_MS = 100;

    public static final double DEFAULT_LATITUDE = 30.259250;   // Hangzhou, by West Lake
    public static final double DEFAULT_LONGITUDE = 120.172060;
    public static final float DEFAULT_RADIUS = 10.0f;
    public static final String DEFAULT_DESCRIBE = "Near West Lake, Hangzhou";

    private static volatile double latitude = DEFAULT_LATITUDE;
    private static volatile double longitude = DEFAULT_LONGITUDE;
    private static volatile float radius = DEFAULT_RADIUS;
    private static volatile String describe = DEFAULT_DESCRIBE;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable fix = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            BDLocation location = new BDLocation(latitude, longitude, radius, describe);
            for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
            int span = option.getScanSpan();
            if (started && span > 0) handler.postDelayed(this, span);
        }
    };

    public LocationClient(Context context) {
    }

    /** Sets the position every client reports from its next fix on. */
    public static void setPosition(double lat, double lng, String locationDescribe) {
        latitude = lat;
        longitude = lng;
        describe = locationDescribe;
    }

    /** Sets the accuracy (metres) every client reports from its next fix on. */
    public static void setRadius(float metres) {
        radius = metres;
    }

    /** Back to the default position, accuracy and description. */
    public static void resetPosition() {
        setPosition(DEFAULT_LATITUDE, DEFAULT_LONGITUDE, DEFAULT_DESCRIBE);
        radius = DEFAULT_RADIUS;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void registerLocationListener(final BDAbstractLocationListener listener) {
        if (listener != null) listeners.add(listener::onReceiveLocation);
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) this.option = option;
    }

    public void start() {
        if (started) return;
        started = true;
        handler.postDelayed(fix, FIRST_FIX_DELAY_MS);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(fix);
    }

    public boolean isStarted() {
        return started;
    }

    public LocationClientOption getLocOption() {
        return option;
    }
}
