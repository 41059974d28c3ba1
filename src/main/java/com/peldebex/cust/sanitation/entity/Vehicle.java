/*
 * Describes one vehicle: ids, status, purchase, first-work, scrap and licence times, model and
 * manufacturer ids, an icon picture, and the latest GPS info with its status. Equality and hashing
 * use only pId and companyId. Two records with the same pId under the same company therefore
 * compare equal, whatever their other fields hold.
 */
package com.peldebex.cust.sanitation.entity;

public class Vehicle {
        public String pId;
        public String companyId;
        public String snId;
        public String status;
        public long createUtc;
        public long lastUpdateUtc;
        public String modelId;
        public String manuId;
        public long buyUtc;
        public long firstWorkUtc;
        public long scrapUtc;
        public String modelName;
        private Model model;
        public Picture pictures;
        public String license;
        public String licType;
        public long licStartUtc;
        public long licEndUtc;
        public String gpsStatus; // normal => 正常状态， urgent => 紧急状态, warning => 告警状态
        public GpsInfo gpsInfo; // 最新gps信息

        /**
         * Static nested holder for the icon string; it can be created without a Vehicle.
         */
        public static class Picture {
            public String icon;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Vehicle vehicle = (Vehicle) o;

            // Same null-safe rule as for companyId: a null pId equals only another null.
            if (pId != null ? !pId.equals(vehicle.pId) : vehicle.pId != null) return false;
            return companyId != null ? companyId.equals(vehicle.companyId) : vehicle.companyId == null;

        }

        @Override
        public int hashCode() {
            // Hash is 31 * hash(pId) + hash(companyId), with null counted as 0, which keeps it
            // consistent with equals.
            int result = pId != null ? pId.hashCode() : 0;
            result = 31 * result + (companyId != null ? companyId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Leaves out modelName, model, gpsStatus and gpsInfo; pictures prints with Object's
            // default toString, since Picture does not override it.
            return "Vehicle{" +
                    "pId='" + pId + '\'' +
                    ", companyId='" + companyId + '\'' +
                    ", snId='" + snId + '\'' +
                    ", status='" + status + '\'' +
                    ", createUtc=" + createUtc +
                    ", lastUpdateUtc=" + lastUpdateUtc +
                    ", modelId='" + modelId + '\'' +
                    ", manuId='" + manuId + '\'' +
                    ", buyUtc=" + buyUtc +
                    ", firstWorkUtc=" + firstWorkUtc +
                    ", scrapUtc=" + scrapUtc +
                    ", pictures=" + pictures +
                    ", license='" + license + '\'' +
                    ", licType='" + licType + '\'' +
                    ", licStartUtc=" + licStartUtc +
                    ", licEndUtc=" + licEndUtc +
                    '}';
        }
    }
