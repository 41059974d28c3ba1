/*
 * Shows either read or unread messages in a list backed by Global's message lists and kept current
 * by two listeners. HttpEngine's OnMsgLoad replaces the adapter contents after a load and stops
 * the spinner; Global.OnMsg adds an incoming message on the read page or removes it on the unread
 * page. Pull-to-refresh and reaching the last row request messages, with Global.msgReqTimes
 * counting pages of 30. onDestroy unregisters both listeners and onResume registers onMsg again.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldebex.cust.sanitation.activity.BaseActivity;
import com.peldebex.cust.sanitation.adapter.MsgAdapter;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.response.OnMsgLoad;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.widget.Decoration;
import com.peldebex.cust.sanitation.widget.RecyclerView;
import com.peldebex.custom.sanitation.R;

public class MsgPage implements Page {
    private static final String TAG = MsgPage.class.getSimpleName();
    private Context ctx;
    private MsgAdapter adapter;
    private HttpEngine engine = HttpEngine.getEngine();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in onDestroy and checked only by postViewTask.
     */
    private boolean isDestroyed = false;
    private SwipeRefreshLayout srl;
    private OnMsgLoad onMsgLoad;
    private Global.OnMsg onMsg;


    public MsgPage(Context ctx, ViewGroup container, boolean read) {
        this.ctx = ctx;
        // The read flag picks both the starting list and the adapter's mode.
        adapter = new MsgAdapter(ctx, read ? Global.readList : Global.unreadList, read);

        // Posted to the main looper, so the adapter and spinner change on the main thread
        // whichever thread delivers the load result.
        onMsgLoad = (messageList, readMsg, unreadMsg) -> handler.post(() -> {
            adapter.update(!read ? unreadMsg : readMsg);
            if (BaseActivity.DEBUG)
                Log.d(TAG, "Refresh finish..." + unreadMsg);
            if (srl != null) {
                srl.setRefreshing(false);
            }
        });
        // A message event grows the read list and shrinks the unread one.
        onMsg = msg -> {
            if (read) {
                adapter.add(msg);
            } else {
                adapter.remove(msg);
            }
        };
        Global.onMsgLsnrs.add(onMsg);
        engine.addOnMsgLoad(onMsgLoad);

        root = LayoutInflater.from(ctx).inflate(R.layout.page_refresh_recycler, container, false);
        RecyclerView rvMsg = root.findViewById(R.id.rv_msg);
        rvMsg.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        rvMsg.setLayoutManager(layoutManager);
        rvMsg.addItemDecoration(new Decoration());


        srl = root.findViewById(R.id.srl);
        // A started request resets msgReqTimes to 2; if none starts, the spinner is stopped at
        // once.
        srl.setOnRefreshListener(() -> {
            boolean ok = engine.requestMessages();
            if (!ok)
                srl.setRefreshing(false);
            else
                Global.msgReqTimes = 2;
        });

        // Load the next page once the last item is visible
        rvMsg.setOnLoad(() -> {
            // msgReqTimes pages of 30 are loaded, so loading more asks for one page more, e.g. 2
            // gives 90 and then 3 gives 120; the counter grows only when a request starts.
            if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                if (engine.requestMessages((Global.msgReqTimes + 1) * 30)) Global.msgReqTimes++;
            }
        });
    }

    private final View root;

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    /**
     * Adds onMsg back to Global's listeners after onDestroy removed it.
     */
    public void onResume() {
        if (onMsg != null) {
            Global.onMsgLsnrs.add(onMsg);
        }
    }

    @Override
    public void onDestroy() {
        engine.removeOnMsgLoad(onMsgLoad);
        isDestroyed = true;
        if (onMsg != null) {
            Global.onMsgLsnrs.remove(onMsg);
        }
    }

    /**
     * Tasks are dropped once onDestroy has run.
     */
    private void postViewTask(Runnable task) {
        if (!isDestroyed) handler.post(task);
    }
}
