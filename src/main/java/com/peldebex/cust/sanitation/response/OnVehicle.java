/*
 * Callback interface that hands a Vehicle object back to its caller.
 */
package com.peldebex.cust.sanitation.response;

import com.peldebex.cust.sanitation.entity.Vehicle;

public interface OnVehicle {
    void onResponse(Vehicle vehicle);
}
