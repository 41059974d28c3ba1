/*
 * Callback interface that delivers one double value to its caller.
 */
package com.peldebex.cust.sanitation.response;

public interface OnDoubleResponse {
    void onResponse(double value);
}
