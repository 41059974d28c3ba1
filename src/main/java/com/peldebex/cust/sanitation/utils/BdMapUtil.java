/*
 * Turns a coordinate into an address with Baidu's GeoCoder. The lookup runs asynchronously and
 * ends in the given callback.
 */
package com.peldebex.cust.sanitation.utils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.peldebex.cust.sanitation.response.OnStringResponse;

public class BdMapUtil {

    /**
     * Reverse geocodes latLng. The callback always runs once, with null when no address is found,
     * so callers may chain lookups.
     */
    public static void latlngToAddress(LatLng latLng, OnStringResponse callback) {
        // Each call gets its own coder and listener, so overlapping lookups each reach their own
        // callback.
        GeoCoder geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            // The coder is only asked for reverse lookups, so nothing arrives here.
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // A missing result and any error code other than NO_ERROR both give null.
                boolean found = result != null && result.error == SearchResult.ERRORNO.NO_ERROR;
                callback.onResponse(found ? result.getAddress() : null);
            }
        });
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
    }
}
