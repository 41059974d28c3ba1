/*
 * Callback interface that delivers one float value to its caller.
 */
package com.peldebex.cust.sanitation.response;

public interface OnFloatResponse {
    void onResponse(float value);
}
