/*
 * Describes a model with ids, name, type, site and manufacturer id, plus a nested Prop whose two
 * speed limits are stored as strings rather than numbers.
 */
package com.peldebex.cust.sanitation.entity;

public class Model {
    public String modelId;
    public String name;
    public String info;
    public String type;
    public String site;
    public String manuId;
    public String model;
    public Prop prop;
    public long createUtc;
    public long lastUpdateUtc;

    public static class Prop {
        public String maxSpeed;
        public String maxSpeedInJob;
    }
}
