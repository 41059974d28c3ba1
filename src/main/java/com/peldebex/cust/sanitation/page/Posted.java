/*
 * Shows a pull-to-refresh list of the messages the user has sent. It loads once on construction
 * and again on each swipe, using a GET request that carries the user id and access token. A reply
 * with a "messages" array is parsed into Message objects, stored in Global.sentList and pushed
 * into the adapter on the main thread. Every view change goes through postViewTask, so replies
 * that arrive after onDestroy do not touch the views.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;

import com.peldebex.cust.sanitation.adapter.MsgAdapter;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Message;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.UiUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class Posted extends RefreshRecycler {
    private static final String TAG = Posted.class.getSimpleName();
    private final MsgAdapter adapter;

    public Posted(Context ctx, ViewGroup container) {
        super(ctx, container);
        srl.setOnRefreshListener(() -> {
            // The spinner is switched on here and switched off by every branch of the reply.
            srl.setRefreshing(true);
            request();
        });
        // The adapter starts from the cached Global.sentList, so the last loaded list shows until
        // the request returns.
        adapter = new MsgAdapter(ctx, Global.sentList, true);
        recycler.setAdapter(adapter);
        // The first load starts right away, without a swipe.
        request();
    }

    private void request() {
        WeakReference<SwipeRefreshLayout> weak = new WeakReference<>(srl);
        WeakReference<MsgAdapter> weakAdapter = new WeakReference<>(adapter);
        // The token goes into the query string as JSON text in a body parameter.
        String url = String.format(Locale.getDefault(), "https://api.sanitation.example/ci/user/from/%s?body={\"accessToken\":\"%s\"}", Global.userId(), Global.token());
        HttpEngine.getEngine().newCall(new Request.Builder()
                .url(url)
                .get()
                .build())
                .enqueue(new HttpEngine.SimpleCallback(false) {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        super.onFailure(call, e);
                        // A network failure also stops the spinner, through the destroyed-page
                        // check.
                        postViewTask(() -> srl.setRefreshing(false));
                    }

                    @Override
                    public void onResponse(JSONObject result) {
                        // Every reply ends the refresh; only a messages array replaces the list.
                        if (result == null) {
                            UiUtils.toast("请求已发送消息列表失败!");
                            postViewTask(() -> srl.setRefreshing(false));
                        } else {
                            JSONArray messages = result.optJSONArray("messages");

                            if (messages != null) {
                                // Parsing runs on the callback's thread, so only the assignment
                                // and the view updates are posted to the main thread.
                                ArrayList<Message> sentList = HttpEngine.parseList(messages, Message.class);
                                postViewTask(() -> {
                                    // The shared cache is replaced on the main thread, so a Posted
                                    // page built later starts from this list.
                                    Global.sentList = sentList;
                                    SwipeRefreshLayout layout = weak.get();
                                    if (layout != null) {
                                        layout.setRefreshing(false);
                                    }
                                    MsgAdapter adapter = weakAdapter.get();
                                    if (adapter != null) {
                                        adapter.update(sentList);
                                    }
                                });
                            } else {
                                postViewTask(() -> srl.setRefreshing(false));
                            }
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
