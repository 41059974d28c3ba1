/*
 * Callback that delivers a map of Model objects keyed by string.
 */
package com.peldebex.cust.sanitation.response;

import com.peldebex.cust.sanitation.entity.Model;

import java.util.Map;

public interface OnModels {
    void onResponse(Map<String, Model> map);
}
