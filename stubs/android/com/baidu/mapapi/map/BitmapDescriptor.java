// Stand-in for the Baidu map SDK's BitmapDescriptor: remembers the drawable resource it names.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    private final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    /** For tests: the drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResId() {
        return resId;
    }
}
