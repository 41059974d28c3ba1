/*
 * Holds a department's identity, profile, area string, member and vehicle id lists and three
 * counters as public fields. A department is identified by the companyId, subId and departId
 * triple, which both equals and hashCode use, so counts and lists can change without changing
 * identity.
 */
package com.peldebex.cust.sanitation.entity;

import java.util.List;

public class Department {
    public String companyId;
    public String subId;
    public String departId;
    public String name;
    public String status;
    public String desc;
    public long createUtc;
    public long lastUpdateUtc;
    public String avatar;
    public String areas;
    public String address;
    public String contact;
    public String phone;
    public String contactPhone;
    public List<String> vehicles;
    public List<String> users;
    public int total;
    public int onlineCount;
    public int countInJob;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Department that = (Department) o;

        // All three ids must match null-safely, so the same departId under another sub-company is
        // a different department here.
        return (companyId != null ? companyId.equals(that.companyId) : that.companyId == null)
                && (subId != null ? subId.equals(that.subId) : that.subId == null)
                && (departId != null ? departId.equals(that.departId) : that.departId == null);
    }

    @Override
    public int hashCode() {
        // Combines the same three ids as equals with the 31 multiplier, and a null id adds 0.
        int result = companyId != null ? companyId.hashCode() : 0;
        result = 31 * result + (subId != null ? subId.hashCode() : 0);
        result = 31 * result + (departId != null ? departId.hashCode() : 0);
        return result;
    }
}
