/*
 * Callback interface that hands an org.json JSONObject to its caller.
 */
package com.peldebex.cust.sanitation.response;

import org.json.JSONObject;

public interface OnJsonObject {
    void onResponse(JSONObject obj);
}
