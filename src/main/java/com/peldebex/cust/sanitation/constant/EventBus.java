/*
 * Keeps a static map from integer event ids to listener lists, so screens can share one fetch of
 * data. register adds a listener to an event, unregister takes it out, and post calls each
 * listener of that event in registration order on the posting thread. All three lock the same map,
 * so a post finishes before any register or unregister from another thread is applied.
 */
package com.peldebex.cust.sanitation.constant;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App事件广播，所有单点数据获取
 */
public class EventBus {
    /**
     * Also the lock for every method; an event's list is created on its first register.
     */
    @SuppressLint("UseSparseArrays")
    private static final HashMap<Integer, List<Listener>> listeners = new HashMap<>();

    public static final int REPAIR_GET = 0x00;
    public static final int WARNING_GET = 0x01;
    public static final int REPORT_GET = 0x02;

    public interface Listener {
        void onEvent(int ev, Object data);
    }

    /**
     * 注册指定的事件
     * @param ev 事件
     * @param lsnr 监听器
     */
    public static void register(int ev, Listener lsnr) {
        if (lsnr != null) synchronized (listeners) {
            List<Listener> lsnrList = listeners.get(ev);
            if (lsnrList == null) {
                lsnrList = new ArrayList<>();
                listeners.put(ev, lsnrList);
            }

            // Registering the same listener twice has no effect, so one post calls it once.
            if (!lsnrList.contains(lsnr)) lsnrList.add(lsnr);
        }
    }

    /**
     * 注销指定的事件
     * @param ev 事件
     * @param lsnr 监听器
     */
    public static void unregister(int ev, Listener lsnr) {
        if (lsnr != null) synchronized (listeners) {
            List<Listener> lsnrList = listeners.get(ev);
            if (lsnrList != null && lsnrList.contains(lsnr)) lsnrList.remove(lsnr);
        }
    }

    /**
     * 发送广播通知，只回调监听
     * @param ev 事件
     * @param data 事件数据
     */
    public static void post(int ev, Object data) {
        // Callbacks run while the lock is held; an event with no listeners posts to nobody.
        synchronized (listeners) {
            List<Listener> lsnrList = listeners.get(ev);
            if (lsnrList != null) for (Listener listener : lsnrList) {
                listener.onEvent(ev, data);
            }
        }
    }
}
