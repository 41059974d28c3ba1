/*
 * Hosts the emergency screen: a tab strip linked to a pager of three pages (support, warning,
 * capture list), which `PagerAdapter` creates on demand and caches by position. Event-bus counts
 * for warnings and reports are written into the titles of tabs 1 and 2. An optional "to" intent
 * extra picks the starting page. `refresh` lets callers reload the warning or capture page, but
 * only one the adapter has already created.
 */
package com.peldebex.cust.sanitation.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.peldebex.cust.sanitation.constant.EventBus;
import com.peldebex.cust.sanitation.page.CaptureList;
import com.peldebex.cust.sanitation.page.Page;
import com.peldebex.cust.sanitation.page.Support;
import com.peldebex.cust.sanitation.page.Warning;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;

import java.util.HashMap;

/**
 * 应急处理模块
 */

public class Emergency extends CommAction {
    private ViewPager pager;
    private PagerAdapter adapter;
    private TabLayout tabs;
    private EventBus.Listener listener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency);
        tabs = findViewById(R.id.tabs);
        TabLayout.Tab supportTab = tabs.newTab();
        TabLayout.Tab warningTab = tabs.newTab();
        TabLayout.Tab captureTab = tabs.newTab();

        tabs.addTab(supportTab);
        tabs.addTab(warningTab);
        tabs.addTab(captureTab);

        // Event 1 updates the warning tab count, event 2 the capture tab count
        listener = (event, object) -> postViewTask(() -> {
            if (event == EventBus.WARNING_GET) {
                tabs.getTabAt(1).setText(UiUtils.getString(R.string.warning) + "(" + String.valueOf(object) + ")");
            } else if (event == EventBus.REPORT_GET) {
                tabs.getTabAt(2).setText(UiUtils.getString(R.string.capture_readily) + "("
                        + String.valueOf(object) + ")");
            }
        });
        // One listener instance serves both events, and `onDestroy` must unregister that same
        // reference for each event.
        EventBus.register(EventBus.WARNING_GET, listener);
        EventBus.register(EventBus.REPORT_GET, listener);

        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter = new PagerAdapter(this));
        // `setupWithViewPager` fills the strip from the adapter's `getCount` and `getPageTitle`,
        // so the tab titles shown come from the adapter.
        tabs.setupWithViewPager(pager);

        // Runs after the adapter is set so `setCurrentItem` has pages to select. A null, empty,
        // "supports" or unrecognised value leaves the pager on position 0, and the empty check
        // also keeps a null out of the switch.
        String to = getIntent().getStringExtra("to");
        if (!TextUtils.isEmpty(to)) {
            switch (to) {
                case "supports":

                    break;
                case "exceptions":
                    pager.setCurrentItem(1);
                    break;
                case "report":
                    pager.setCurrentItem(2);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before `super.onDestroy` stops later events from posting title updates to
        // this finished screen.
        EventBus.unregister(EventBus.WARNING_GET, listener);
        EventBus.unregister(EventBus.REPORT_GET, listener);
        super.onDestroy();
    }

    /**
     * `type` must not be null, because switching on a null String throws. "supports" does nothing,
     * and the other two cases refresh a page only if the adapter has already instantiated it;
     * otherwise the call is silently skipped.
     */
    public void refresh(String type) {
        postViewTask(() -> {
            if (null != adapter) {
                switch (type) {
                    case "supports":

                        break;
                    case "exceptions":
                        Page page = adapter.getPage(1);
                        if (null != page && page instanceof Warning) {
                            ((Warning) page).refresh();
                        }
                        break;
                    case "report":
                        Page page1 = adapter.getPage(2);
                        if (null != page1 && page1 instanceof CaptureList) {
                            ((CaptureList) page1).refresh();
                        }
                        break;
                }
            }
        });
    }

    /*
     * @see 应急处理界面适配器
     * */
    public static class PagerAdapter extends android.support.v4.view.PagerAdapter {
        /**
         * Caches pages by position. Entries are added in `instantiateItem` and never removed, so a
         * page keeps its state after the pager detaches its view.
         */
        @SuppressLint("UseSparseArrays")
        private HashMap<Integer, Page> map = new HashMap<>();
        private Context ctx;

        public PagerAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Nullable
        public Page getPage(int page) {
            // Returns null for a position the pager has not yet instantiated.
            return map.get(page);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((Page) object).getRoot();
        }

        @Override
        public Page instantiateItem(ViewGroup container, int position) {
            // A cached page is reused, but its root view is added to the container on every call,
            // because `destroyItem` removed it.
            Page page = map.get(position);

            if (null == page) {
                switch (position) {
                    case 0:
                        page = new Support(ctx, container);
                        break;
                    case 1:
                        page = new Warning(ctx, container);
                        break;
                    case 2:
                    // Any position outside 0 to 2 also yields a `CaptureList`, matching the
                    // default title below.
                    default:
                        page = new CaptureList(ctx, container);
                        break;
                }
                map.put(position, page);
            }

            container.addView(page.getRoot());
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Page page = (Page) object;
            // Only the view is detached; the `Page` stays in the map for reuse.
            container.removeView(page.getRoot());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int tabNameResId;
            switch (position) {
                case 0:
                    tabNameResId = R.string.task_support;
                    break;
                case 1:
                    tabNameResId = R.string.warning;
                    break;
                case 2:
                // Any position other than 0 or 1 gets the capture title.
                default:
                    tabNameResId = R.string.capture_readily;
                    break;
            }
            return UiUtils.getString(tabNameResId);
        }
    }

    @Override
    @NonNull
    public String getTitleText() {
        return getString(R.string.emergency);
    }
}
