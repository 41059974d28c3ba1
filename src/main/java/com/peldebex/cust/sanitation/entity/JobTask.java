/*
 * Holds one scheduled task of a job for a user and device: its id chain, type, status, time bounds
 * and schedule times, plus resolved objects for the vehicle, department, user, sub-company and
 * parent job. It defines no equals or hashCode, so instances compare by reference. toString prints
 * the ids, type, status, startUtc, endUtc and times, but leaves out start, end, the two points and
 * every resolved object.
 */
package com.peldebex.cust.sanitation.entity;

import java.util.List;

public class JobTask {
    /**
     * companyId : 0000000001
     * subId : 0000000001001
     * departId : 0000000001001001
     * jobId : 1
     * taskId : 1525506639826
     * pId : 1498911425524
     * userId : 0000000003
     * type : fixed
     * name : asef
     * desc : asdf
     * startUtc : 1525505102831
     * endUtc : 1525566924637
     * status : waitForStart
     * createUtc : 1525506642366
     * lastUpdateUtc : 1525566924702
     * times : [{"type":"emergency","workDays":[],"startHHmm":"00:00:00","endHHmm":"23:59:59","isTomorrow":0,"startLocalUtc":1525505102831,"endLocalUtc":1525566924637}]
     */
    public String companyId;
    public String subId;
    public String departId;
    public String jobId;
    public String taskId;
    public String pId;
    public String userId;
    public String type;
    public String name;
    public String desc;
    /**
     * Only startUtc and endUtc appear in the sample above and in toString; start and end are kept
     * alongside them.
     */
    public long start;
    public long end;
    public long startUtc;
    public long endUtc;
    public String status;
    public long createUtc;
    public long lastUpdateUtc;
    public List<Time> times;

    public String startPoint, endPoint;
    /**
     * The resolved objects below are separate from the id fields, and this class neither fills
     * them nor checks them against the ids.
     */
    public Vehicle vehicle;
    public Department depart;

    public SimpleUser simpleUser;
    public SubCompany sub;

    @Override
    public String toString() {
        return "JobTask{" +
                "companyId='" + companyId + '\'' +
                ", subId='" + subId + '\'' +
                ", departId='" + departId + '\'' +
                ", jobId='" + jobId + '\'' +
                ", taskId='" + taskId + '\'' +
                ", pId='" + pId + '\'' +
                ", userId='" + userId + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", startUtc=" + startUtc +
                ", endUtc=" + endUtc +
                ", status='" + status + '\'' +
                ", createUtc=" + createUtc +
                ", lastUpdateUtc=" + lastUpdateUtc +
                ", times=" + times +
                '}';
    }

    /**
     * job and userInfo are declared after toString and, like the other resolved objects, are not
     * printed by it.
     */
    public Job job;
    public LoginInfo.UserInfo userInfo;
}
