/*
 * Shows repair records in tabbed pages and loads them once on creation. Admins get three status
 * tabs, each a RepairPage. Others get a RepairPage of their own repairs plus a RepairRequest page
 * for filing one. request() picks an endpoint by role and parses the response into a MaintainInfo.
 * On the view thread it then stores that in maintainInfo and posts REPAIR_GET, and pages built
 * later are filled from the stored field. Activity results are relayed to the request page created
 * last.
 */
package com.peldebex.cust.sanitation.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.peldebex.cust.sanitation.constant.EventBus;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Company;
import com.peldebex.cust.sanitation.entity.Department;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.entity.Maintain;
import com.peldebex.cust.sanitation.entity.MaintainInfo;
import com.peldebex.cust.sanitation.entity.SubCompany;
import com.peldebex.cust.sanitation.entity.Vehicle;
import com.peldebex.cust.sanitation.page.Page;
import com.peldebex.cust.sanitation.page.RepairPage;
import com.peldebex.cust.sanitation.page.RepairRequest;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Request;

import org.json.JSONObject;

public class RepairManage extends CommAction {

    private static final String TAG = RepairManage.class.getSimpleName();

    /**
     * Starts empty and holds the latest loaded data; every newly built RepairPage is filled from
     * it.
     */
    private MaintainInfo maintainInfo = new MaintainInfo();
    /**
     * Set when the pager builds the request tab; it stays null for admins, whose tabs are all
     * RepairPages.
     */
    private RepairRequest repairRequest = null;

    @Override
    @NonNull
    public String getTitleText() {
        return getString(R.string.repair_manage);
    }

    private Adapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.activity_repair_manage);
        TabLayout tabs = findViewById(R.id.tabs);
        ViewPager vpContent = findViewById(R.id.vp_content);

        vpContent.setAdapter(adapter = new Adapter (this));
        tabs.setupWithViewPager (vpContent);

        request();
    }

    /**
     * The role picks the query: company, sub-company or department vehicles for the three admin
     * roles, or the user's own record otherwise. Roles are compared ignoring case, and a null or
     * unknown role falls to the user branch.
     */
    public void request(){

        String role = Global.getRoleType();

        String url;

        if("companyAdmin".equalsIgnoreCase(role)){
            url = String.format (Locale.getDefault(),"https://api.service.example/ci/maintain/companies/%s/vehicles?body={\"accessToken\": \"%s\"}",Global.loginInfo.userInfo.companyId, Global.token());
        }else if("subAdmin".equalsIgnoreCase(role)){
            url = String.format (Locale.getDefault(),"https://api.service.example/ci/maintain/subCompanies/%s/vehicles?body={\"accessToken\": \"%s\"}", Global.subId(), Global.token());
        }
        else if("departAdmin".equalsIgnoreCase(role)){
            url = String.format (Locale.getDefault(),"https://api.service.example/ci/maintain/departments/%s/vehicles?body={\"accessToken\": \"%s\"}", Global.departId(), Global.token());
        }
        else {
            url = String.format (Locale.getDefault(),"https://api.service.example/ci/maintain/users/%s?body={\"accessToken\": \"%s\"}", Global.loginInfo.userId, Global.token());
        }
        // enqueue returns at once, so onCreate does not wait; pages built before the reply start
        // from the empty MaintainInfo.
        Request request = new Request.Builder().get().url(url).build();
        HttpEngine.getEngine().newCall(request).enqueue(new HttpEngine.SimpleCallback (true){
            @Override
            public void onResponse(JSONObject result) {
                // A null result still posts REPAIR_GET with null, so listeners learn the load
                // ended, while maintainInfo keeps its earlier value.
                if(result == null) { EventBus.post(EventBus.REPAIR_GET, null);if(DEBUG) Log.e(TAG,"请求维修信息失败!");return;}
                // A missing key makes the opt call return null, and that null is passed to the
                // parser as is.
                ArrayList<Maintain> maintains = HttpEngine.parseList(result.optJSONArray("maintains"), Maintain.class);
                HashMap<String, Company> compMap = HttpEngine.parseMap(result.optJSONObject("compMap"), Company.class);
                HashMap<String, SubCompany> subMap = HttpEngine.parseMap(result.optJSONObject("subMap"), SubCompany.class);
                HashMap<String, Department> departMap = HttpEngine.parseMap(result.optJSONObject("departMap"), Department.class);
                HashMap<String, Vehicle> vehMap = HttpEngine.parseMap(result.optJSONObject("vehMap"), Vehicle.class);
                HashMap<String, LoginInfo.UserInfo> userMap = HttpEngine.parseMap(result.optJSONObject("userMap"), LoginInfo.UserInfo.class);
                MaintainInfo info = new MaintainInfo(maintains, compMap, subMap, departMap, vehMap, userMap);
                // The field is assigned and the event posted in one view task, so a page is either
                // built before it and hears the event, or after it and reads the field.
                postViewTask(()-> {maintainInfo = info;EventBus.post(EventBus.REPAIR_GET, info);});
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded only once a request page exists, with every request code passed on unfiltered.
        if(repairRequest != null) repairRequest.onActivityResult(requestCode, resultCode, data);
    }

    private class Adapter extends PagerAdapter {

        private final Context ctx;
        Adapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            // Admin status is read again on each call: three status tabs for admins, two
            // otherwise.
            return Global.isAdmin() ? 3 : 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the Page itself, so a view matches when it is that page's
            // root.
            return view == ((Page) object).getRoot();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Page page;
            // For admins the tab position doubles as the status filter given to RepairPage.
            // Non-admins get the ALL filter on tab 0 and the request form on tab 1.
            if(Global.isAdmin() || position == 0) {
                RepairPage repairPage = new RepairPage(ctx, container, Global.isAdmin() ? position : RepairPage.ALL);
                repairPage.update(maintainInfo);
                page = repairPage;
            }else{
                // Replaces any earlier instance, so activity results reach only the page built
                // last.
                repairRequest = new RepairRequest(ctx, container);
                page = repairRequest;
            }

            container.addView(page.getRoot());
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView (((Page) object).getRoot());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Admin titles follow the status order pending, repairing, finished from string
            // resources; non-admin titles are fixed strings.
            return Global.isAdmin() ? UiUtils.getString(position == 0 ? R.string.pending : position == 1 ? R.string.repairing : R.string.finished) : position == 0 ? "我的维修" : "申请维修";
        }
    }
}
