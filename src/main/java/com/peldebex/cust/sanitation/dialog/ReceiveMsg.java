/*
 * Shows incoming text messages one at a time in a single shared dialog. The static show adds the
 * messages to a queue, creates the singleton if there is none, and displays it. The show listener
 * binds the views and calls next, which polls one message and fills in the sender, time and
 * content. Confirming a message moves on to the next one, marks the confirmed one received locally
 * and through Global, and posts a received notice to the server. When the queue is empty the
 * dialog dismisses itself, and the dismiss listener clears the singleton so that a later show
 * builds a new dialog.
 */
package com.peldebex.cust.sanitation.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Message;
import com.peldebex.cust.sanitation.entity.Role;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 接收文本信息
 */

public class ReceiveMsg {

    private static final String TAG = ReceiveMsg.class.getSimpleName();
    /**
     * The one live instance; it is reset to null on dismiss.
     */
    private static ReceiveMsg receiveMsg;
    private HttpEngine engine = HttpEngine.getEngine();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending messages, guarded by synchronizing on the queue itself; the message on screen has
     * already been removed from it.
     */
    private final Queue<Message> pushQueue = new LinkedList<>();
    private AlertDialog dialog;

    /**
     * View fields are set in the show listener, and most are nulled on dismiss so that late
     * callbacks can see the dialog is gone.
     */
    private TextView tvCount;
    private ImageView ivClose;
    private ImageView ivAvatar;
    private TextView tvFrom;
    private TextView tvRole;
    private TextView tvTime;
    private TextView tvMsg;
    private TextView tvConfirm;

    private ReceiveMsg(Context ctx) {
        dialog = new AlertDialog.Builder(ctx).setView(R.layout.dialog_receive_msg).create();
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            // A colour value of 0 is fully transparent, so only the layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(0));

            tvCount = window.findViewById(R.id.tv_count);
            ivClose = window.findViewById(R.id.iv_close);
            ivAvatar = window.findViewById(R.id.iv_avatar);
            tvFrom = window.findViewById(R.id.tv_from);
            tvRole = window.findViewById(R.id.tv_role);
            tvTime = window.findViewById(R.id.tv_time);
            tvMsg = window.findViewById(R.id.tv_msg);
            tvConfirm = window.findViewById(R.id.tv_confirm);

            next();
        });
        dialog.setOnDismissListener(d -> {
            ivAvatar = null;
            tvFrom = null;
            tvRole = null;
            tvTime = null;
            tvMsg = null;
            tvConfirm = null;

            receiveMsg = null;
        });
    }

    /**
     * Runs the task on the main thread only if the dialog is showing both when the task is posted
     * and when it runs; otherwise the task is dropped without notice.
     */
    private void postViewTask(Runnable task) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }

        handler.post(() -> {
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            task.run();
        });
    }

    /**
     * Displays the next queued message, or dismisses the dialog when none is left.
     */
    private void next() {
        if (!dialog.isShowing()) return;
        final Message message = pollMessage();
        if (message == null) {
            dialog.dismiss();
            return;
        }

        // The tag records which sender is on screen, and the user-info callback compares against
        // it, so a late reply for an earlier message cannot overwrite the current one.
        tvFrom.setTag(message.fromId);
        // The count includes the message on screen: with 2 messages still queued, it shows 3.
        tvCount.setText(UiUtils.getString(R.string.receive_msg, pushQueue.size() + 1));
        ivClose.setOnClickListener(v -> dialog.dismiss());
        engine.requestUserInfo(message.fromId, userInfo -> postViewTask(() -> {
            if (userInfo != null && tvFrom != null) {
                Object tag = tvFrom.getTag();
                if (tag == null || !(tag instanceof String) || !tag.equals(message.fromId)) return;

                tvFrom.setText(userInfo.getName());
                Picasso.with(UiUtils.appContext()).load(Global.makeUrl(userInfo.getAvatar())).into(ivAvatar);
                // The role is looked up in Global.roles; an unknown role id gives empty text.
                Role role = Global.roles.get(userInfo.getRoleId());
                tvRole.setText(role == null ? "" : role.name);
            }
        }));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM-dd HH:mm:ss", Locale.getDefault());
        tvTime.setText(sdf.format(message.createUtc));
        tvMsg.setText(message.content);
        // next() runs first, so the views move to the following message (or the dialog closes)
        // before the server is told; the message captured by this lambda is the one reported.
        tvConfirm.setOnClickListener(v -> {
            next();

            // 消息已接收
            message.status = "received";
            Global.notifyMessageRead(message);

            // 告诉服务器该消息已接收
            String url = String.format("https://api.sanitation.example/ci/user/from/%s", message.fromId);

            // The body lists this single message, identified by fromId, toId and createUtc, with
            // the status received.
            StringBuilder sb = new StringBuilder("{");
            sb.append("\"accessToken\":\"").append(Global.loginInfo.getAccessToken()).append("\",");
            sb.append("\"status\":\"received\",");
            sb.append("\"messages\":[{");
                sb.append("\"fromId\":\"").append(message.fromId).append("\",");
                sb.append("\"toId\":\"").append(message.toId).append("\",");
                sb.append("\"createUtc\":").append(message.createUtc);
            sb.append("}]");
            sb.append("}");

            RequestBody body = RequestBody.create(HttpEngine.JSON, sb.toString());
            engine.newCall(new Request.Builder().url(url).post(body).build())
                    .enqueue(new Callback() {
                        // A failed request is not retried and is not shown to the user.
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            HttpEngine.checkResponse(response, true, null);
                        }
                    });

        });
    }

    private void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Returns null when the queue is empty.
     */
    @Nullable
    public Message pollMessage() {
        synchronized (pushQueue) {
            return pushQueue.poll();
        }
    }

    /**
     * The counter is refreshed only while the views are bound; the +1 counts the message currently
     * displayed.
     */
    private void enqueue(List<Message> messages) {
        synchronized (pushQueue) {
            pushQueue.addAll(messages);
        }
        if (tvCount != null) {
            tvCount.setText(UiUtils.getString(R.string.receive_msg, pushQueue.size() + 1));
        }
    }

    /**
     * Null or empty lists do nothing. The context is used only when a new instance is created;
     * later calls reuse the existing dialog.
     */
    public static void show(Context context, List<Message> messages) {
        if (messages == null || messages.isEmpty())
            return;

        if (receiveMsg == null) {
            receiveMsg = new ReceiveMsg(context);
        }

        receiveMsg.enqueue(messages);
        // If the dialog is already showing, this does nothing and the new messages wait in the
        // queue until earlier ones are confirmed.
        receiveMsg.show();
    }
}
