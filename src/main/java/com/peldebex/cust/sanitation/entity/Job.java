/*
 * Holds a work job definition: its company, sub-company and department ids, type, status, schedule
 * times and the areas it covers. The areas arrive as a JSON array string, which getAreaList parses
 * on demand into Area objects cached in areaList. equals and hashCode use the four ids only.
 */
package com.peldebex.cust.sanitation.entity;

import com.peldebex.cust.sanitation.utils.HttpEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

public class Job {
    /**
     * companyId : 0000001234
     * subId : 0000000001
     * departId : 0000000001001
     * jobId : 1525081536012
     * creatorId :
     * type : fixed
     * name : 永久
     * desc : 永久
     * status : active
     * createUtc : 1525081536012
     * lastUpdateUtc : 1525081536012
     * areas : []
     * times : [{"type":"fixed","workDays":[1,2,3,4,5],"startHHmm":"08:00:00","endHHmm":"18:00:00","isTomorrow":0}]
     */
    public String companyId;
    public String subId;
    public String departId;
    public String jobId;
    public String creatorId;
    public String type; //participle 分时作业; fixed 固定作业; emergency 应急作业
    public String name;
    public String desc;
    public String status;
    public long createUtc;
    public long lastUpdateUtc;
    public String areas;
    public List<Time> times;
    /**
     * Cache for getAreaList. While it is empty, the next call parses areas again.
     */
    public ArrayList<Area> areaList = new ArrayList<>();

    public ArrayList<Area> getAreaList() {
        if (areaList == null)
            areaList = new ArrayList<>();
        // Parsing happens only while the cache is empty, so later changes to areas are not seen
        // once at least one Area has been added.
        if (areaList.isEmpty()) {
            try {
                // A null or malformed areas string makes this throw, and the throw is caught
                // below. Each element is read with getString and passed to HttpEngine.fromJson
                // with Area.class.
                JSONArray ja = new JSONArray(areas);
                for (int i = 0; i < ja.length(); i++) {
                    Area area = HttpEngine.fromJson(ja.getString(i), Area.class);
                    areaList.add(area);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return areaList;
    }

    @Override
    public String toString() {
        return "Job{" +
                "companyId='" + companyId + '\'' +
                ", subId='" + subId + '\'' +
                ", departId='" + departId + '\'' +
                ", jobId='" + jobId + '\'' +
                ", creatorId='" + creatorId + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", status='" + status + '\'' +
                ", createUtc=" + createUtc +
                ", lastUpdateUtc=" + lastUpdateUtc +
                ", areas='" + areas + '\'' +
                ", times=" + times +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Job job = (Job) o;

        // Equal when companyId, subId, departId and jobId all match, with Objects.equals treating
        // two nulls as equal. times, areas and the cached list take no part.
        return Objects.equals(companyId, job.companyId) && Objects.equals(subId, job.subId) && Objects.equals(departId, job.departId) && Objects.equals(jobId, job.jobId);

    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for null, which matches how equals handles nulls over the same
        // four ids.
        int result = Objects.hashCode(companyId);
        result = 31 * result + Objects.hashCode(subId);
        result = 31 * result + Objects.hashCode(departId);
        result = 31 * result + Objects.hashCode(jobId);
        return result;
    }

}
