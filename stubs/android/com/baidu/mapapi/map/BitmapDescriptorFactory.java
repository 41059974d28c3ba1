// Stand-in for the Baidu map SDK's BitmapDescriptorFactory: makes descriptors that keep the res id.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
