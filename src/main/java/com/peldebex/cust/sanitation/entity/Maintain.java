/*
 * Holds one maintenance record as public fields: ids, reporter, type and detail type, cost,
 * status, licence data, images, the repair outcome and the reported location. It has no equals,
 * hashCode or toString, so instances compare by reference.
 */
package com.peldebex.cust.sanitation.entity;

import java.util.List;

public class Maintain {
    public String maintainId;
    public String companyId;
    public String subId;
    public String departId;
    public String pId;
    public String userId;
    public String reporterId;
    public String type;
    public String detailType;
    public String title;
    public String desc;
    public double totalCost;
    public List<String> images;
    public String status;
    public String license;
    public String licType;
    public long createUtc;
    public long lastUpdateUtc;
    public String repairCompanyId;
    public String repairSubId;
    public long repairTime;
    public String repairDesc;
    public List<String> repairImages;

    /**
     * Nests the coordinate pair together with its locType.
     */
    public static class Location {
        public String locType;
        public double lng, lat;
    }

    public Location location;
}
