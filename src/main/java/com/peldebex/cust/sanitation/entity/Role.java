/*
 * Describes a role within a company, with a type string and bookkeeping times. isAdmin classifies
 * a role by comparing type against the constants, ignoring case. Identity rests on roleId, and
 * equals rejects an empty one.
 */
package com.peldebex.cust.sanitation.entity;

import android.text.TextUtils;

/**
 * Role type strings compared by isAdmin. hashCode follows roleId, as equals does.
 */
public class Role {
    public static final String DRIVER = "driver";
    public static final String REPAIRER = "repairer";
    public static final String SUB_ADMIN = "subAdmin";
    public static final String REPAIR_ADMIN = "repairAdmin";
    public static final String ADMIN_ASSIST = "adminAssist";
    public static final String COMPANY_ADMIN = "companyAdmin";
    public static final String COMPANY_ASSIST = "companyAssist";
    public static final String ADMIN = "admin";
    public static final String DEPART_ADMIN = "departAdmin";

    public String roleId;
    public String companyId;
    public String type;
    public String name;
    public String desc;
    public String status;
    public long createUtc;
    public long lastUpdateUtc;

    @Override
    public boolean equals(Object o) {
        // Returns false whenever this roleId is null or empty, even for the same object; otherwise
        // it compares roleId exactly. Because the check uses instanceof, subclasses of Role can
        // also match.
        if (o == null || !(o instanceof Role) || TextUtils.isEmpty(roleId))
            return false;
        Role role = (Role) o;
        return roleId.equals(role.roleId);
    }

    @Override
    public int hashCode() {
        // A null roleId hashes to 0, and so does an empty one, since the empty string's hash is 0.
        return roleId != null ? roleId.hashCode() : 0;
    }

    // every role other than driver and repairer counts as an administrator
    public boolean isAdmin() {
        // A null type is never admin. The check ignores case, so "Driver" and "REPAIRER" are
        // excluded too, while any other string, even an unknown one, counts.
        return type != null && !type.equalsIgnoreCase(DRIVER)
                && !type.equalsIgnoreCase(REPAIRER);
    }

    @Override
    public String toString() {
        return "Role{" +
                "roleId='" + roleId + '\'' +
                ", companyId='" + companyId + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", status='" + status + '\'' +
                ", createUtc=" + createUtc +
                ", lastUpdateUtc=" + lastUpdateUtc +
                '}';
    }
}
