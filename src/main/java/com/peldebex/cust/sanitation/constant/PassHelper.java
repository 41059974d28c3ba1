/*
 * One static slot passes an object between callers: set overwrites it, and get returns it and
 * clears it, so a second get yields null.
 */
package com.peldebex.cust.sanitation.constant;

public class PassHelper {
    private static class Temp {
        Object target;
        Temp(Object data) { target = data; }
    }

    private static Temp temp = new Temp(null);

    public static void set(Object object) {
        temp.target = object;
    }

    public static Object get() {
        Object result = temp.target;
        temp.target = null;
        return result;
    }
}
