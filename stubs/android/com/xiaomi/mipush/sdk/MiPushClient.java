// Stand-in for the Xiaomi push SDK's MiPushClient: records the registration, alias, account and
// topics, and reports each command to the app's PushMessageReceiver by a broadcast to the app's
// own package; pushNotification hands a pushed payload to the app the same way.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_SET_ACCOUNT = "set-account";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";

    private static volatile String appId;
    private static volatile String appKey;
    private static volatile String regId;
    private static volatile String alias;
    private static volatile String userAccount;
    private static final Set<String> topics = new LinkedHashSet<>();

    private MiPushClient() {
    }

    public static void registerPush(Context context, String id, String key) {
        appId = id;
        appKey = key;
        regId = UUID.randomUUID().toString().replace("-", "");
        sendCommand(context, COMMAND_REGISTER, regId);
    }

    public static void setAlias(Context context, String value, String category) {
        alias = value;
        sendCommand(context, COMMAND_SET_ALIAS, value);
    }

    public static void setUserAccount(Context context, String value, String category) {
        userAccount = value;
        sendCommand(context, COMMAND_SET_ACCOUNT, value);
    }

    public static void subscribe(Context context, String topic, String category) {
        synchronized (topics) {
            topics.add(topic);
        }
        sendCommand(context, COMMAND_SUBSCRIBE_TOPIC, topic);
    }

    /**
     * For tests and the start: hands a pushed notification with this content to the app, as
     * arrived (clicked false) or as tapped by the user (clicked true).
     */
    public static void pushNotification(Context context, String content, boolean clicked) {
        send(context, clicked ? PushMessageReceiver.TYPE_CLICKED : PushMessageReceiver.TYPE_ARRIVED,
                new MiPushMessage(content));
    }

    /** For tests: the app id given to registerPush, or null. */
    public static String getAppId() {
        return appId;
    }

    /** For tests: the app key given to registerPush, or null. */
    public static String getAppKey() {
        return appKey;
    }

    /** For tests: the registration id made by the last registerPush, or null. */
    public static String getRegId() {
        return regId;
    }

    /** For tests: the last alias set, or null. */
    public static String getAlias() {
        return alias;
    }

    /** For tests: the last account set, or null. */
    public static String getUserAccount() {
        return userAccount;
    }

    /** For tests: a copy of the topics subscribed, in order. */
    public static Set<String> getTopics() {
        synchronized (topics) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
        }
    }

    /** For tests: forgets everything recorded. */
    public static void reset() {
        appId = null;
        appKey = null;
        regId = null;
        alias = null;
        userAccount = null;
        synchronized (topics) {
            topics.clear();
        }
    }

    private static void sendCommand(Context context, String command, String argument) {
        send(context, PushMessageReceiver.TYPE_COMMAND, new MiPushCommandMessage(command,
                Collections.singletonList(argument), 0L, ""));
    }

    private static void send(Context context, String type, Serializable payload) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_TYPE, type);
        intent.putExtra(PushMessageReceiver.EXTRA_PAYLOAD, payload);
        context.sendBroadcast(intent);
    }
}
