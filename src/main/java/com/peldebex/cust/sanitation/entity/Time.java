/*
 * Holds a span with long start and end values and a tips string; toString prints all three, with
 * the numbers in quotes.
 */
package com.peldebex.cust.sanitation.entity;

public class Time {
        public long end;
        public String tips;
        public long start;

        @Override
        public String toString() {
            return "Time{" +
                    "end='" + end + '\'' +
                    ", tips='" + tips + '\'' +
                    ", start='" + start + '\'' +
                    '}';
        }
    }
