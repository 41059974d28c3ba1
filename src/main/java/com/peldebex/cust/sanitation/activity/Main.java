/*
 * Main screen after login: a ViewPager of four fragment tabs driven by a bottom bar, a custom
 * action bar showing user, role and company, a left navigation drawer listing activities plus
 * logout, and a scan button that opens the route of a job running now. onCreate wires views in a
 * fixed order, because the action bar must exist before the pager's first select call writes the
 * title. State is shared through Global: login info, roles, cached common info with jobs and
 * tasks, and the unread count. Logout deletes the server session asynchronously and, whatever the
 * result, clears local state and restarts at Login.
 */
package com.peldebex.cust.sanitation.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Company;
import com.peldebex.cust.sanitation.entity.Job;
import com.peldebex.cust.sanitation.entity.JobTask;
import com.peldebex.cust.sanitation.entity.Role;
import com.peldebex.cust.sanitation.frags.CaptureFrag;
import com.peldebex.cust.sanitation.frags.Home;
import com.peldebex.cust.sanitation.image.CircleTransformation;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.PreferenceUtils;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Main extends BaseActivity {

    private static final String TAG = Main.class.getSimpleName();

    /**
     * Drawer list adapter; created in setNavigation and refreshed by toggleDrawer each time a
     * drawer opens.
     */
    private NavAdapter adapter;

    /**
     * Drawer entries in display order; the last one is treated as logout by its position, not by
     * its target.
     */
    private ArrayList<Action> actions;

    private ViewPager vpMain;
    private LinearLayout llHome;
    private LinearLayout llMsg;
    private LinearLayout llScan;
    private LinearLayout llRecommend;
    private LinearLayout llMine;

    private ImageView ivHome;
    private ImageView ivMsg;
    private ImageView ivRecommend;
    private ImageView ivMine;

    private TextView tvHome;
    private TextView tvMsg;
    private TextView tvRecommend;
    private TextView tvMine;
    private TextView tvUser;
    private TextView tvTitle;
    private TextView tvCompany;

    private DrawerLayout drawer;
    private ProgressDialog dialog;

    /**
     * Bottom tab icons and labels, index-aligned with pager pages 0 to 3 (Home, Msg, CaptureFrag,
     * Mine); the scan button has no entry here because it is not a page.
     */
    private ImageView[] imageViews;
    private TextView[] textViews;

    private HttpEngine engine = HttpEngine.getEngine();

    /**
     * Zero-padded 24-hour text, so comparing two formatted strings gives the same order as
     * comparing the times of day, e.g. "09:05" sorts before "17:30".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ADJUST_PAN pans the window instead of resizing it when the keyboard shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_main);
        // findViews must run first, since setActionBar, initPager and the scan handler all use the
        // fields it fills; setActionBar then precedes initPager because initPager ends with
        // select, which writes tvTitle.
        findViews();
        setActionBar();
        initPager();
        // setNavigation creates the adapter that toggleDrawer refreshes, so the drawer must not be
        // toggled before this point.
        setNavigation();

        // Both lists are requested for the user's company with no callback; what happens to the
        // results is left to HttpEngine.
        engine.listAllSubs(Global.loginInfo.getUserInfo().getCompanyId(), null);
        engine.listAllDeparts(Global.loginInfo.getUserInfo().getCompanyId(), null);
    }

    // 将onActivityResult传到子Fragment中
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every fragment currently held by the support manager receives the result, whichever one
        // started the request, so each fragment must filter by requestCode itself.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null && !fragments.isEmpty()) {
                for (Fragment fragment : fragments) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Location updates are stopped before the base class teardown.
        Global.stopLocate();

        super.onDestroy();
    }



    private void setNavigation() {

        // List order is drawer order; logout must stay last because the click handler finds it by
        // position, and its null target means no activity is started.
        actions = new ArrayList<>();
        actions.add(new Action(R.drawable.mine, getString(R.string.mine), Mine.class));
        actions.add(new Action(R.drawable.ic_about, getString(R.string.about), About.class));
        actions.add(new Action(R.drawable.ic_msg, getString(R.string.msg_center), Msg.class));
        actions.add(new Action(R.drawable.marker_green, getString(R.string.location), Location.class));
        actions.add(new Action(R.drawable.ic_logout, getString(R.string.logout), null));

        RecyclerView rvNav = findViewById(R.id.rv_nav);
        rvNav.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NavAdapter();
        rvNav.setAdapter(adapter);
    }


    private void setActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Inflated without a parent, then installed as the custom action bar view below.
            View root = getLayoutInflater().inflate(R.layout.action_main, null, false);
            ImageView ivNav = root.findViewById(R.id.iv_nav);
            tvUser = root.findViewById(R.id.tv_user);
            tvTitle = root.findViewById(R.id.tv_title);
            tvCompany = root.findViewById(R.id.tv_company);

            // Tapping the avatar toggles the left (start) drawer.
            ivNav.setOnClickListener(v -> toggleDrawer(true));

            // 加载用户头像
            Picasso.with(getApplicationContext())
                    .load(Global.makeUrl(Global.loginInfo.getUserInfo().getAvatar()))
                    .error(R.drawable.ic_nav)
                    .transform(new CircleTransformation())
                    .into(ivNav);

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(root);

            // Company name is fetched asynchronously and written through postViewTask; a null
            // company leaves the label unchanged.
            engine.requestCompanyInfo(Global.loginInfo.getUserInfo().getCompanyId(), company -> {
                if (company != null) {
                    postViewTask(() -> tvCompany.setText(company.name));
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Role is looked up by the user's role id; a missing entry shows the unknown string
        // instead of failing.
        Role role = Global.roles.get(Global.loginInfo.getUserInfo().getRoleId());
        String desc;
        if (role == null) {
            desc = getString(R.string.unknown);
        } else {
            desc = role.name;
        }
        if (DEBUG) {
            if (role == null) {
                Log.w(TAG, "Get user role info failed! Role id in user: " + Global.loginInfo.getUserInfo().getRoleId());
            }
        }

        tvUser.setText(String.format(Locale.getDefault(), getString(R.string.user_and_role),
                Global.loginInfo.getUserInfo().getName(), desc));

        // A cached company fills the label at once on each resume, without waiting for the request
        // made in setActionBar.
        Company company = engine.getCacheCompany(Global.loginInfo.getUserInfo().getCompanyId());
        if (company != null) {
            tvCompany.setText(company.name);
        }
    }

    private void initPager() {
        // Bottom bar order equals page order; llScan is not among these and has its own handler in
        // findViews.
        LinearLayout[] layouts = new LinearLayout[]{ llHome, llMsg, llRecommend, llMine };

        // FragmentPagerAdapter calls getItem only when a page has no fragment yet, so each tab
        // fragment is created once and then reused by the manager.
        vpMain.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return layouts.length;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                switch (position) {
                    case 0:
                        fragment = new Home();
                        break;

                    case 1:
                        fragment = new com.peldebex.cust.sanitation.frags.Msg();
                        break;

                    case 2:
                        fragment = new CaptureFrag();
                        break;

                    // Position 3, and any other position, yields the Mine tab.
                    default:
                        fragment = new com.peldebex.cust.sanitation.frags.Mine();
                }

                return fragment;
            }
        });

        // Swipes and tab taps both end here, keeping the tab highlight and title in step with the
        // visible page.
        vpMain.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });

        // page copies i because the lambda needs an effectively final value; tapping tab i shows
        // page i.
        for (int i = 0; i < layouts.length; i++) {
            final int page = i;
            layouts[i].setOnClickListener(v -> vpMain.setCurrentItem(page));
        }

        // 初始化选择项
        select(vpMain.getCurrentItem());
    }

    /**
     * 更改选择项
     * @param position 选择项位置
     */
    private void select(int position) {
        // Exactly one tab ends up selected, which drives the selected look of its icon and text;
        // position must be 0 to 3, the range of both arrays.
        for (int i = 0; i < imageViews.length; i++) {
            imageViews[i].setSelected(i == position);
            textViews[i].setSelected(i == position);
        }

        tvTitle.setText(textViews[position].getText());
    }


    private void findViews() {
        vpMain = findViewById(R.id.vp_main);

        llHome = findViewById(R.id.ll_home);
        ivHome = findViewById(R.id.iv_home);
        tvHome = findViewById(R.id.tv_home);

        llMsg = findViewById(R.id.ll_msg);
        ivMsg = findViewById(R.id.iv_msg);
        tvMsg = findViewById(R.id.tv_msg);

        llScan = findViewById(R.id.ll_scan);

        llRecommend = findViewById(R.id.ll_recommend);
        ivRecommend = findViewById(R.id.iv_recommend);
        tvRecommend = findViewById(R.id.tv_recommend);

        llMine = findViewById(R.id.ll_mine);
        ivMine = findViewById(R.id.iv_mine);
        tvMine = findViewById(R.id.tv_mine);

        drawer = findViewById(R.id.drawer);

        imageViews = new ImageView[] { ivHome, ivMsg, ivRecommend, ivMine };
        textViews = new TextView[] { tvHome, tvMsg, tvRecommend, tvMine };

        // Opens the route for the first task in Global.commInfo.jobTasks that is running now and
        // has a matching job, passing both as JSON extras. Missing info or an empty task list
        // stops with a toast; if no task qualifies, a toast is shown and MyProject opens instead.
        llScan.setOnClickListener(v -> {
                    if (Global.commInfo == null) {
                        UiUtils.toast("获取用户信息失败!");
                        return;
                    }
                    if (Global.commInfo.jobTasks == null || Global.commInfo.jobTasks.isEmpty()) {
                        UiUtils.toast("暂无作业信息!");
                        return;
                    }

                    // Tasks are tried in list order; a running task without a matching job is
                    // skipped silently and the search continues.
                    for (JobTask task : Global.commInfo.jobTasks) {
                        if (isProcessing(task)) {
                            Job job = getJob(task);
                            if (job != null) {
                                // 启动作业路线界面
                                Intent intent = new Intent(this, Route.class);
                                intent.putExtra("job", HttpEngine.toJson(job));
                                intent.putExtra("task", HttpEngine.toJson(task));
                                startActivity(intent);
                                return;
                            }
                        }
                    }
                    UiUtils.toast("当前时间无作业");
                    startActivity(new Intent(this, MyProject.class));
                }
        );
    }


    /**
     * Finds the job a task belongs to by building a probe Job from the task's company, sub, depart
     * and job ids and calling indexOf, which matches through Job's equals. Returns null when the
     * jobs list is null or nothing equals the probe. Global.commInfo must be non-null, as the scan
     * handler checks first.
     */
    private Job getJob(JobTask task) {
        Job job = null;
        if (Global.commInfo.jobs != null) {
            Job opt = new Job();
            opt.companyId = task.companyId;
            opt.subId = task.subId;
            opt.departId = task.departId;
            opt.jobId = task.jobId;
            int index = Global.commInfo.jobs.indexOf(opt);
            if (index >= 0) {
                job = Global.commInfo.jobs.get(index);
            }
        }
        return job;
    }

    /**
     * Tells whether the current time of day lies inside the task's window; a null task gives
     * false.
     */
    private boolean isProcessing(JobTask task) {
        boolean processing = false;
        if (task != null) {
            // Start values above three days after the epoch are treated as real dates and must
            // fall on today's local calendar day; smaller values count as a bare time of day and
            // skip this date check.
            if (task.startUtc > 3 * DateUtils.DAY_IN_MILLIS) {
                Date today = new Date();
                Date date = new Date(task.startUtc);
                if (today.getYear() != date.getYear()
                        || today.getMonth() != date.getMonth()
                        || today.getDate() != date.getDate()) {
                    return processing;
                }
            }
            // Only HH:mm text is compared, and strictly: with start 08:00 and end 17:00, now 12:30
            // gives true, while exactly 08:00 or 17:00 gives false. Seconds are dropped, so
            // 08:00:59 still reads as 08:00.
            String start = timeFormat.format(task.startUtc);
            String end = timeFormat.format(task.endUtc);
            String now = timeFormat.format(System.currentTimeMillis());

            processing = (now.compareTo(start) > 0) && (now.compareTo(end) < 0);
        }
        return processing;
    }



    /**
     * 切换侧边导航抽屉
     * @param isLeft true - 左侧抽屉, false - 右侧抽屉
     */
    public void toggleDrawer(boolean isLeft) {
        // Does nothing if the drawer view is absent. If the requested side is open it closes;
        // otherwise the other side is closed first so at most one drawer is open.
        if (drawer != null) {
            int gravity = isLeft ? Gravity.START : Gravity.END;
            int another = isLeft ? Gravity.END : Gravity.START;
            if (drawer.isDrawerOpen(gravity)) {
                drawer.closeDrawer(gravity);
            } else {
                if (drawer.isDrawerOpen(another)) {
                    drawer.closeDrawer(another);
                }
                // The message entry's badge reads Global.notReadCount when bound.
                adapter.notifyDataSetChanged();
                drawer.openDrawer(gravity);
            }
        }
    }

    /**
     * One drawer entry: icon resource, label text, and the activity to start, or null for none.
     */
    private class Action {

        int icon;
        String action;
        Class<? extends BaseActivity> target;

        public Action(int icon, String action, Class<? extends BaseActivity> target) {
            this.icon = icon;
            this.action = action;
            this.target = target;
        }
    }

    /**
     * Binds actions to item_nav rows; the message entry can show an unread badge and the last
     * entry asks to confirm logout.
     */
    private class NavAdapter extends RecyclerView.Adapter<VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(getLayoutInflater().inflate(R.layout.item_nav, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            final Action action = actions.get(position);
            holder.tvAction.setText(action.action);
            holder.ivIcon.setImageResource(action.icon);

            // 是否为消息项
            boolean msg = action.icon == R.drawable.ic_msg;

            // Hidden first because holders are recycled and a badge from an earlier binding would
            // otherwise stay visible; with notReadCount 3 the message row shows "(3)".
            holder.tvExtra.setVisibility(View.GONE);
            if (msg && Global.notReadCount > 0) {
                holder.tvExtra.setText(String.format(Locale.getDefault(), "(%d)", Global.notReadCount));
                holder.tvExtra.setVisibility(View.VISIBLE);
            }

            holder.itemView.setOnClickListener(v -> {

                        // Every tap first closes the left drawer, which is open while this list is
                        // visible, then acts.
                        toggleDrawer(true);

                        // 退出登录
                        if (position == actions.size() - 1) {
                            new AlertDialog.Builder(Main.this)
                                    .setMessage(R.string.sure_to_logout)
                                    .setNegativeButton(android.R.string.cancel, (dlg, which) -> dlg.dismiss())
                                    .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                                        dlg.dismiss();
                                        logout();
                                    }).show();
                        } else {
                            // A null target starts nothing.
                            if (action.target != null) {
                                startActivity(new Intent(Main.this, action.target));
                            }
                        }
                    }
            );
        }

        @Override
        public int getItemCount() {
            return actions.size();
        }
    }


    private class VH extends RecyclerView.ViewHolder {

        ImageView ivIcon;
        TextView tvAction;
        TextView tvExtra;

        VH(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_icon);
            tvAction = itemView.findViewById(R.id.tv_action);
            tvExtra = itemView.findViewById(R.id.tv_extra);
        }
    }

    /**
     * Shows a non-cancelable progress dialog, created once and reused, then sends an async DELETE
     * to the session URL built from the user id and access token, with the token also in the JSON
     * body.
     */
    private void logout() {
        if (dialog == null) {
            dialog = new ProgressDialog(this);
        }

        dialog.setMessage(getString(R.string.logging_out));
        dialog.setCancelable(false);
        dialog.show();

        String url = String.format("https://api.vendor.example/ci/user/users/%s/sessions/%s",
                Global.loginInfo.getUserId(), Global.loginInfo.getAccessToken());
        // The debug log masks the token as *** in the printed URL.
        if (DEBUG) {
            Log.i(TAG, "退出登录地址: " + String.format("https://api.vendor.example/ci/user/users/%s/sessions/%s",
                    Global.loginInfo.getUserId(), "***"));
        }

        RequestBody body = RequestBody.create(HttpEngine.JSON, "{\"accessToken\": \"" + Global.loginInfo.getAccessToken() + "\"}");

        Request request = new Request.Builder()
                .url(url)
                .delete(body)
                .build();

        // Both outcomes call onLogout, so the local session ends even when the server is
        // unreachable or rejects the request; onResponse closes the response to release its
        // connection.
        engine.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onLogout();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
                onLogout();
            }
        });
    }

    /**
     * 退出登录
     */
    public void onLogout() {
        // Work goes through postViewTask because OkHttp delivers callbacks on its own background
        // threads. It removes the stored account, clears Global and dismisses the dialog; unless
        // this activity is already destroyed, Login starts with NEW_TASK and CLEAR_TASK, which
        // removes this activity and the rest of the back stack.
        postViewTask(() -> {
            PreferenceUtils.removeString("account");
            Global.clear();
            if (dialog != null) {
                dialog.setCancelable(true);
                dialog.dismiss();
            }
            if (!isDestroy()) {
                startActivity(new Intent(Main.this, Login.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
    }
}
