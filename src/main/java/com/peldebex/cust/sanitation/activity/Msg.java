/*
 * Lists the user's messages, keeps the list current and lets the user confirm each one. onCreate
 * registers onMsgLoad with the shared HttpEngine, and onDestroy removes it. A swipe refresh or a
 * scroll to the last row asks the engine for messages. The answer reaches onMsgLoad, which
 * replaces the adapter's rows and stops the spinner. Tapping a row's confirm button marks that
 * message "received" on the device at once, then posts the new status to the server in the
 * background.
 */
package com.peldebex.cust.sanitation.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Message;
import com.peldebex.cust.sanitation.entity.Role;
import com.peldebex.cust.sanitation.response.OnMsgLoad;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.widget.Decoration;
import com.peldebex.cust.sanitation.widget.RecyclerView;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Msg extends BaseActivity {
    private static final String TAG = Msg.class.getSimpleName();

    private HttpEngine engine = HttpEngine.getEngine();
    /**
     * The adapter starts with its own copy of Global.messageList. Later content arrives only
     * through onMsgLoad.
     */
    private Adapter adapter = new Adapter(Global.messageList);
    private SwipeRefreshLayout srl;
    /**
     * Pages of 30 loaded; the Messages tab loads 2. Each load-more asks for one page more: 90, then
     * 120. A refresh resets it to 2.
     */
    private int times = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setActionBar();
        // Registered before any request is made, so every load answer reaches onMsgLoad. onDestroy
        // undoes this.
        engine.addOnMsgLoad(onMsgLoad);

        RecyclerView rvMsg = findViewById(R.id.rv_msg);
        rvMsg.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvMsg.setLayoutManager(layoutManager);
        rvMsg.addItemDecoration(new Decoration());

        srl = findViewById(R.id.srl);
        // When requestMessages returns false, no answer will reach onMsgLoad, which is the only
        // other place the spinner stops, so it is stopped here. The page count goes back to 2 only
        // when the request is accepted.
        srl.setOnRefreshListener(() -> {
            if (!engine.requestMessages()) {
                srl.setRefreshing(false);
            } else {
                times = 2;
            }
        });

        rvMsg.setOnLoad(() -> {
            // More rows load only when the last row is on screen. For example, with 60 rows the
            // last visible position must be 59.
            if (layoutManager.findLastVisibleItemPosition() ==
                    adapter.getItemCount() - 1) {
                // times grows only if the engine accepts the request, so a refused request asks
                // for the same size next time. With times = 2 it asks for (2 + 1) * 30 = 90 and
                // times becomes 3.
                if (engine.requestMessages((times + 1) * 30)) {
                    times++;
                }
            }
        });
    }

    private void setActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (DEBUG) {
            Log.i(TAG, "actionBar == null? " + (actionBar == null));
        }

        if (actionBar != null) {
            // The inflated action_bar layout replaces the standard title. Its nav icon becomes a
            // back arrow that finishes this screen, and its message icon is hidden here.
            actionBar.setDisplayShowCustomEnabled(true);
            View customView = getLayoutInflater().inflate(R.layout.action_bar, null, false);
            actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

            TextView tvTitle = customView.findViewById(R.id.tv_title);
            tvTitle.setText(R.string.msg_center);

            ImageView ivNav = customView.findViewById(R.id.iv_nav);
            ivNav.setOnClickListener(v -> {
                finish();
            });
            ivNav.setImageResource(R.drawable.back);

            customView.findViewById(R.id.iv_msg).setVisibility(View.GONE);
        }


    }

    /**
     * Holds a private list that update replaces as a whole, then redraws every row.
     */
    private class Adapter extends android.support.v7.widget.RecyclerView.Adapter<ViewHolder> {
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM-dd HH:mm:ss", Locale.getDefault());
        private ArrayList<Message> messageList = new ArrayList<>();

        public Adapter(ArrayList<Message> messageList) {
            this.messageList.addAll(messageList);
        }

        public void update(List<Message> list) {
            // A null list leaves the rows already shown in place.
            if (list != null) {
                messageList.clear();
                messageList.addAll(list);
                notifyDataSetChanged();
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.item_msg, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Message message = messageList.get(position);

            // The tag records which sender this holder is bound to. The user-info answer comes
            // later, and by then the holder may have been recycled for another message, so the
            // check below writes only if the tag still matches.
            holder.tvFrom.setTag(message.fromId);

            engine.requestUserInfo(message.fromId, info -> {
                postViewTask(() -> {
                    Object obj = holder.tvFrom.getTag();
                    if (obj != null && obj instanceof String) {
                        String fromId = (String) obj;
                        if (fromId.equals(message.fromId)) {
                            holder.tvFrom.setText(info.getName());

                            Picasso.with(getApplicationContext())
                                    .load(Global.makeUrl(info.getAvatar()))
                                    .into(holder.ivAvatar);

                            // If no role is stored for the user's roleId, the role text is set to
                            // empty.
                            Role role = Global.roles.get(info.getRoleId());
                            holder.tvRole.setText(role == null ? "" : role.name);

                        }

                    }
                });
            });
            // SimpleDateFormat accepts a Number here and reads createUtc as milliseconds since the
            // epoch.
            holder.tvTime.setText(sdf.format(message.createUtc));
            holder.tvMsg.setText(message.content);
            // The confirm bar is hidden only when the status is "received", in any letter case.
            holder.llConfirm.setVisibility(message.status.equalsIgnoreCase("received") ? View.GONE : View.VISIBLE);
            // The local status is set and the row redrawn before the request goes out. A failed
            // request is only logged, so the row stays confirmed.
            holder.tvConfirm.setOnClickListener(v -> {
                message.status = "received";
                notifyItemChanged(position);
                Global.notifyMessageRead(message);

                String url = String.format("https://api.sanitation.example/ci/user/from/%s", message.fromId);
                // Builds the JSON body by hand: the access token, status "received", and a
                // one-element messages array. In that array createUtc is written as an unquoted
                // number.
                StringBuilder sb = new StringBuilder("{");
                sb.append("\"accessToken\":\"").append(Global.loginInfo.getAccessToken()).append("\",");
                sb.append("\"status\":\"received\",");
                sb.append("\"messages\":[{");
                sb.append("\"fromId\":\"").append(message.fromId).append("\",");
                sb.append("\"toId\":\"").append(message.toId).append("\",");
                sb.append("\"createUtc\":").append(message.createUtc);
                sb.append("}]");
                sb.append("}");

                if (DEBUG) {
                    // 日志中隐藏访问令牌
                    Log.i(TAG, "请求修改消息状态请求体: " + sb.toString().replace(
                            "\"accessToken\":\"" + Global.loginInfo.getAccessToken() + "\"",
                            "\"accessToken\":\"***\""));
                }

                RequestBody body = RequestBody.create(HttpEngine.JSON, sb.toString());
                engine.newCall(new Request.Builder().url(url).post(body).build())
                        .enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (DEBUG) {
                                    Log.e(TAG, "请求修改消息状态时联网失败!");
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // A null result from checkResponse is logged as a failed status
                                // change. The log is all that happens either way.
                                JSONObject json = HttpEngine.checkResponse(response, true, null);
                                if (DEBUG) {
                                    Log.e(TAG, json != null ? "请求修改消息状态成功!" : "请求修改消息状态失败!");
                                }
                            }
                        });
            });
        }

        @Override
        public int getItemCount() {
            return messageList.size();
        }
    }

    private class ViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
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

    /**
     * Of the three lists passed in, only the full messageList is used. srl is checked for null
     * because the listener is registered in onCreate before srl is assigned.
     */
    private OnMsgLoad onMsgLoad = (messageList, readList, unreadList) -> {
        postViewTask(() -> {
            adapter.update(messageList);
            if (srl != null) {
                srl.setRefreshing(false);
            }
        });
    };

    @Override
    protected void onDestroy() {
        // Unregisters the listener so that later loads no longer post updates to this destroyed
        // screen.
        engine.removeOnMsgLoad(onMsgLoad);
        super.onDestroy();
    }
}
