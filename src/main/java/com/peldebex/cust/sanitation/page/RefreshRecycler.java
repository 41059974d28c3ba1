/*
 * Base for pages that show a vertical list inside a swipe-to-refresh layout. The constructor
 * inflates the shared layout, gives the list a linear layout manager, and exposes the list and the
 * refresh layout to subclasses. A destroyed flag, set by onDestroy, stops later main-thread posts
 * from postViewTask.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldebex.cust.sanitation.widget.RecyclerView;
import com.peldebex.custom.sanitation.R;

public abstract class RefreshRecycler implements Page {
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected View root;
    protected RecyclerView recycler;
    protected SwipeRefreshLayout srl;
    /**
     * Subclasses must call super.onDestroy for this flag to be set and for their posts to stop.
     */
    private boolean isDestroy = false;

    public RefreshRecycler(Context ctx, ViewGroup container) {
        root = LayoutInflater.from(ctx).inflate(R.layout.page_refresh_recycler, container, false);
        recycler = root.findViewById(R.id.rv_msg);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        recycler.setLayoutManager(layoutManager);
        srl = root.findViewById(R.id.srl);
    }

    /** Posts a task to the main thread unless the page has been destroyed. */
    protected void postViewTask(Runnable r) {
        // Tasks posted before onDestroy still run; only posts made after it are skipped.
        if (!isDestroy) {
            handler.post(r);
        }
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    @Override
    public void onDestroy() {
        isDestroy = true;
    }
}
