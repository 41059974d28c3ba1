/*
 * Holds one reported capture as public fields: its ids, workflow status, timestamps, location and
 * image list. Identity for equals and hashCode rests only on reportId, pId, userId, subId, jobId
 * and type, so two records with different status or text still compare equal and land in the same
 * hash bucket. isProceed reads status against three fixed strings, and copy overwrites this
 * instance in place from another one.
 */
package com.peldebex.cust.sanitation.entity;

import java.util.List;

public class CaptureEntity {
    public String reportId;
    public String pId; //上报终端id
    public String userId; // 上报者id
    public String subId;
    public String jobId; // 所属工单
    public String type; //拍摄类型
    public String status; //处理状态
    public long createUtc;
    public long lastUpdateUtc;
    public String title;
    public String desc;
    public String processorId; // 问题处理人
    public String advice;
    public long adviceUtc;
    public String workerId; // 整改人
    public String workerResult;
    public long resultUtc;
    public double lng, lat;
    public String locType;
    public List<String> images;
    public LoginInfo.UserInfo userInfo; //上报者信息

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CaptureEntity that = (CaptureEntity) o;
        // Each id is compared null-safely: two nulls match, and a null never matches a non-null.
        // Status, times, text and location are left out, so an updated copy of the same report
        // still equals the older one.
        return (reportId != null ? reportId.equals(that.reportId) : that.reportId == null)
                && (pId != null ? pId.equals(that.pId) : that.pId == null)
                && (userId != null ? userId.equals(that.userId) : that.userId == null)
                && (subId != null ? subId.equals(that.subId) : that.subId == null)
                && (jobId != null ? jobId.equals(that.jobId) : that.jobId == null)
                && (type != null ? type.equals(that.type) : that.type == null);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals, in the same order, each step being result*31 plus
        // the field's hash, with null counting as 0. When all six are null the result is 0.
        int result = reportId != null ? reportId.hashCode() : 0;
        result = 31 * result + (pId != null ? pId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (subId != null ? subId.hashCode() : 0);
        result = 31 * result + (jobId != null ? jobId.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    /**
     * True for any non-null status other than the three exact, case-sensitive values listed. For
     * example, "done" gives true, "Report" gives true because of its case, and null gives false.
     */
    public boolean isProceed() {
        return status != null
                && !status.equals("report")
                && !status.equals("accept")
                && !status.equals("working");
    }

    @Override
    public String toString() {
        return "CaptureEntity{" +
                "reportId='" + reportId + '\'' +
                ", pId='" + pId + '\'' +
                ", userId='" + userId + '\'' +
                ", subId='" + subId + '\'' +
                ", jobId='" + jobId + '\'' +
                ", type='" + type + '\'' +
                ", status='" + status + '\'' +
                ", createUtc=" + createUtc +
                ", lastUpdateUtc=" + lastUpdateUtc +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", processorId='" + processorId + '\'' +
                ", advice='" + advice + '\'' +
                ", adviceUtc=" + adviceUtc +
                ", workerId='" + workerId + '\'' +
                ", workerResult='" + workerResult + '\'' +
                ", resultUtc=" + resultUtc +
                ", lng=" + lng +
                ", lat=" + lat +
                ", locType='" + locType + '\'' +
                ", images=" + images +
                '}';
    }

    /**
     * Does nothing when another is null; otherwise assigns each field listed below. The images
     * list is assigned by reference, so both entities then share the same list. userInfo is not
     * among the assigned fields and keeps this entity's value.
     */
    public void copy(CaptureEntity another) {
        if (another != null) {
            this.reportId = another.reportId;
            this.pId = another.pId;
            this.userId = another.userId;
            this.subId = another.subId;
            this.jobId = another.jobId;
            this.type = another.type;
            this.status = another.status;
            this.title = another.title;
            this.desc = another.desc;
            this.processorId = another.processorId;
            this.advice = another.advice;
            this.workerId = another.workerId;
            this.workerResult = another.workerResult;
            this.createUtc = another.createUtc;
            this.lastUpdateUtc = another.lastUpdateUtc;
            this.adviceUtc = another.adviceUtc;
            this.resultUtc = another.resultUtc;
            this.lng = another.lng;
            this.lat = another.lat;
            this.locType = another.locType;
            this.images = another.images;
        }
    }
}
