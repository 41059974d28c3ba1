/*
 * A plain data holder for a sub-company: descriptive text, timestamps, contacts, lists of
 * departments, user strings and vehicle strings, area text and three int counters. Identity is the
 * pair companyId and subId, which equals and hashCode both use, so instances can act as set
 * elements or map keys keyed on that pair.
 */
package com.peldebex.cust.sanitation.entity;

import java.util.ArrayList;
import java.util.List;

public class SubCompany {
        public String companyId;
        public String subId;
        public String name;
        public String desc;
        public String status;
        public long createUtc;
        public long lastUpdateUtc;
        public String avatar;
        public String contact;
        public String contactPhone;
        public String phone;
        public String address;
        /**
         * The three lists start empty rather than null, so callers can add to them or iterate them
         * directly.
         */
        public List<Department> departs = new ArrayList<>();
        public List<String> users = new ArrayList<>();
        public List<String> vehicles = new ArrayList<>();
        public String areas;
        public int total;
        public int countInJob;
        public int onlineCount;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SubCompany that = (SubCompany) o;

            // Null-safe comparison: a null field matches only another null, so two objects with
            // both ids null are equal.
            if (companyId != null ? !companyId.equals(that.companyId) : that.companyId != null)
                return false;
            return subId != null ? subId.equals(that.subId) : that.subId == null;

        }

        @Override
        public int hashCode() {
            // Hash is 31 * hash(companyId) + hash(subId), with null counted as 0, which keeps it
            // consistent with equals; for example, both ids null gives 0.
            int result = companyId != null ? companyId.hashCode() : 0;
            result = 31 * result + (subId != null ? subId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // areas and the three counters are left out of the printed text.
            return "SubCompany{" +
                    "companyId='" + companyId + '\'' +
                    ", subId='" + subId + '\'' +
                    ", name='" + name + '\'' +
                    ", desc='" + desc + '\'' +
                    ", status='" + status + '\'' +
                    ", createUtc=" + createUtc +
                    ", lastUpdateUtc=" + lastUpdateUtc +
                    ", avatar='" + avatar + '\'' +
                    ", contact='" + contact + '\'' +
                    ", contactPhone='" + contactPhone + '\'' +
                    ", phone='" + phone + '\'' +
                    ", address='" + address + '\'' +
                    ", departs='" + departs + '\'' +
                    ", users='" + users + '\'' +
                    ", vehicles='" + vehicles + '\'' +
                    '}';
        }
    }
