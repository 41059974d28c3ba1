/*
 * Holds an id chain from company to task, with a user, device, start and end values and a tip.
 * With no equals or hashCode, instances compare by reference.
 */
package com.peldebex.cust.sanitation.entity;

public class RecentJob {
    public String companyId;
    public String subId;
    public String  departId;
    public String  jobId;
    public String taskId;
    public String pId;
    public String userId;
    public int end;
    public long start;
    public long createUtc;
    public long lastUpdateUtc;
    public String tips;
}
