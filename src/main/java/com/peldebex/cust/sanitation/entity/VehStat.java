/*
 * Holds one vehicle statistics snapshot stamped with utc, grouped into oil volume, mileage, work
 * rounds and work time. The four groups are static nested classes with only public fields, so each
 * can be created on its own without a VehStat. A VehStat's group fields stay null until they are
 * set, and unset numbers read as zero.
 */
package com.peldebex.cust.sanitation.entity;

public class VehStat {
    public long utc;
    public OilVol oilVol;
    public Mileage mileage;
    public JobTimes jobTimes;
    public WorkTime workTime;

    public static class WorkTime {
        public long start;
        public long today;
        public long total; // gps当日数据以前的工作时间总和
        public long todayTimes; // 当日持续作业次数
        public long totalTimes; // gps当日数据以前的所有作业轮次
    }

    public static class OilVol {
        public double startRemains; // 当日起始油量
        public double endRemains; // 当日油箱平均剩余油量
        public double add; // 当日加油
        public double addCost; // 当日加油成本
        public double misLoss; // 当日误差损耗
        public double misLossCost; // 当日误差损耗成本
        public double today; // 当日油箱消耗总量
        public double total; // gps当日数据以外的油箱消耗
        public double todayCost; // 当日耗油成本
        public double totalCost; // gps当日数据以外的耗油成本
        public double oilPer100Km; // 百公里油耗
    }

    public static class Mileage {
        public double today; // 当日工作里程KM
        public double total; // gps当日数据以外的工作里程KM
        public double todayEle; // 当日工作电耗
        public double totalEle; // gps当日数据以外的工作电耗
        public double todayOil; // 当日工作油耗
        public double totalOil; // gps当日数据以外的工作油耗
    }

    /**
     * Fields here without a comment follow no rule in the code beyond being plain int counts that
     * default to zero.
     */
    public static class JobTimes {
        public int today; // 当日工作轮次
        public int total; // 当前任务gps当日数据以前工作轮次
        public int allToday;
        public int allTotal;
        public int taskAllToday; // 任务累计工作轮次
        public int taskAllTotal;
        public int taskToday; // 任务当日工作轮次
        public int taskTotal;

    }
}
