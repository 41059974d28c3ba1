/*
 * Generic callback interface that delivers one value of type T.
 */
package com.peldebex.cust.sanitation.response;

public interface OnResponse<T> {
    void onResponse(T t);
}
