/*
 * Callback interface that hands a Company object back to its caller.
 */
package com.peldebex.cust.sanitation.response;

import com.peldebex.cust.sanitation.entity.Company;

public interface OnCompany {
    void onResponse(Company company);
}
