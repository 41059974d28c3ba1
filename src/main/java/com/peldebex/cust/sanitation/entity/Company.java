/*
 * Holds a company's profile, licence period, contact data and sub-companies as public fields.
 * Equality and hashing depend on companyId alone, so two instances with the same id act as the
 * same map key or set member even when every other field differs. toString prints the profile
 * fields but leaves out subCompanies.
 */
package com.peldebex.cust.sanitation.entity;

import java.util.List;

public class Company {
    public String companyId;
    public String type;
    public String name;
    public String desc;
    public String avatar;
    public String license;
    public String licType;
    public String status;
    public long createUtc;
    public long lastUpdateUtc;
    public long licStartUtc;
    public long licEndUtc;
    public String legalPerson;
    public String contact;
    public String contactPhone;
    public String phone;
    public String address;
    public List<SubCompany> subCompanies;

    @Override
    public String toString() {
        return "Company{" +
                "companyId='" + companyId + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", status='" + status + '\'' +
                ", createUtc=" + createUtc +
                ", lastUpdateUtc=" + lastUpdateUtc +
                ", avatar='" + avatar + '\'' +
                ", license='" + license + '\'' +
                ", licType='" + licType + '\'' +
                ", licStartUtc=" + licStartUtc +
                ", licEndUtc=" + licEndUtc +
                ", legalPerson='" + legalPerson + '\'' +
                ", contact='" + contact + '\'' +
                ", contactPhone='" + contactPhone + '\'' +
                ", phone='" + phone + '\'' +
                ", address='" + address + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Company company = (Company) o;

        // Two companies whose companyId is null are equal to each other, and a null id never
        // equals a set one.
        return companyId != null ? companyId.equals(company.companyId) : company.companyId == null;

    }

    @Override
    public int hashCode() {
        // Hashes only companyId, as equals compares only it, with null hashing to 0, so equal
        // companies always share a hash.
        return companyId != null ? companyId.hashCode() : 0;
    }

}
