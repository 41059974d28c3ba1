/*
 * Holds the sign-in reply: access token, user id, the nested user record and a login time. Callers
 * read it through public fields or getters, and use valid() to decide whether a stored copy can be
 * used.
 */
package com.peldebex.cust.sanitation.entity;

import android.text.TextUtils;

/**
 * The sign-in reply, also stored as the account preference. loginUtc is added by Login.
 */
public class LoginInfo {
    public String accessToken;
    public String userId;
    public UserInfo userInfo;
    /**
     * valid() does not check this value, so the age of a stored session has no effect on whether
     * it counts as usable.
     */
    public long loginUtc;

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * A stored session is usable only with a token, a user id and the user.
     */
    public boolean valid() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(userId) && userInfo != null;
    }

    public static class UserInfo {
        public String userId;
        public String companyId;
        public String roleId;
        public String name;
        public String phone;
        public String avatar;
        /**
         * There is no getter for this field, and toString leaves it out.
         */
        public RecentJob recentJob;

        public String getUserId() {
            return userId;
        }

        public String getCompanyId() {
            return companyId;
        }

        public String getRoleId() {
            return roleId;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getAvatar() {
            return avatar;
        }

        @Override
        public String toString() {
            // Lists every field except recentJob, including phone and avatar.
            return "UserInfo{" +
                    "userId='" + userId + '\'' +
                    ", companyId='" + companyId + '\'' +
                    ", roleId='" + roleId + '\'' +
                    ", name='" + name + '\'' +
                    ", phone='" + phone + '\'' +
                    ", avatar='" + avatar + '\'' +
                    '}';
        }
    }
}
