// Stand-in for the Baidu map SDK's GeoCoder: answers a reverse lookup on the main looper with an
// address made from the coordinates, e.g. "Lat 30.12345, Lng 120.12345".
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Locale;

public class GeoCoder {
    private volatile OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Returns false, and answers nothing, when no point is given. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.getLocation() == null) return false;
        final LatLng p = option.getLocation();
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(p, addressOf(p));
        result.error = SearchResult.ERRORNO.NO_ERROR;
        new Handler(Looper.getMainLooper()).post(() -> {
            OnGetGeoCoderResultListener l = listener;
            if (l != null) l.onGetReverseGeoCodeResult(result);
        });
        return true;
    }

    /** Drops the listener: answers not yet delivered are not delivered. */
    public void destroy() {
        listener = null;
    }

    /** The address the stand-in gives for a point. */
    public static String addressOf(LatLng p) {
        return String.format(Locale.US, "Lat %.5f, Lng %.5f", p.latitude, p.longitude);
    }
}
