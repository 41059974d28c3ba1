/*
 * Pairs a user id with a sub-company id plus creation and update times, as plain public fields.
 * toString prints all four for logging.
 */
package com.peldebex.cust.sanitation.entity;

public class JobItem {
    public String subId;
    public String  userId;
    public long createUtc;
    public long lastUpdateUtc;

    @Override
    public String toString() {
        return "JobItem{" +
                "userId='" + userId + '\'' +
                ", subId='" + subId + '\'' +
                ", createUtc=" + createUtc +
                ", lastUpdateUtc=" + lastUpdateUtc +
                '}';
    }
}
