/*
 * Shows a job's route on a Baidu map beside the user's live position, and manages which
 * vehicle-usage controls are shown. With a "task" extra it runs in single-task mode. It loads the
 * task's vehicle and speed limit and asks for the latest job history to choose between the scan,
 * stop and hidden states. It then opens or closes a usage record for a QR-scanned vehicle with PUT
 * and POST requests. Without that extra it lists the job's tasks and fills in each task's vehicle
 * and driver asynchronously. Location fixes feed MyLocationListener, which draws the job areas on
 * the first fix, and orientation readings rotate the marker using the cached position.
 */
package com.peldebex.cust.sanitation.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.zxing.activity.CaptureActivity;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Area;
import com.peldebex.cust.sanitation.entity.Department;
import com.peldebex.cust.sanitation.entity.Job;
import com.peldebex.cust.sanitation.entity.JobHistory;
import com.peldebex.cust.sanitation.entity.JobTask;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.entity.Model;
import com.peldebex.cust.sanitation.entity.SubCompany;
import com.peldebex.cust.sanitation.entity.Vehicle;
import com.peldebex.cust.sanitation.utils.BdMapUtil;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.custom.sanitation.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own orientation-sensor listener; registration is tied to onResume and onStop.
 */
public class Route extends CommAction implements SensorEventListener {
    private static final String TAG = Route.class.getSimpleName();

    /**
     * 地图相关
     */
    private MapView mapView;
    private LinearLayout llScan;
    private View tvFinish;
    private BaiduMap baiduMap;
    private MyLocationData locData;
    private RelativeLayout rlVid;
    private RecyclerView rvTask;
    private SensorManager sensorManager;
    private LinearLayout llDetail;
    private TextView tvDetail;

    /**
     * 百度地图定位相关
     */
    private LocationClient locationClient;
    /**
     * Registered with the location client, and also called directly by the locate button to replay
     * the last fix.
     */
    public MyLocationListener myListener = new MyLocationListener();
    /**
     * Last non-null fix received; it stays null until the first fix arrives.
     */
    private BDLocation location;


    private Adapter adapter;

    /**
     * Previous azimuth reading; it is compared with each new reading to filter out small changes
     * in direction.
     */
    private Double lastX = 0.0;
    private int currentDirection = 0;

    /**
     * Cached from each location fix so that onSensorChanged can rebuild MyLocationData with a new
     * direction but the same position and accuracy.
     */
    private double currentLat = 0.0;
    private double currentLon = 0.0;
    private float currentAccracy;
    /**
     * True until a fix is handled; the locate button sets it back to true to force a recenter on
     * the next handled fix.
     */
    private boolean isFirstLoc = true;

    /* 传递参数 */
    private Job job;
    private JobTask task;
    /**
     * Ensures the job areas are drawn only once; later recenters move to the user's position
     * instead.
     */
    private boolean drawed = false;
    /**
     * The open usage record for the current task. It is set by getLatestJob or by a successful
     * bind in postVid, and dropVid needs it to address the record it closes.
     */
    private JobHistory jobHistory;
    /**
     * Request code that links the QR scanner launch to onActivityResult.
     */
    private int SCAN = 100;

    private LinearLayout llBottom;
    private TextView tvStop;
    private TextView tvTime;
    private TextView tvSpeed;
    private TextView tvVehicle;
    private TextView tvRoute;
    HttpEngine engine = HttpEngine.getEngine();
    private TextView tvInfo;
    private ArrayList<JobTask> tasks = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);
        rvTask = findViewById(R.id.rv_task);
        tvDetail = findViewById(R.id.tv_detail);
        rvTask.setLayoutManager(new LinearLayoutManager(this));
        rvTask.setAdapter(adapter = new Adapter(this));
        llDetail = findViewById(R.id.ll_detail);
        tvRoute = findViewById(R.id.tv_route);
        tvTime = findViewById(R.id.tv_time);
        tvSpeed = findViewById(R.id.tv_speed);
        tvVehicle = findViewById(R.id.tv_vehicle);
        tvInfo = findViewById(R.id.tv_info);
        tvInfo.setText(Global.loginInfo.userInfo.name + Global.loginInfo.userInfo.phone);
        String jobString = getIntent().getStringExtra("job");
        // The "job" extra is required; later code uses job without a null check.
        job = HttpEngine.fromJson(jobString, Job.class);

        if (DEBUG) Log.d(TAG, "接收参数: " + jobString);

        // The presence of a "task" extra selects single-task mode; otherwise the job's task list
        // and breadcrumb are shown.
        if (getIntent().hasExtra("task")) {
            String taskString = getIntent().getStringExtra("task");
            if (DEBUG) Log.d(TAG, "接收参数: " + taskString);
            task = HttpEngine.fromJson(taskString, JobTask.class);
        } else {
            // 多作业
            tvDetail.setVisibility(View.VISIBLE);
            // Builds a breadcrumb and skips missing levels: sub "North", no department, job "R3"
            // gives "North/R3".
            SubCompany sub = Global.getSubCompany(job.subId, job.companyId);
            Department depart = Global.getDepartment(job.departId, job.subId, job.companyId);
            StringBuilder builder = new StringBuilder();
            if (sub != null) builder.append(sub.name).append("/");
            if (depart != null) builder.append(depart.name).append("/");
            builder.append(job.name);
            tvDetail.setText(builder.toString());
            rvTask.setVisibility(View.VISIBLE);
        }
        tvTitle.setText(job.name);
        rlVid = findViewById(R.id.rl_vid);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // 地图控件
        mapView = findViewById(R.id.bmapView);
        // 隐藏地图缩放比例尺
        mapView.showScaleControl(false);
        // 隐藏缩放控件
        mapView.showZoomControls(false);
        // 百度地图
        baiduMap = mapView.getMap();
        // 开启定位图层
        baiduMap.setMyLocationEnabled(true);
        baiduMap.setMyLocationConfiguration(
                new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL,
                        true, null));
        // 定位初始化
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType(Global.locateType);
        // Asks for a fix every 1000 ms; each one goes to MyLocationListener.onReceiveLocation.
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setIsNeedLocationDescribe(true);

        locationClient.setLocOption(option);
        locationClient.start();
        // setBottom must run before hideBottom, vidDropped and vidExists, because it assigns
        // llScan, tvStop and tvFinish, which they use.
        setBottom();
        hideBottom();
        if (task != null) {
            // Single-task mode chains three lookups: the latest history decides the control state,
            // then the vehicle fills the labels, then its model supplies the speed limit.
            getLatestJob();
            engine.requestVehicle(task.pId, vehicle -> {
                postViewTask(() -> {
                    task.vehicle = vehicle;
                    // Passing false fills the route, time and vehicle labels without revealing the
                    // detail panel.
                    showDetail(false);
                    engine.requestModels(false, false, models -> {
                        if (models != null) {
                            postViewTask(() -> {
                                if (task.vehicle != null) {
                                    // Models are looked up by the vehicle's modelId; an empty
                                    // speed limit is shown as the placeholder text instead.
                                    Model model = models.get(task.vehicle.modelId);
                                    if (model.prop != null) {
                                        String maxSpeedInJob = model.prop.maxSpeedInJob;
                                        if (TextUtils.isEmpty(maxSpeedInJob)) maxSpeedInJob = "未定义";
                                        tvSpeed.setText("车辆限速: " + maxSpeedInJob + "KM/H");
                                    }
                                }
                            });
                        }
                    });
                });
            });
        } else {
            // Job mode: only the task list is loaded; getLatestJob is never called here, because
            // it reads task fields.
            getTaskInJob();
        }
    }

    /**
     * Fills the detail labels for single-task mode. true reveals the panel, but false leaves its
     * visibility unchanged, so this method never hides it.
     */
    public void showDetail(boolean visible) {
        if (visible) llDetail.setVisibility(View.VISIBLE);
        if (task != null) {
            if (job == null) return;

            ArrayList<Area> areaList = job.getAreaList();
            if (areaList == null || areaList.isEmpty()) return;

            // The route label uses only the first area, from its first point to its last; other
            // areas are ignored here.
            List<Area.Point> points = areaList.get(0).points;
            if (points != null && !points.isEmpty()) {
                Area.Point start = points.get(0);
                Area.Point end = points.get(points.size() - 1);
                LatLng latlng = new LatLng(start.lat, start.lng);
                // The geocoding calls are nested so that the end address is requested only after
                // the start address returns, and the label is set once both are known.
                BdMapUtil.latlngToAddress(latlng, value -> {
                    task.startPoint = value;
                    BdMapUtil.latlngToAddress(new LatLng(end.lat, end.lng), v -> {
                        task.endPoint = v;
                        postViewTask(() -> tvRoute.setText(task.startPoint + "——" + task.endPoint));
                    });
                });

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // Times are formatted as HH:mm in the device's default time zone, for example
                // "08:30~11:00".
                tvTime.setText(getString(R.string.time) + sdf.format(task.startUtc) + "~" + sdf.format(task.endUtc));
                if (task.vehicle != null) {
                    tvVehicle.setText(task.vehicle.modelName + "  " + task.vehicle.license);
                }
            }
        }
    }


    /**
     * Loads the tasks of the current job, then starts a vehicle and driver lookup for each task
     * before handing the list to the adapter.
     */
    private void getTaskInJob() {
        String url = String.format(Locale.getDefault(),
                "https://api.cleanroute.example/ci/job/companies/%s/subCompanies/%s/departments/%s/jobs/%s/jobTasks?body={\"accessToken\":\"%s\"}",
                job.companyId, job.subId, job.departId, job.jobId, Global.token());

        if (DEBUG) Log.d(TAG, "请求作业里的任务: " + job.jobId);

        engine.newCall(new Request.Builder().get().url(url).build()).enqueue(new HttpEngine.SimpleCallback(true) {
            @Override
            public void onResponse(JSONObject result) {
                if (result == null) {
                    Log.e(TAG, "请求作业子任务列表失败!");
                } else {
                    JSONArray jobTasks = result.optJSONArray("jobTasks");
                    // Parsed into a local list; the tasks field of the same name is not touched.
                    ArrayList<JobTask> tasks = HttpEngine.parseList(jobTasks, JobTask.class);

                    // The adapter copies these same JobTask references, so lookups that finish
                    // later fill the objects it displays and only need to trigger a rebind.
                    for (JobTask jobTask : tasks) {
                        requestLicense(jobTask);
                    }

                    // The adapter update is passed through postViewTask instead of being done
                    // inside the network callback.
                    postViewTask(() -> initRecycler(tasks));
                }
            }
        });
    }

    private void initRecycler(ArrayList<JobTask> tasks) {
        adapter.update(tasks);
    }

    /**
     * Decides the control state in single-task mode from the server's most recent job history. A
     * missing or empty list counts as no vehicle bound.
     */
    private void getLatestJob() {
        engine.getLatestJob(result -> {
            if (result == null) {
                if (DEBUG) Log.e(TAG, "请求最近作业信息失败!");
            } else {
                JSONArray arr = result.optJSONArray("jobHistories");
                if (DEBUG) Log.d(TAG, "最近任务: " + arr);

                if (arr == null || arr.length() == 0) {
                    vidDropped();
                } else {
                    JSONObject jobHistoryObj = arr.optJSONObject(0);
                    boolean exist = true;
                    boolean isThis = false;
                    /*
                     * exists: 感应到的 jobHistory 存在
                     * isThis: 当前所在的工作和感应到的是一个任务
                     */
                    if (jobHistoryObj == null) {
                        exist = false;
                    } else {
                        jobHistory = HttpEngine.fromJson(jobHistoryObj.toString(),
                                JobHistory.class);
                        // A history counts as existing only if it parsed, has a jobId and is still
                        // open, meaning end is 0.
                        exist = jobHistory != null && jobHistory.jobId != null && jobHistory.end == 0;

                        // All five ids must match the current task. optString returns "" for a
                        // missing key, so a missing field only matches an empty id.
                        isThis = task.companyId.equals(jobHistoryObj.optString("companyId")) &&
                                task.subId.equals(jobHistoryObj.optString("subId")) &&
                                task.departId.equals(jobHistoryObj.optString("departId")) &&
                                task.jobId.equals(jobHistoryObj.optString("jobId")) &&
                                task.taskId.equals(jobHistoryObj.optString("taskId"));
                    }

                    /*
                     * 感应到作业
                     * 并且当前任务就是最近任务中的作业 --》 显示停止按钮
                     *
                     * 感应不到作业 --》 显示扫二维码图标
                     *
                     * 感应到作业但所在作业和感应作业不一致 --》 隐藏底部
                     */
                    if (exist && isThis) {
                        vidExists();
                    } else if (!exist) {
                        vidDropped();
                    } else {
                        // An open record for a different task: this hides the vid area and the
                        // finish button, but leaves the scan and stop controls as they were.
                        hideBottom();
                    }

                    if (DEBUG)
                        Log.d(TAG, "最近任务判断: exists? " + exist + ", isThis? " + isThis);
                }
            }
        });
    }

    /**
     * No vehicle bound: shows the scan entry and hides the stop, finish and detail views.
     */
    private void vidDropped() {
        postViewTask(() -> {
            llDetail.setVisibility(View.GONE);
            rlVid.setVisibility(View.VISIBLE);
            llScan.setVisibility(View.VISIBLE);
            tvStop.setVisibility(View.GONE);
            tvFinish.setVisibility(View.GONE);
        });
    }

    /**
     * Vehicle bound to this task: shows stop and finish, hides the scan entry and reveals the
     * filled detail panel.
     */
    private void vidExists() {
        postViewTask(() -> {
            rlVid.setVisibility(View.GONE);
            llScan.setVisibility(View.GONE);
            tvStop.setVisibility(View.VISIBLE);
            tvFinish.setVisibility(View.VISIBLE);
            showDetail(true);
        });
    }

    /**
     * Hides only the vid area and the finish button; it is used as the neutral state while a
     * request is in flight.
     */
    private void hideBottom() {
        postViewTask(() -> {
            rlVid.setVisibility(View.GONE);
            tvFinish.setVisibility(View.GONE);
        });
    }

    /**
     * Handles a scanned vehicle id. A mismatch only reports which vehicle was scanned; a match
     * opens a usage record for this task.
     */
    private void postVid(String vid) {
        // The comparison ignores case, so "ab12" matches a pId of "AB12".
        if (!vid.equalsIgnoreCase(task.pId)) {
            String url = String.format(Locale.getDefault(),
                    "https://api.cleanroute.example/ci/property/vehicles/%s?body={\"accessToken\":\"%s\"}",
                    vid, Global.token());

            if (DEBUG) Log.d(TAG, "扫面二维码与目标二维码不一致!请求扫面车辆的信息: " + vid);

            engine.newCall(new Request.Builder().url(url).get().build())
                    .enqueue(new HttpEngine.SimpleCallback(true) {
                        @Override
                        public void onResponse(JSONObject result) {
                            if (result != null) {
                                JSONObject property = result.optJSONObject("property");
                                if (property != null) {
                                    if (DEBUG)
                                        Log.d(TAG, "二维码车辆对应信息: " + result.toString());
                                    String license = property.optString("license", "");
                                    String modelName = property.optString("modelName", "");
                                    String subNames = property.optString("subNames", "");

                                    // Shows the scanned vehicle's license, model and sub-company
                                    // names with the "wrong vehicle" message; it binds nothing.
                                    toast("车辆：" + license + "\n类型:" + modelName +
                                            "\n项目部: " + subNames + "\n" + getString(R.string.vehicle_id_incorrect), true);
                                }
                            }
                        }
                    });
        } else {
            // The controls are hidden while the request is in flight, and the response (or its
            // failure) decides which state to show.
            hideBottom();
            // The same timestamp becomes the record key in the URL, the body's start field and the
            // local jobHistory.start, so dropVid can later address this record.
            long now = System.currentTimeMillis();
            String url = String.format(Locale.getDefault(),
                    "https://api.cleanroute.example/ci/usage/companies/%s/subCompanies/%s/departments/%s/jobs/%s/jobTasks/%s/histories/%d",
                    task.companyId, task.subId,
                    task.departId, task.jobId,
                    task.taskId, now);

            // The body has end 0, which getLatestJob reads as an open record.
            StringBuilder builder = new StringBuilder()
                    .append("{")
                    .append("\"accessToken\":").append("\"").append(Global.loginInfo.getAccessToken()).append("\",")
                    .append("\"jobHistory\":{")
                    .append("\"pId\":\"").append(vid).append("\",")
                    .append("\"userId\":\"").append(Global.loginInfo.getUserId()).append("\",")
                    .append("\"start\":").append(now).append(",")
                    .append("\"end\":0,\"tips\":\"start\"")
                    .append(",\"prop\":{}")
                    .append("}}");

            if (DEBUG) Log.d(TAG, "绑定车辆请求url: " + url);
            if (DEBUG) Log.d(TAG, "绑定车辆请求体: pId=" + vid + ", start=" + now);

            RequestBody body = RequestBody.create(HttpEngine.JSON, builder.toString());
            engine.newCall(new Request.Builder().url(url).put(body).build()).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            toast(R.string.http_request_failed);
                            vidDropped();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A null result is treated as failure and falls back to the scan
                            // state.
                            JSONObject result = HttpEngine.checkResponse(response, true, code -> {});
                            if (result == null) {
                                vidDropped();
                                if (DEBUG) Log.e(TAG, "绑定车辆失败!");
                            } else {
                                toast(R.string.operation_success);

                                // Rebuilds the open record locally from the task instead of
                                // re-querying, so dropVid has the pId and start it needs.
                                jobHistory = new JobHistory();
                                jobHistory.companyId = task.companyId;
                                jobHistory.subId = task.subId;
                                jobHistory.departId = task.departId;
                                jobHistory.pId = task.pId;
                                jobHistory.jobId = task.jobId;
                                jobHistory.userId = task.userId;
                                jobHistory.start = now;
                                jobHistory.end = 0;

                                vidExists();
                                if (DEBUG) Log.e(TAG, "绑定车辆成功!");
                            }
                        }
                    });
        }
    }

    /**
     * Closes the open usage record. On failure the controls return to the bound state, because the
     * record is still open.
     */
    private void dropVid() {
        // With no known record there is nothing to address, so the UI falls back to the scan
        // state.
        if (jobHistory == null) {
            toast("出现异常: 最近作业为空");
            vidDropped();
        } else {
            hideBottom();

            long now = System.currentTimeMillis();
            // The URL uses the record's original start time, not now, so the close goes to the
            // record that postVid created.
            String url = String.format(Locale.getDefault(),
                    "https://api.cleanroute.example/ci/usage/companies/%s/subCompanies/%s/departments/%s/jobs/%s/jobTasks/%s/histories/%d",
                    task.companyId, task.subId, task.departId,
                    task.jobId, task.taskId, jobHistory.start);

            String token = Global.loginInfo.getAccessToken();
            String id = jobHistory.pId;
            String userId = Global.loginInfo.getUserId();
            long start = jobHistory.start;
            // Same record fields as the bind request, except that end is now set to the current
            // time, which marks the record as closed.
            RequestBody body = RequestBody.create(HttpEngine.JSON,
                    "{\"accessToken\":\"" + token + "\"," +
                            "\"jobHistory\":{" +
                            "\"pId\":\"" + id + "\"," +
                            "\"userId\":\"" + userId + "\"," +
                            "\"start\":" + start + "," +
                            "\"end\":" + now + "," +
                            "\"tips\":\"start\"" +
                            ",\"prop\":{}" +
                            "}}");

            engine.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    toast(R.string.http_request_failed);
                    vidExists();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    JSONObject result = HttpEngine.checkResponse(response, true, code -> {});
                    if (result == null) {
                        if (DEBUG) Log.e(TAG, "解绑车辆失败!");
                        vidExists();
                    } else {
                        if (DEBUG) Log.i(TAG, "解绑车辆成功!");
                        vidDropped();
                    }
                }
            });
        }
    }

    /**
     * Wires the bottom controls and the locate button to one shared listener, and assigns the
     * views that the state methods change.
     */
    private void setBottom() {
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.iv_capture:
                    // Capture is opened only after the global location is set, and it needs no
                    // request code; the QR scan uses SCAN.
                    if (Global.location == null) {
                        toast(R.string.wait_util_located);
                    } else {
                        startActivity(new Intent(this, Capture.class));
                    }
                    break;
                case R.id.ll_scan:
                    startActivityForResult(new Intent(this, CaptureActivity.class), SCAN);
                    break;
                // Finish and stop both close the usage record the same way.
                case R.id.tv_finish:
                    dropVid();
                    break;
                case R.id.tv_stop:
                    dropVid();
                    break;
                // Only iv_locate reaches this branch. It forces a recenter by replaying the last
                // fix, which returns early if no fix has arrived yet.
                default:
                    isFirstLoc = true;
                    myListener.onReceiveLocation(location);
                    break;
            }
        };
        findViewById(R.id.iv_locate).setOnClickListener(listener);

        llScan = findViewById(R.id.ll_scan);
        llBottom = findViewById(R.id.ll_bottom);
        llScan.setOnClickListener(listener);
        tvStop = findViewById(R.id.tv_stop);
        tvStop.setOnClickListener(listener);
        findViewById(R.id.iv_capture).setOnClickListener(listener);

        tvFinish = findViewById(R.id.tv_finish);
        tvFinish.setOnClickListener(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; any returned data with the SCAN request code is parsed.
        if (data != null && requestCode == SCAN) {
            String result = data.getStringExtra("qrcode_result");
            if (TextUtils.isEmpty(result)) {
                toast("非有效二维码!");
            } else {
                if (DEBUG) Log.i(TAG, "扫码结果：" + result);
                // find() looks for "vid=" anywhere in the text, and the greedy ".+" takes
                // everything after it up to the end of the line.
                Pattern pattern = Pattern.compile("vid=.+");
                Matcher matcher = pattern.matcher(result);
                if (!matcher.find()) {
                    toast("非有效二维码!");
                } else {
                    String group = matcher.group();
                    // Removes the four-character "vid=" prefix, so "...?vid=AB12" gives "AB12".
                    String vid = group.substring(4, group.length());
                    if (DEBUG) Log.i(TAG, "获取到的vid: " + vid);
                    if (TextUtils.isEmpty(vid)) {
                        toast("非有效二维码!");
                    } else {
                        postVid(vid);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // The MapView must receive the activity's lifecycle calls to pause and resume its
        // rendering.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
        // Orientation readings drive the marker's direction; UI delay limits how often they
        // arrive.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onStop() {
        // Unregistering in onStop pairs with registration in onResume, so no sensor events arrive
        // while the activity is stopped.
        sensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Location updates stop before the map is destroyed, and setting mapView to null makes any
        // late fix return early in the listener.
        locationClient.stop();
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    @NonNull
    @Override
    public String getTitleText() {
        // Admins see the projects title; everyone else sees an empty title.
        return Global.isAdmin() ? getString(R.string.my_projects) : "";
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The azimuth in degrees from the orientation sensor.
        double x = event.values[SensorManager.DATA_X];
        // Only a change of more than one degree from the previous reading is applied. lastX
        // updates on every event, so steps of 0.6 each from 10.0 to 10.6 to 11.2 never pass.
        if (Math.abs(x - lastX) > 1.0) {
            currentDirection = (int) x;
            locData = new MyLocationData.Builder()
                    .accuracy(currentAccracy)
                    .direction(currentDirection).latitude(currentLat)
                    .longitude(currentLon).build();
            baiduMap.setMyLocationData(locData);
        }
        lastX = x;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Clears all overlays, then draws each area with points as a polyline with start and end
     * markers, and centers the map on the first usable area.
     */
    private void draw(Job job) {
        baiduMap.clear();
        if (DEBUG) Log.i(TAG, "准备绘制!");
        // With no area JSON the map stays cleared and is not recentered.
        if (TextUtils.isEmpty(job.areas)) return;

        try {
            // 区域列表为空时，解析区域字符串为 Area List
            // 否则直接使用
            if (job.areaList.isEmpty()) {
                JSONArray ja = new JSONArray(job.areas);
                for (int i = 0; i < ja.length(); i++) {
                    Area area = HttpEngine.fromJson(ja.getString(i), Area.class);
                    job.areaList.add(area);
                }
            }

            for (Area area : job.areaList) {
                // Areas without points are skipped, both when drawing here and when centering
                // below.
                if (area.points == null || area.points.isEmpty()) continue;

                List<LatLng> points = new ArrayList<>();
                for (int i = 0; i < area.points.size(); i++) {
                    Area.Point point = area.points.get(i);
                    LatLng latLng = new LatLng(point.lat, point.lng);
                    // Markers go on the first and last points; a one-point area gets only the
                    // start marker, because index 0 is also the last index.
                    if (i == 0 || i == area.points.size() - 1) {
                        BitmapDescriptor bitmap = BitmapDescriptorFactory
                                .fromResource(i == 0 ? R.drawable.start : R.drawable.end);
                        OverlayOptions option = new MarkerOptions()
                                .position(latLng)
                                .icon(bitmap);
                        baiduMap.addOverlay(option);
                    }
                    points.add(latLng);
                }

                // A 4-pixel polyline in semi-transparent red, given as ARGB, through every point
                // in order.
                OverlayOptions ooPolyline = new PolylineOptions()
                        .width(4)
                        .color(0xAAFF0000)
                        .points(points);

                baiduMap.addOverlay(ooPolyline);
            }
            //定义地图状态
            for (Area area : job.areaList) {
                // Centers at zoom 18 on the first point of the first area that has points, and
                // then stops.
                if (area.points == null || area.points.isEmpty()) continue;

                Area.Point point = area.points.get(0);
                LatLng ll = new LatLng(point.lat, point.lng);
                //构建MapStatusUpdate对象，用于改变地图状态
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.target(ll).zoom(18.0f);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                break;
            }

            if (DEBUG) Log.i(TAG, "Draw areas: " + job.areaList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives each location fix, updates the marker and the cached position, and handles the
     * first-fix drawing or a recenter.
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {

            // A null fix, or a destroyed map, is ignored, and this leaves isFirstLoc unchanged.
            if (location == null || mapView == null) {
                return;
            }
            // Kept so that the locate button can replay this fix later.
            Route.this.location = location;

            currentLat = location.getLatitude();
            currentLon = location.getLongitude();
            currentAccracy = location.getRadius();

            locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(currentDirection).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();

            baiduMap.setMyLocationData(locData);

            // The first fix draws the job and centers on its route; each later forced fix centers
            // on the user.
            if (isFirstLoc) {
                isFirstLoc = false;
                if (!drawed) {
                    drawed = true;
                    draw(job);
                } else {
                    LatLng ll = new LatLng(location.getLatitude(),
                            location.getLongitude());

                    //构建MapStatusUpdate对象，用于改变地图状态
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(ll).zoom(18.0f);
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                }
            }
        }
    }

    /**
     * Lists the job's tasks with their time window, vehicle license and driver; rows are filled in
     * as the lookups finish.
     */
    private static class Adapter extends RecyclerView.Adapter<VH> {
        private final LayoutInflater inflater;
        private ArrayList<JobTask> tasks = new ArrayList<>();
        private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Adapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the contents instead of keeping the caller's list, and then rebinds every row.
         */
        void update(ArrayList<JobTask> tasks) {
            this.tasks.clear();
            this.tasks.addAll(tasks);
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(inflater.inflate(R.layout.item_job_task_in_route, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            JobTask task = tasks.get(position);
            // Formats each task's window as "(HH:mm-HH:mm)", for example "(08:30-11:00)".
            String start = timeFormat.format(task.startUtc);
            String end = timeFormat.format(task.endUtc);
            holder.tvTime.setText(String.format(Locale.getDefault(), "(%s-%s)",
                    start, end));

            Vehicle vehicle = task.vehicle;
            if (vehicle != null) {
                holder.tvVehicle.setText(vehicle.license);
            } else {
                // Setting null clears text left over from a recycled row when this task's lookup
                // hasn't finished.
                holder.tvVehicle.setText(null);
            }

            LoginInfo.UserInfo userInfo = task.userInfo;
            if (userInfo != null) {
                holder.tvDriver.setText(userInfo.getName() + userInfo.getPhone());
            } else {
                holder.tvDriver.setText(null);
            }
        }

        @Override
        public int getItemCount() {
            return tasks.size();
        }
    }

    /**
     * Holds the three text views of a task row, looked up once when the row is created.
     */
    private static class VH extends RecyclerView.ViewHolder {
        TextView tvVehicle;
        TextView tvDriver;
        TextView tvTime;

        public VH(View itemView) {
            super(itemView);
            tvVehicle = itemView.findViewById(R.id.tv_vehicle);
            tvDriver = itemView.findViewById(R.id.tv_driver);
            tvTime = itemView.findViewById(R.id.tv_time);
        }
    }

    /**
     * Starts two independent lookups that fill the task in place. Each completion rebinds the
     * whole list, whichever finishes first.
     */
    private void requestLicense(JobTask jobTask) {
        engine.requestVehicle(jobTask.pId, vehicle -> {
            jobTask.vehicle = vehicle;
            postViewTask(() -> {
                if (adapter != null) adapter.notifyDataSetChanged();
            });
        });
        engine.requestUserInfo(jobTask.userId, info -> {
            jobTask.userInfo = info;
            postViewTask(() -> {
                if (adapter != null) adapter.notifyDataSetChanged();
            });
        });
    }
}
