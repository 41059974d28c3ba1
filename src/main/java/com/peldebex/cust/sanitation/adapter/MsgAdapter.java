/*
 * Lists messages with their senders and lets the user confirm receipt of each. Binding a row
 * starts an async sender lookup through HttpEngine. Its result comes back through postViewTask
 * onto the main thread and is applied only if the row still shows that sender. Tapping confirm
 * marks the message received locally, tells Global, and posts the new status to the server. Call
 * destroy when the screen goes away so late lookups stop touching views; add, remove and update
 * must run on the main thread.
 */
package com.peldebex.cust.sanitation.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.activity.BaseActivity;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Message;
import com.peldebex.cust.sanitation.entity.Role;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.ViewHolder> {

    private static final String TAG = MsgAdapter.class.getSimpleName();
    /**
     * Formats createUtc as year, then month-day, then 24-hour time with seconds.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM-dd HH:mm:ss", Locale.getDefault());
    private Context ctx;
    /**
     * The adapter's own copy of the messages; items passed to add go on top.
     */
    private ArrayList<Message> list = new ArrayList<>();
    private HttpEngine engine = HttpEngine.getEngine();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by destroy; once true, queued view tasks are dropped instead of run.
     */
    private boolean destroy = false;
    /**
     * True hides the confirm row on every item.
     */
    private boolean read;

    /**
     * The given list must not be null, since addAll throws on null; update instead ignores null.
     */
    public MsgAdapter(Context ctx, ArrayList<Message> list, boolean read) {
        this.ctx = ctx;
        this.list.addAll(list);
        this.read = read;
    }

    @MainThread
    public void update(List<Message> list) {
        // A null list keeps the current content; otherwise the whole list is replaced and redrawn.
        if (list != null) {
            this.list.clear();
            this.list.addAll(list);
            if (BaseActivity.DEBUG) {
                Log.d(TAG, "Update message list: " + this.list);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.item_msg, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Message item = list.get(position);
        if (BaseActivity.DEBUG) {
            Log.d(TAG, "Bind message " + item.toString());
        }
        // The tag records which sender this recycled row now belongs to. The callback below checks
        // it, so a lookup that finishes after the row was rebound to another sender is discarded.
        holder.tvFrom.setTag(item.fromId);
        engine.requestUserInfo(item.fromId, userInfo -> postViewTask(() -> {
            Object tag = holder.tvFrom.getTag();
            if (tag != null && tag instanceof String && tag.equals(item.fromId)) {
                holder.tvFrom.setText(userInfo.getName());
                Picasso.with(ctx).load(Global.makeUrl(userInfo.getAvatar())).into(holder.ivAvatar);
                // A role id missing from Global.roles shows an empty role text.
                Role role = Global.roles.get(userInfo.getRoleId());
                holder.tvRole.setText(role == null ? "" : role.name);
            }
        }));

        // format(Object) accepts a Date or a Number of milliseconds for createUtc.
        holder.tvTime.setText(sdf.format(item.createUtc));
        holder.tvMsg.setText(item.content);
        holder.llConfirm.setVisibility(read ? View.GONE : View.VISIBLE);
        holder.tvConfirm.setOnClickListener(v -> {
            // The local status and Global are updated before the request is sent, whatever the
            // request's outcome.
            item.status = "received";
            Global.notifyMessageRead(item);
            // 标记已读
            String url = String.format("https://api.service.example/ci/user/from/%s", item.fromId);
            String accessToken = Global.loginInfo.getAccessToken();
            StringBuilder content = new StringBuilder();
            // The body is built by hand: strings go through JSONObject.quote so quotes and
            // backslashes are escaped, while createUtc is written as a raw number. The result is
            // {accessToken, status, messages:[{fromId, toId, createUtc}]}.
            content.append("{");
            content.append("\"accessToken\":").append(JSONObject.quote(accessToken)).append(",");
            content.append("\"status\":\"received\",");
            content.append("\"messages\":[");
            content.append("{");
            content.append("\"fromId\":").append(JSONObject.quote(item.fromId)).append(",");
            content.append("\"toId\":").append(JSONObject.quote(item.toId)).append(",");
            content.append("\"createUtc\":").append(item.createUtc);
            content.append("}");
            content.append("]");
            content.append("}");
            if (BaseActivity.DEBUG) {
                // the access token is masked in the log
                Log.i(TAG, "请求修改消息状态请求体: "
                        + content.toString().replace(JSONObject.quote(accessToken), "\"***\""));
            }
            RequestBody body = RequestBody.create(HttpEngine.JSON, content.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            // Runs off the main thread; the outcome only reaches the debug log.
            engine.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (BaseActivity.DEBUG) {
                        Log.e(TAG, "请求修改消息状态时联网失败!");
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A null result is logged as a failed status change.
                    JSONObject result = HttpEngine.checkResponse(response, true, null);
                    if (BaseActivity.DEBUG) {
                        Log.e(TAG, result != null ? "请求修改消息状态成功!" : "请求修改消息状态失败!");
                    }
                }
            });
        });
    }

    /**
     * Posts to the main looper so lookup callbacks from any thread may touch views. The destroy
     * flag is checked when the task runs, not when it is posted.
     */
    private void postViewTask(Runnable task) {
        handler.post(() -> {
            if (!destroy) {
                task.run();
            }
        });
    }

    /**
     * Cannot be undone; it always returns true.
     */
    public boolean destroy() {
        destroy = true;
        return true;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @MainThread
    public void add(Message msg) {
        // Equal messages are skipped, so repeated adds do not duplicate a row; new ones go on top
        // at position 0.
        if (!list.contains(msg)) {
            list.add(0, msg);
            notifyItemInserted(0);
        }
    }

    @MainThread
    public void remove(Message msg) {
        // Removes the first equal message and notifies by its position, so only that row animates
        // out.
        if (list.contains(msg)) {
            int position = list.indexOf(msg);
            list.remove(position);
            notifyItemRemoved(position);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivAvatar;
        TextView tvFrom;
        TextView tvRole;
        TextView tvTime;
        TextView tvMsg;
        LinearLayout llConfirm;
        TextView tvConfirm;

        ViewHolder(View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvFrom = itemView.findViewById(R.id.tv_from);
            tvRole = itemView.findViewById(R.id.tv_role);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvMsg = itemView.findViewById(R.id.tv_msg);
            llConfirm = itemView.findViewById(R.id.ll_confirm);
            tvConfirm = itemView.findViewById(R.id.tv_confirm);
        }
    }
}
