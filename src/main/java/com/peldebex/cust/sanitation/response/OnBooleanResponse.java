/*
 * Callback interface that delivers a single boolean result to its caller.
 */
package com.peldebex.cust.sanitation.response;

public interface OnBooleanResponse {
    void onResponse(boolean ret);
}
