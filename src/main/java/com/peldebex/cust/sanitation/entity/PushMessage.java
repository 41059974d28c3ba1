/*
 * Wraps a pushed payload: a uri, a method, an int v and a Body holding a list of Message objects.
 */
package com.peldebex.cust.sanitation.entity;

import java.util.List;

public class PushMessage {
    public String uri;
    public String method;
    public int v;
    public Body body;

    public static class Body {
        public List<Message> messages;
    }
}
