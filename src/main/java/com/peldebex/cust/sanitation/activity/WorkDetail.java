/*
 * Shows a week of job-task history for one vehicle or one person, fetched from a statistics
 * endpoint and grouped by calendar day. onCreate reads the mode and id from the intent, then
 * request() builds the query, parses the tasks and their lookup maps, and buckets the tasks into
 * TimeNode objects keyed by day. update() flattens those buckets into dataList on the view thread,
 * and the Adapter picks a layout for each row by its type. Binding a task row may start further
 * lookups for user info, department or route addresses; these write their answers into the task
 * and redraw its row.
 */
package com.peldebex.cust.sanitation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Area;
import com.peldebex.cust.sanitation.entity.Department;
import com.peldebex.cust.sanitation.entity.Job;
import com.peldebex.cust.sanitation.entity.JobTask;
import com.peldebex.cust.sanitation.entity.SimpleUser;
import com.peldebex.cust.sanitation.entity.SubCompany;
import com.peldebex.cust.sanitation.entity.Vehicle;
import com.peldebex.cust.sanitation.utils.BdMapUtil;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.custom.sanitation.R;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

public class WorkDetail extends CommAction{
    private static final String TAG = WorkDetail.class.getSimpleName();

    /**
     * Flat row list shared by update() and the Adapter: for each day, first the day string, then
     * the Integer 0 that marks the column-header row, then that day's tasks.
     */
    private List<Object> dataList = new ArrayList<>();
    private Adapter adapter = new Adapter();
    private SwipeRefreshLayout srl;
    private TextView tvTarget;
    private RecyclerView rvList;
    private TextView tvListName;
    /**
     * 是否是查看车辆的作业历史
     */
    private boolean isVehicle = true;
    /**
     * Only the id that matches isVehicle is read from the intent; the other stays null.
     */
    private String vehicleId = null;
    private String userId = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        Intent intent = getIntent();

        // Defaults to true, so an intent without this extra opens vehicle mode and reads
        // vehicleId.
        isVehicle = intent.getBooleanExtra("isVehicle", true);

        if (isVehicle) {
            vehicleId = intent.getStringExtra("vehicleId");
        } else {
            userId = intent.getStringExtra("userId");
        }

        // isVehicle is already set at this point, so getTitleText returns the title for the right
        // mode whenever it is called from here on.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_work_detail);

        tvListName = findViewById(R.id.tv_list_name);
        tvTarget = findViewById(R.id.tv_target);
        tvTarget.setText(intent.getStringExtra("target"));
        srl = findViewById(R.id.srl);
        rvList = findViewById(R.id.rv_list);
        rvList.setAdapter(adapter);
        rvList.setLayoutManager(new LinearLayoutManager(this));

        // Pull-to-refresh reruns the same request; the spinner is turned off by update() or by the
        // failure branch of the callback.
        srl.setOnRefreshListener(() -> {

            srl.setRefreshing(true);
            request();
        });

        request();
    }

    /**
     * Day key for grouping; the year-month-day pattern is zero-padded, so comparing these strings
     * as text puts an earlier day before a later one.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * The time range is the last seven days: 24*3600*1000*7 = 604,800,000 ms, which fits in an
     * int, so the int product does not overflow before it is subtracted from the long now.
     */
    private void request() {

        long now = System.currentTimeMillis();

        String body = "{\n" +
                "    \"accessToken\": \"" + Global.token() + "\",\n" +
                "    \"range\": {\n" +
                "      \"start\":" + (now - (24 * 3600 * 1000 * 7)) + ",\n" + //一周前的时间
                "      \"end\":" + now + "\n" +
                "    },\n" +
                "    \"requires\": {\n" +
                "      \"ranks\": true,\n" +
                "      \"users\": true,\n" +
                "      \"vehicles\": true,\n" +
                "      \"recentUsed\": true\n" +
                "    }\n" +
                "  }";

        // Chooses the vehicle or user path together with its id, and inserts the JSON body as-is
        // as the body query value.
        String url = String.format(Locale.getDefault(),
                isVehicle ? "https://api.sanitation.example/ci/statistic/vehicles/%s/jobHistories?body=%s" :
                        "https://api.sanitation.example/ci/statistic/users/%s/jobHistories?body=%s",
                isVehicle ? vehicleId : userId, body);

        if (DEBUG) Log.d(TAG, "请求作业任务历史纪录: " + (isVehicle ? vehicleId : userId));

        HttpEngine.getEngine()
                .newCall(new Request.Builder().url(url).get().build())
                .enqueue(new HttpEngine.SimpleCallback(true) {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network errors are passed on as onResponse(null), so they share the
                        // null-result branch below.
                        super.onFailure(call, e);
                        onResponse(null);
                    }

                    @Override
                    public void onResponse(JSONObject result) {


                        // A failed request keeps the rows shown and only stops the spinner.
                        if (result == null) {
                            postViewTask(() -> srl.setRefreshing(false));
                            if (DEBUG)
                                Log.d(TAG, "获取作业历史失败！" + (isVehicle ? ("车辆id: " + vehicleId) : ("用户id: " + userId)));
                        } else {
                            // optJSONArray and optJSONObject return null when the key is absent.
                            ArrayList<JobTask> tasks = HttpEngine.parseList(result.optJSONArray("history"), JobTask.class);
                            Map<String, SimpleUser> userMap = HttpEngine.parseMap(result.optJSONObject("userMap"), SimpleUser.class);

                            Map<String, SubCompany> subMap = HttpEngine.parseMap(result.optJSONObject("subMap"), SubCompany.class);
                            Map<String, Department> departMap = HttpEngine.parseMap(result.optJSONObject("departMap"), Department.class);
                            Map<String, Vehicle> vehMap = HttpEngine.parseMap(result.optJSONObject("vehMap"), Vehicle.class);
                            Map<String, Job> jobMap = HttpEngine.parseMap(result.optJSONObject("jobMap"), Job.class);

                            if (DEBUG) Log.d(TAG, "获取到用户map: " + userMap);
                            if (DEBUG) Log.d(TAG, "获取到subMap: " + subMap);
                            if (DEBUG) Log.d(TAG, "获取到departMap: " + departMap);
                            if (DEBUG) Log.d(TAG, "获取到jobMap: " + jobMap);


                            // An empty history clears the list through update(), which also stops
                            // the spinner.
                            if (tasks == null || tasks.isEmpty()) {

                                toast("暂无记录");
                                update(new ArrayList<>());
                            } else {

                                if (DEBUG)
                                    Log.i(TAG, "获取作业任务历史纪录: " + result.toString());

                                // Groups the tasks by the day their start time falls on; a
                                // TimeNode is created for the first task of each day, and tasks
                                // keep the server's order within that day.
                                HashMap<String, TimeNode> map = new HashMap<>();

                                for (JobTask task : tasks) {

                                    // Links each task to the lookup entries by id; an id missing
                                    // from a map leaves the field null, and onBindViewHolder later
                                    // fetches the user and the department but leaves the vehicle
                                    // blank.
                                    task.depart = departMap.get(task.departId);
                                    task.simpleUser = userMap.get(task.userId);
                                    task.sub = subMap.get(task.subId);
                                    task.job = jobMap.get(task.jobId);
                                    task.vehicle = vehMap.get(task.pId);


                                    String time = dateFormat.format(task.start);

                                    TimeNode timeNode = map.get(time);

                                    if (timeNode == null) {
                                        timeNode = new TimeNode(time);
                                        map.put(time, timeNode);
                                    }

                                    timeNode.taskList.add(task);
                                }

                                // A HashMap has no order, so the buckets are sorted by
                                // TimeNode.compareTo, ascending by day key.
                                List<TimeNode> timeNodeList = new ArrayList<>(map.values());
                                Collections.sort(timeNodeList);
                                update(timeNodeList);

                            }
                        }
                    }
                });
    }

    /**
     * Replaces all rows on the view thread and redraws the whole list. Example: two days with two
     * tasks and one task give seven rows: day, 0, task, task, day, 0, task.
     */
    private void update(List<TimeNode> timeNodeList) {

        postViewTask(() -> {

            dataList.clear();

            for (TimeNode timeNode : timeNodeList) {

                dataList.add(timeNode.time);
                dataList.add(0);
                dataList.addAll(timeNode.taskList);
            }

            if (DEBUG) Log.d(TAG, "最终的任务列表: " + dataList);

            adapter.notifyDataSetChanged();
            srl.setRefreshing(false);
        });
    }

    /**
     * View type 1 is a day string (item_time, TimeHolder); every other row, whether the 0 header
     * marker or a task, is type 0 and shares item_work and VH.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Formats the start–end span of each task for the first column.
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(WorkDetail.this);

            View view = inflater.inflate(viewType == 0 ? R.layout.item_work : R.layout.item_time, parent, false);

            return viewType == 0 ? new VH(view) : new TimeHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


            if (holder instanceof TimeHolder) {

                TimeHolder timeH = (TimeHolder) holder;

                timeH.tvTime.setText((String) dataList.get(position));
            } else if (holder instanceof VH) {

                VH h = (VH) holder;
                Object data = dataList.get(position);


                if (data instanceof JobTask) {//如果当前是作业工作记录

                    JobTask task = (JobTask) data;

                    // A recycled holder may still show another row's texts; the columns not yet
                    // resolved for this task stay empty until their answers redraw the row.
                    h.tv1.setText(null);
                    h.tv2.setText(null);
                    h.tv3.setText(null);
                    // The first column shows the task's start and end times as a pair of
                    // hour:minute values.
                    h.tv0.setText(MessageFormat.format("{0}-{1}",
                            timeFormat.format(task.start), timeFormat.format(task.end)));

                    // A person's work shows the vehicle in this column, a vehicle's work the
                    // driver.
                    if (!isVehicle) {
                        if (task.vehicle != null)
                            h.tv1.setText(task.vehicle.license);
                    } else if (task.simpleUser == null && task.userInfo == null) {//name和phone为空时就去请求一下

                        HttpEngine.getEngine().requestUserInfo(task.userId, info -> postViewTask(() -> {

                            task.userInfo = info;

                            // RecyclerView throws if notifyItemChanged is called while it is
                            // computing a layout, so the refresh is skipped in that case, and
                            // when a refresh has since rebuilt the list without the task.
                            if (dataList.contains(task) && !rvList.isComputingLayout()) notifyItemChanged(dataList.indexOf(task));

                        }));

                    } else {
                        // The user entry from the history response takes priority over separately
                        // fetched user info.
                        String name = task.simpleUser != null ? task.simpleUser.name : task.userInfo.name;
                        String phone = task.simpleUser != null ? task.simpleUser.phone : task.userInfo.phone;

                        h.tv1.setText(MessageFormat.format("{0}{1}", name, phone));
                    }

                    if (task.depart != null) {
                        h.tv2.setText(task.depart.name);
                    } else {
                        // A department missing from departMap is looked up by company, sub-company
                        // and department ids, stored on the task, and the row is then redrawn.
                        HttpEngine.getEngine().requestDepart(task.companyId, task.subId, task.departId, (depart -> {

                            postViewTask(() -> {

                                task.depart = depart;
                                if (dataList.contains(task) && !rvList.isComputingLayout()) notifyItemChanged(dataList.indexOf(task));
                            });

                        }));
                    }

                    // The location column uses the cached address pair once both ends are
                    // resolved; otherwise it starts resolving them from the job's route.
                    if (task.startPoint != null && task.endPoint != null) {

                        h.tv3.setText(MessageFormat.format("{0}--{1}", task.startPoint, task.endPoint));
                    } else {

                        if (task.job != null) {//如果当前任务获取到了作业线路

                            ArrayList<Area> areaList = task.job.getAreaList();

                            if (areaList != null && !areaList.isEmpty()) {

                                // The start is the first point of the first area and the end is
                                // its last point; a single-point area gives both addresses from
                                // the same coordinates.
                                List<Area.Point> points = areaList.get(0).points;

                                if (points != null && !points.isEmpty()) {

                                    Area.Point startP = points.get(0);
                                    Area.Point endP = points.get(points.size() - 1);

                                    LatLng start = new LatLng(startP.lat, startP.lng);

                                    // The two address lookups are chained, so the end is converted
                                    // only after the start answers. Because both must be non-null
                                    // to show text, a rebind in between starts the lookups again.
                                    BdMapUtil.latlngToAddress(start, value -> {

                                        task.startPoint = value;

                                        LatLng end = new LatLng(endP.lat, endP.lng);

                                        BdMapUtil.latlngToAddress(end, endValue -> {

                                            task.endPoint = endValue;

                                            postViewTask(() -> {

                                                // indexOf gives -1 when a refresh has since dropped
                                                // the task, so this check does the same job as the
                                                // contains() checks above.
                                                int index = dataList.indexOf(task);

                                                if (index >= 0 && !rvList.isComputingLayout())
                                                    notifyItemChanged(index);
                                            });
                                        });
                                    });
                                }
                            }


                        }

                    }


                } else {//如果当前是表头行

                    // Reached by the Integer 0 marker rows: column titles, where the second column
                    // reads driver in vehicle mode and vehicle in person mode.
                    h.tv0.setText(R.string.time_);
                    h.tv1.setText(isVehicle ? R.string.driver : R.string.vehicle);
                    h.tv2.setText(R.string.project);
                    h.tv3.setText(R.string.location);
                }
            }


        }

        @Override
        public int getItemViewType(int position) {

            Object o = dataList.get(position);

            // Only day keys are stored as Strings in dataList, so everything else uses the
            // work-row layout.
            return o instanceof String ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    /**
     * Holds the four columns of a work or header row: time span, driver or vehicle, project
     * (department) and location.
     */
    private class VH extends RecyclerView.ViewHolder {

        TextView tv0;
        TextView tv1;
        TextView tv2;
        TextView tv3;

        public VH(View itemView) {
            super(itemView);

            tv0 = itemView.findViewById(R.id.tv0);
            tv1 = itemView.findViewById(R.id.tv1);
            tv2 = itemView.findViewById(R.id.tv2);
            tv3 = itemView.findViewById(R.id.tv3);
        }

    }

    private class TimeHolder extends RecyclerView.ViewHolder {

        private TextView tvTime;

        public TimeHolder(View itemView) {
            super(itemView);

            tvTime = itemView.findViewById(R.id.tv_time);
        }
    }

    /**
     * One day bucket; ordering, equality and hash all use only the day string, so they agree with
     * each other.
     */
    private class TimeNode implements Comparable<TimeNode>{

        String time = "";
        List<JobTask> taskList = new ArrayList<>();

        public TimeNode(String time) {
            this.time = time;
        }

        @Override
        public int compareTo(@NonNull TimeNode o) {

            return this.time.compareTo(o.time);
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeNode timeNode = (TimeNode) o;

            return time != null ? time.equals(timeNode.time) : timeNode.time == null;
        }

        @Override
        public int hashCode() {
            return time != null ? time.hashCode() : 0;
        }
    }

    @NonNull
    @Override
    public String getTitleText() {
        // The screen title follows the mode set from the intent in onCreate.
        return getString(isVehicle ? R.string.check_vehicles : R.string.person_management);
    }
}
