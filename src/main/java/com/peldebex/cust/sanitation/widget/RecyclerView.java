/*
 * Both constructors add one scroll listener. That listener calls the OnLoad callback when a
 * downward scroll leaves no more room below.
 */
package com.peldebex.cust.sanitation.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * A RecyclerView that tells its listener when it is scrolled to its end, to load more.
 */
public class RecyclerView extends android.support.v7.widget.RecyclerView {
    /**
     * Null until setOnLoad is called; while it is null, reaching the end does nothing.
     */
    private OnLoad onLoad;

    public RecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(android.support.v7.widget.RecyclerView view, int dx, int dy) {
                // dy > 0 limits this to scrolls toward the end. The check passes on every such
                // scroll event at the bottom, so the listener may be called more than once and
                // should guard against repeated loads.
                if (dy > 0 && !view.canScrollVertically(1) && onLoad != null) {
                    onLoad.onLoad();
                }
            }
        });
    }

    public void setOnLoad(OnLoad onLoad) {
        this.onLoad = onLoad;
    }

    public interface OnLoad {
        void onLoad();
    }
}
