/*
 * Callback interface that hands a Department object back to its caller.
 */
package com.peldebex.cust.sanitation.response;

import com.peldebex.cust.sanitation.entity.Department;

public interface OnDepart {
    void onResponse(Department department);
}
