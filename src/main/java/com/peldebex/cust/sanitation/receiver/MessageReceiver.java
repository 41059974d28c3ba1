/*
 * Receives push callbacks from the MiPush SDK and turns them into app events. For arrived and
 * clicked notifications, parseMessage parses the content as JSON into a PushMessage. The uri and
 * method are then matched ignoring case: an arrived PUT to the messages path passes its message
 * list to Global.notifyMessage, and a clicked PUT to the reports path calls Global.notifyReport.
 * Command results store the returned registration id, alias, account, topic or accept time in
 * fields and log a localized outcome.
 */
package com.peldebex.cust.sanitation.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.PushMessage;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.custom.sanitation.R;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageReceiver extends PushMessageReceiver {

    /**
     * Filled by onCommandResult on success from the command's first argument; mStartTime and
     * mEndTime take the first two arguments of accept-time.
     */
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;

    private static final String TAG = MessageReceiver.class.getSimpleName();

    /**
     * Pass-through messages are accepted and dropped without any action.
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
    }

    /**
     * Only a clicked notification whose uri is the reports path and whose method is PUT triggers
     * Global.notifyReport; unparseable or other payloads do nothing.
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        PushMessage message = parseMessage(miPushMessage);
        if (message != null) {
            if ("/notify/reports/".equalsIgnoreCase(message.uri)
                    && "PUT".equalsIgnoreCase(message.method)) {
                Global.notifyReport();
            }
        }
    }

    /**
     * Forwards the body's message list only for a PUT to the messages path with a present,
     * non-empty list; a null body, a null list or an empty list sends nothing.
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        PushMessage message = parseMessage(miPushMessage);
        if (message != null) {
            if ("/notify/messages/".equalsIgnoreCase(message.uri)
                    && "PUT".equalsIgnoreCase(message.method)) {
                if (message.body != null && message.body.messages != null
                        && ! message.body.messages.isEmpty()) {
                    Global.notifyMessage(message.body.messages);
                }
            }
        }
    }

    /**
     * Returns null when the push message is null, its content is null or empty, or
     * HttpEngine.fromJson throws; the exception is printed and swallowed, so callers only need a
     * null check.
     */
    private PushMessage parseMessage(MiPushMessage miPushMessage) {
        PushMessage message = null;
        if (miPushMessage != null) {
            String jsonMsg = miPushMessage.getContent();
            if ( ! TextUtils.isEmpty(jsonMsg)) {
                try {
                    message = HttpEngine.fromJson(jsonMsg, PushMessage.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return message;
    }

    /**
     * Picks a log line by command name. A result code of 0 counts as success and stores the
     * arguments in the matching field; any other code formats the SDK's reason into the failure
     * string.
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Log.v(TAG, "onCommandResult is called. " + miPushCommandMessage.toString());
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // Missing or short argument lists give null, e.g. a one-item list leaves cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String log;
        if ("register".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mRegId = cmdArg1;
                log = context.getString(R.string.register_success);
            } else {
                log = context.getString(R.string.register_fail);
            }
        } else if ("set-alias".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mAlias = cmdArg1;
                log = context.getString(R.string.set_alias_success, mAlias);
            } else {
                log = context.getString(R.string.set_alias_fail, miPushCommandMessage.getReason());
            }
        } else if ("unset-alias".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mAlias = cmdArg1;
                log = context.getString(R.string.unset_alias_success, mAlias);
            } else {
                log = context.getString(R.string.unset_alias_fail, miPushCommandMessage.getReason());
            }
        } else if ("set-account".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mAccount = cmdArg1;
                log = context.getString(R.string.set_account_success, mAccount);
            } else {
                log = context.getString(R.string.set_account_fail, miPushCommandMessage.getReason());
            }
        } else if ("unset-account".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mAccount = cmdArg1;
                log = context.getString(R.string.unset_account_success, mAccount);
            } else {
                log = context.getString(R.string.unset_account_fail, miPushCommandMessage.getReason());
            }
        } else if ("subscribe-topic".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mTopic = cmdArg1;
                log = context.getString(R.string.subscribe_topic_success, mTopic);
            } else {
                log = context.getString(R.string.subscribe_topic_fail, miPushCommandMessage.getReason());
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mTopic = cmdArg1;
                log = context.getString(R.string.unsubscribe_topic_success, mTopic);
            } else {
                log = context.getString(R.string.unsubscribe_topic_fail, miPushCommandMessage.getReason());
            }
        } else if ("accept-time".equals(command)) {
            // Accept-time is the only command that uses both arguments, as the start and end of
            // the window.
            if (miPushCommandMessage.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
                log = context.getString(R.string.set_accept_time_success, mStartTime, mEndTime);
            } else {
                log = context.getString(R.string.set_accept_time_fail, miPushCommandMessage.getReason());
            }
        } else {
            // A command not matched above logs just the SDK's reason text.
            log = miPushCommandMessage.getReason();
        }
        Log.i(TAG, log);
    }

    /**
     * Registration outcome is handled in the register branch of onCommandResult instead.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
    }

    /**
     * Formats the current time as month-day then 12-hour time with seconds, e.g. 03-07 02:05:09;
     * hh runs 01 to 12 with no AM/PM marker.
     */
    @SuppressLint("SimpleDateFormat")
    private static String getSimpleDate() {
        return new SimpleDateFormat("MM-dd hh:mm:ss").format(new Date());
    }

}
