/*
 * Callback interface that delivers one String result to its caller.
 */
package com.peldebex.cust.sanitation.response;

public interface OnStringResponse {
    void onResponse(String string);
}
