/*
 * Holds one area as plain public fields: a tips string, a point type string and a list of Point
 * coordinates. Job.getAreaList builds these by parsing each element of its areas JSON, and
 * toString prints all three for logs.
 */
package com.peldebex.cust.sanitation.entity;

import java.util.List;

public class Area {
    public String tips;
    public String pointType;
    public List<Point> points;

    @Override
    public String toString() {
        return "Area{" +
                "tips='" + tips + '\'' +
                ", pointType='" + pointType + '\'' +
                ", points=" + points +
                '}';
    }

    public static class Point {
        public double lng;
        public double lat;

        @Override
        public String toString() {
            return "Point{" +
                    "lng=" + lng +
                    ", lat=" + lat +
                    '}';
        }
    }
}
