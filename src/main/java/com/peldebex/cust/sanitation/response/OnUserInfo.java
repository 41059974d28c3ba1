/*
 * Callback that hands a LoginInfo.UserInfo object back to its caller.
 */
package com.peldebex.cust.sanitation.response;

import com.peldebex.cust.sanitation.entity.LoginInfo;

public interface OnUserInfo {
    void onResponse(LoginInfo.UserInfo info);
}
