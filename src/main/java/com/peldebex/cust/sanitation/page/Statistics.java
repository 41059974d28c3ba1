/*
 * Shows recent daily work statistics for one selected vehicle or user, with a vehicle or user
 * picker embedded above a five-column table. Picking an item calls one of the update overloads. If
 * rows for that id are already in dataMap, update fills the adapter and reveals llStat; otherwise
 * request fetches the last eight days. The callback builds a header row, one row per day and a
 * total row, caches them, then posts a task to the main thread that re-runs update if that id is
 * still selected. After onDestroy, postViewTask drops new view tasks.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.entity.VehStat;
import com.peldebex.cust.sanitation.entity.Vehicle;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;

import org.json.JSONObject;

public class Statistics implements Page {
    private static final String TAG = Statistics.class.getSimpleName();
    private final Context ctx;
    protected LinearLayout root;
    /**
     * Bound to the main looper so that table updates from network callbacks run on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    private final boolean isVehicle;
    private final Page page;
    private TextView tvTarget;
    private RecyclerView rvStat;
    private LinearLayout llStat;
    /**
     * Set by onDestroy; postViewTask reads it so no new view work is queued once the page is torn
     * down.
     */
    private boolean isDestroy = false;
    private final Adapter adapter;
    private Vehicle vehicle = null;
    private LoginInfo.UserInfo userInfo = null;
    /**
     * Cache keyed by the target id passed to request; each value is header, daily rows, then
     * total. Nothing here removes entries, so each id is fetched at most once per successful
     * response.
     */
    private HashMap<String, List<String[]>> dataMap = new HashMap<>();

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
    private DecimalFormat df = new DecimalFormat("0.00");

    public Statistics(Context ctx, ViewGroup container, boolean isVehicle) {
        this.isVehicle = isVehicle;
        this.ctx = ctx;
        root = (LinearLayout) LayoutInflater.from(this.ctx).inflate(R.layout.page_statistics, container, false);
        // The vehicle picker is given root as its container, while the user picker gets the outer
        // container.
        if (isVehicle) {
            VehiclePage vp = new VehiclePage(ctx, root);
            vp.setOnCheckedChangeListener(v -> update(v));
            vp.setJump(false);
            page = vp;
        } else {
            UserPage up = new UserPage(ctx, container, true);
            up.setOnlySelectUser(true);
            up.setOnCheckedChangeListener(info -> update(info));
            up.setJump(false);
            page = up;
        }
        llStat = root.findViewById(R.id.ll_stat);
        View pageRoot = page.getRoot();

        // The picker's own layout params are copied if present, and weight 1 lets it take the
        // height left over by the stats block.
        ViewGroup.LayoutParams lp = pageRoot.getLayoutParams();
        LinearLayout.LayoutParams myLp;
        if (lp != null) {
            myLp = new LinearLayout.LayoutParams(lp);
        } else {
            myLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        myLp.weight = 1;
        // Inserting at llStat's index places the picker directly above the statistics block.
        root.addView(pageRoot, root.indexOfChild(llStat), myLp);
        tvTarget = root.findViewById(R.id.tv_target);
        rvStat = root.findViewById(R.id.rv_stat);
        rvStat.setLayoutManager(new LinearLayoutManager(ctx));
        adapter = new Adapter(ctx);
        rvStat.setAdapter(adapter);
    }

    private void update(LoginInfo.UserInfo userInfo) {
        // The selection is stored before any request so that the callback can check the user is
        // still current.
        this.userInfo = userInfo;
        List<String[]> dataList = dataMap.get(userInfo.getUserId());
        if (dataList == null) {
            request(userInfo.userId, false);
        } else {
            adapter.update(dataList);
            // Name and phone are joined with no separator.
            tvTarget.setText(MessageFormat.format("{0}{1}", userInfo.name, userInfo.phone));
            llStat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The isVehicle parameter hides the field; it picks the endpoint and which current selection
     * the callback compares against.
     */
    private void request(String targetId, boolean isVehicle) {
        // range covers the last 8 days
        long now = System.currentTimeMillis();
        String body = "{\n" +
                "    \"accessToken\": \"" + Global.token() + "\",\n" +
                "    \"range\": {\n" +
                "      \"start\":" + (now - 8 * 24 * 60 * 60 * 1000L) + ",\n" +
                "      \"end\":" + now + "\n" +
                "    }\n" +
                "  }";
        String url = String.format(Locale.getDefault(), isVehicle
                ? "https://api.statistics-service.example/ci/statistic/vehicles/%s/recentDaily?body=%s"
                : "https://api.statistics-service.example/ci/statistic/users/%s/recentDaily?body=%s", targetId, body);
        HttpEngine.getEngine().newCall(new Request.Builder().get().url(url).build()).enqueue(new HttpEngine.SimpleCallback(true) {
            @Override
            public void onResponse(final JSONObject result) {
                // A null result only toasts and caches nothing, so selecting the same target again
                // sends a new request.
                if (result == null)
                    UiUtils.toast("暂无数据!");
                else {
                    List<VehStat> vehStats = HttpEngine.parseList(result.optJSONArray("recentDaily"), VehStat.class);
                    VehStat totalStat;
                    // If "total" is missing or fails to parse, a default VehStat is used so that
                    // the total row is still built.
                    try {
                        String total = result.getString("total");
                        totalStat = HttpEngine.fromJson(total, VehStat.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        totalStat = new VehStat();
                    }
                    List<String[]> dstList = new ArrayList<>();
                    String[] head = {"时间", "工作时长", "工作里程", "工作油耗", "油费消耗"};
                    dstList.add(head);
                    for (VehStat vehStat : vehStats) {
                        // Cost is divided by 100 and every number is given two decimals: todayCost
                        // 12345 gives "123.45元", mileage 3.5 gives "3.50KM".
                        String[] data = {dateFormat.format(vehStat.utc), formatWorkTime(vehStat.workTime.today), df.format(vehStat.mileage.today) + "KM", df.format(vehStat.oilVol.today) + "L", df.format(vehStat.oilVol.todayCost / 100d) + "元"};
                        dstList.add(data);
                    }
                    String[] totalRow = {"总计", formatWorkTime(totalStat.workTime.today),
                            df.format(totalStat.mileage.today) + "KM", df.format(totalStat.oilVol.today) + "L",
                            df.format(totalStat.oilVol.todayCost / 100d) + "元"};
                    dstList.add(totalRow);
                    // Cached before posting, so the re-run of update finds the rows and renders
                    // them instead of requesting again.
                    dataMap.put(targetId, dstList);
                    postViewTask(() -> {
                        if (isVehicle) {
                            // Redraws only if this id is still selected; otherwise the rows stay
                            // cached until the target is picked again.
                            if (vehicle != null && vehicle.pId.equals(targetId)) {
                                update(vehicle);
                            }
                        } else if (userInfo != null && userInfo.userId.equals(targetId)) {
                            update(userInfo);
                        }
                    });
                }
            }
        });
    }

    /**
     * Hours count whole days too, so 90,000,000 ms (25 h) yields "25小时00分钟", and
     * 9,000,000 ms yields "02小时30分钟".
     */
    public String formatWorkTime(long ms) {
        int ss = 1000;
        int mi = ss * 60;
        int hh = mi * 60;

        // Integer division truncates each unit: 3,725,000 ms gives hour 1, minute 2 and second 5,
        // returned as "01小时02分钟".
        long hour = ms / hh;
        long minute = (ms - hour * hh) / mi;
        long second = (ms - hour * hh - minute * mi) / ss;

        // Pads with a zero only below 10; hours have no upper limit, so they can run past two
        // digits.
        String strHour = hour < 10 ? "0" + hour : "" + hour;//小时
        String strMinute = minute < 10 ? "0" + minute : "" + minute;//分钟
        String strSecond = second < 10 ? "0" + second : "" + second;//秒
        return strHour + "小时" + strMinute + "分钟";
    }

    @MainThread
    private void update(final Vehicle vehicle) {
        // A null vehicle is ignored, leaving the previous selection and table in place.
        if (vehicle != null) {
            this.vehicle = vehicle;
            List<String[]> dataList = dataMap.get(vehicle.pId);
            if (dataList == null) {
                request(vehicle.pId, true);
            } else {
                adapter.update(dataList);
                tvTarget.setText(vehicle.license);
                llStat.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void postViewTask(Runnable r) {
        // Tasks posted before destruction still run; only later ones are dropped.
        if (!isDestroy)
            handler.post(r);
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    @Override
    public void onDestroy() {
        // The embedded picker is torn down first, then the flag stops further posted view work.
        page.onDestroy();
        isDestroy = true;
    }

    /**
     * Holds the five cells of one row, one for each table column.
     */
    private static class VH extends RecyclerView.ViewHolder {
        TextView tv0;
        TextView tv1;
        TextView tv2;
        TextView tv3;
        TextView tv4;

        public VH(View itemView) {
            super(itemView);
            tv0 = itemView.findViewById(R.id.tv0);
            tv1 = itemView.findViewById(R.id.tv1);
            tv2 = itemView.findViewById(R.id.tv2);
            tv3 = itemView.findViewById(R.id.tv3);
            tv4 = itemView.findViewById(R.id.tv4);
        }
    }

    /**
     * Renders each String[] in dataList as one row, header and total included.
     */
    private static class Adapter extends RecyclerView.Adapter<VH> {
        private List<String[]> dataList = new ArrayList<>();
        private final LayoutInflater inflater;

        Adapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @MainThread
        void update(List<String[]> vehStats) {
            // Copies the rows into the adapter's own list; a null argument clears the table.
            dataList.clear();
            if (vehStats != null)
                dataList.addAll(vehStats);
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(inflater.inflate(R.layout.item_statistic, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            String[] data = dataList.get(position);
            holder.tv0.setText(get(data, 0));
            holder.tv1.setText(get(data, 1));
            holder.tv2.setText(get(data, 2));
            holder.tv3.setText(get(data, 3));
            holder.tv4.setText(get(data, 4));
        }

        private String get(String[] data, int index) {
            // A missing array or a row shorter than five cells shows "-" in the missing positions.
            return data == null || index >= data.length ? "-" : data[index];
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }
}
