/*
 * Callback interface that delivers one int value to its caller.
 */
package com.peldebex.cust.sanitation.response;

public interface OnIntegerResponse {
    void onResponse(int value);
}
