/*
 * Holds a compact user record: ids, role id and role name, employee number, status, login id,
 * name, phone and an int __v__. toString prints every field. No equals or hashCode is defined, so
 * two records with the same userId stay distinct in sets and maps.
 */
package com.peldebex.cust.sanitation.entity;

public class SimpleUser {
    public String userId;
    public String companyId;
    public String roleId;
    public String role;
    public String empNo;
    public String status;
    public String loginId;
    public String name;
    public String phone;
    public int __v__;

    @Override
    public String toString() {
        return "SimpleUser{" +
                "userId='" + userId + '\'' +
                ", companyId='" + companyId + '\'' +
                ", roleId='" + roleId + '\'' +
                ", role='" + role + '\'' +
                ", empNo='" + empNo + '\'' +
                ", status='" + status + '\'' +
                ", loginId='" + loginId + '\'' +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", __v__=" + __v__ +
                '}';
    }

}
