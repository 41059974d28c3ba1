/*
 * Records one job run by a user on a device: its id chain from company down to task, its start and
 * end times, and a tip. equals and hashCode use the id chain plus start and leave out end, tips
 * and the bookkeeping times. A run that later gets an end time therefore still equals its earlier
 * record.
 */
package com.peldebex.cust.sanitation.entity;

public class JobHistory {
    public String companyId;
    public String subId;
    public String departId;
    public String jobId;
    public String taskId;
    public String userId;
    public String pId;
    public long start;
    public long end;
    public long createUtc;
    public long lastUpdateUtc;
    public String tips;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JobHistory that = (JobHistory) o;

        // Compares start first as a primitive check, then the seven ids null-safely; all of them
        // must match.
        return start == that.start
                && (companyId != null ? companyId.equals(that.companyId) : that.companyId == null)
                && (subId != null ? subId.equals(that.subId) : that.subId == null)
                && (departId != null ? departId.equals(that.departId) : that.departId == null)
                && (jobId != null ? jobId.equals(that.jobId) : that.jobId == null)
                && (taskId != null ? taskId.equals(that.taskId) : that.taskId == null)
                && (userId != null ? userId.equals(that.userId) : that.userId == null)
                && (pId != null ? pId.equals(that.pId) : that.pId == null);

    }

    @Override
    public int hashCode() {
        // Hashes the seven ids and start, the same fields equals compares, so equal histories
        // always share a hash.
        int result = companyId != null ? companyId.hashCode() : 0;
        result = 31 * result + (subId != null ? subId.hashCode() : 0);
        result = 31 * result + (departId != null ? departId.hashCode() : 0);
        result = 31 * result + (jobId != null ? jobId.hashCode() : 0);
        result = 31 * result + (taskId != null ? taskId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (pId != null ? pId.hashCode() : 0);
        // Xors the high and low 32 bits of start before the int cast. For example, start = 5 gives
        // 5, and start = 2^32 gives 1.
        result = 31 * result + (int) (start ^ (start >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "JobHistory{" +
                "companyId='" + companyId + '\'' +
                ", subId='" + subId + '\'' +
                ", departId='" + departId + '\'' +
                ", jobId='" + jobId + '\'' +
                ", taskId='" + taskId + '\'' +
                ", userId='" + userId + '\'' +
                ", pId='" + pId + '\'' +
                ", start=" + start +
                ", end=" + end +
                ", createUtc=" + createUtc +
                ", lastUpdateUtc=" + lastUpdateUtc +
                ", tips='" + tips + '\'' +
                '}';
    }
}
