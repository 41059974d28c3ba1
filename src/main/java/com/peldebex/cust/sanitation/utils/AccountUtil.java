package com.peldebex.cust.sanitation.utils;

import android.text.TextUtils;

public class AccountUtil {

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isPhoneNumber(String account) {
        return !TextUtils.isEmpty(account) && account.matches("1\\d{10}");
    }
}
