/*
 * Shows two tabs in a ViewPager tied to a TabLayout. Each tab is backed by a Page that the adapter
 * creates on first use and caches by position. destroyItem only detaches a page's view, so a tab
 * that comes back reuses the same page. When the activity is destroyed, every cached page is
 * destroyed before the superclass runs.
 */
package com.peldebex.cust.sanitation.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.peldebex.cust.sanitation.page.Page;
import com.peldebex.cust.sanitation.page.Statistics;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;

import java.util.HashMap;

/**
 * Statistics by vehicle (tab 0) and by person (tab 1).
 */
public class DataCenter extends CommAction {
    private Adapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency);
        TabLayout tabs = findViewById(R.id.tabs);
        ViewPager pager = findViewById(R.id.pager);
        // The adapter is kept in a field so onDestroy can reach its cached pages.
        pager.setAdapter(adapter = new Adapter(this));
        // The tab labels come from the adapter's getPageTitle.
        tabs.setupWithViewPager(pager);
    }

    @Override
    protected void onDestroy() {
        // Only pages created so far are in the map, so a tab that was never shown has nothing to
        // destroy.
        for (Page page : adapter.map.values()) {
            page.onDestroy();
        }
        super.onDestroy();
    }

    @NonNull
    @Override
    public String getTitleText() {
        return getString(R.string.data_center);
    }

    private static class Adapter extends PagerAdapter {
        private HashMap<Integer, Page> map = new HashMap<>();
        private Context ctx;

        Adapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the Page rather than its view, so the pager matches a view
            // to a page through the page's root.
            return view == ((Page) object).getRoot();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Page page = map.get(position);
            if (page == null) {
                // The last argument is true for tab 0 and false for tab 1.
                page = new Statistics(ctx, container, position == 0);
                map.put(position, page);
            }
            // A cached page's root was removed from the container in destroyItem, so it can be
            // added again here.
            container.addView(page.getRoot());
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page stays in the map and is not destroyed here; only the activity's onDestroy
            // destroys pages.
            container.removeView(((Page) object).getRoot());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return UiUtils.getString(position == 0 ? R.string.vehicle : R.string.person_management);
        }
    }
}
