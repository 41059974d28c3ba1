/*
 * Lets the user write a text message, pick one or more recipients, and send it with a PUT request.
 * Tapping the recipient row registers this page with PassHelper and opens the Management activity
 * in multi-pick mode; picked recipients come in through setToInfos, which appends them to toInfos
 * and updates the label. Submitting checks the text and the recipient list, disables the button,
 * and builds one JSON message per recipient. The request's callback then re-enables the button on
 * the main thread through a weak reference.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.activity.Management;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.constant.PassHelper;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class Post implements Page, View.OnClickListener {
    private static final String TAG = Post.class.getSimpleName();
    private final Context context;
    private final View root;
    private EditText etDesc;
    private LinearLayout llTarget;
    private TextView tvTarget;
    private TextView tvSubmit;

    private String toId = "";
    private String toType = "";
    private String toName = "";

    /**
     * Bound to the main looper so the network callback can hand view updates back to the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Recipients collect across picks: setToInfos adds to this list and never clears it, so
     * earlier picks stay in it.
     */
    private ArrayList<UserPage.PickInfo> toInfos = new ArrayList<>();

    public Post(Context context, ViewGroup container) {
        this.context = context;
        // The inflated view is not attached to container here; getRoot hands it to whoever shows
        // the page.
        root = LayoutInflater.from(context).inflate(R.layout.page_post, container, false);
        etDesc = root.findViewById(R.id.et_desc);
        llTarget = root.findViewById(R.id.ll_target);
        tvTarget = root.findViewById(R.id.tv_target);
        tvSubmit = root.findViewById(R.id.tv_submit);

        tvSubmit.setOnClickListener(this);
        llTarget.setOnClickListener(this);
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit: {
                String content = etDesc.getText().toString();
                // Only an empty string is rejected, so text made only of spaces still gets sent.
                if (TextUtils.isEmpty(content)) {
                    UiUtils.toast(R.string.input_can_not_be_empty);
                    return;
                }
                if (toInfos.isEmpty()) {
                    UiUtils.toast(R.string.choose_receiver);
                    return;
                }
                // Disabling the button stops a second tap from sending the same messages again
                // while the request is pending.
                tvSubmit.setText(R.string.sending);
                tvSubmit.setEnabled(false);
                // The pending callback keeps only a weak hold on the button, so it does not keep
                // the view alive after the page is gone.
                WeakReference<TextView> weak = new WeakReference<>(tvSubmit);
                // The sender's user id from the login info goes into the path, and the request
                // body goes to that address by PUT.
                String url = String.format(Locale.getDefault(), "https://api.sanitation.example/ci/user/from/%s", Global.loginInfo.getUserId());
                JSONObject jo = new JSONObject();
                try {
                    jo.put("accessToken", Global.token());
                    JSONArray ja = new JSONArray();
                    // Each recipient gets its own entry with the same content and fixed status,
                    // type and title, so three recipients give a messages array of three objects.
                    for (UserPage.PickInfo toInfo : toInfos) {
                        JSONObject message = new JSONObject();
                        message.put("rawToId", toInfo.toId);
                        message.put("toType", toInfo.toType);
                        message.put("status", "sending");
                        message.put("type", "text");
                        message.put("title", "title");
                        message.put("content", content);
                        ja.put(message);
                    }
                    jo.put("messages", ja);
                } catch (Exception e) {
                    e.printStackTrace();
                    UiUtils.toast("发生错误!");
                    return;
                }
                RequestBody body = RequestBody.create(HttpEngine.JSON, jo.toString());
                HttpEngine.getEngine().newCall(new Request.Builder()
                        .url(url)
                        .put(body)
                        .build())
                        .enqueue(new HttpEngine.SimpleCallback(true) {
                            @Override
                            public void onResponse(JSONObject result) {
                                // A null result is treated as a failure; any other result counts
                                // as success.
                                if (result == null) {
                                    Log.e(TAG, "发布消息失败!");
                                    UiUtils.toast("发布消息失败!");
                                } else {
                                    UiUtils.toast("发布消息成功!");
                                }
                                // re-enable the submit button whatever the outcome
                                handler.post(() -> {
                                    // Null here means the button has already been collected, and
                                    // then there is nothing to restore.
                                    TextView textView = weak.get();
                                    if (textView != null) {
                                        textView.setText(R.string.post);
                                        textView.setEnabled(true);
                                    }
                                });
                            }
                        });
                break;
            }
            case R.id.ll_target: {
                Intent intent = new Intent(context, Management.class);
                // The extras ask the picker for pick mode with multiple selection.
                intent.putExtra("pick", true);
                intent.putExtra("multi", true);
                // The page is handed to PassHelper before the activity starts.
                PassHelper.set(this);
                context.startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    public void setToInfos(ArrayList<UserPage.PickInfo> pickInfos) {
        // A null or empty pick changes nothing.
        if (pickInfos != null && !pickInfos.isEmpty()) {
            toInfos.addAll(pickInfos);
            // The label shows the first name of this batch, plus a suffix when there are more, so
            // picks named A and B show "A等". The list, though, holds every batch picked so far.
            tvTarget.setText(pickInfos.get(0).toName + (pickInfos.size() > 1 ? "等" : ""));
        }
    }
}
