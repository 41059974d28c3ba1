/*
 * Callback interface that hands a GpsInfo object back to its caller.
 */
package com.peldebex.cust.sanitation.response;

import com.peldebex.cust.sanitation.entity.GpsInfo;

public interface OnGpsInfo {
    void onResponse(GpsInfo info);
}
