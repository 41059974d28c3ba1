/*
 * Callback delivering one long value; DialogUtils passes milliseconds through it.
 */
package com.peldebex.cust.sanitation.response;

public interface OnLongResponse {
    void onResponse(long dura);
}
