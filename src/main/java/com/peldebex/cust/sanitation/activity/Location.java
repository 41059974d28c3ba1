/*
 * Shows the user's live position and heading on a Baidu map, lets the user bind or release a
 * vehicle by QR scan, lists the user's jobs in a right-hand drawer and draws the route of a job
 * whose time window covers the current time. onCreate builds the views, starts a location client
 * with a 1000 ms scan span and fires the role, bind-state, job and message requests together, so
 * their replies arrive in no fixed order. Replies come back on OkHttp threads and are moved to the
 * UI with postViewTask. Job details are appended to Global.jobList and copied into the drawer
 * adapter. Location fixes update Global and the my-location overlay, and at most once per drawGap
 * may pick an in-progress job to draw. Orientation events only rotate the heading, reusing the
 * last fix.
 */
package com.peldebex.cust.sanitation.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.peldebex.cust.sanitation.entity.Job;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.entity.Role;
import com.peldebex.cust.sanitation.entity.Time;
import com.peldebex.cust.sanitation.image.CircleTransformation;
import com.peldebex.cust.sanitation.response.OnMsgLoad;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.cust.sanitation.utils.PreferenceUtils;
import com.peldebex.cust.sanitation.widget.MarqueeTextView;
import com.peldebex.custom.sanitation.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener so onResume can register this activity for orientation events;
 * onStop unregisters it.
 */
public class Location extends BaseActivity implements SensorEventListener {
	private static final String TAG = Location.class.getSimpleName();

	private HttpEngine engine;

	/**
	 * Response code handed to checkResponse's callback in postVid; when it matches, the user is
	 * told the vehicle is already taken.
	 */
	private final int ALREADY_EXISTS = 31100;
	/**
	 * Request code for the QR scan; onActivityResult handles only results that carry it.
	 */
	private static final int SCAN = 10000;

	/**
	 * 是否处于工作状态
	 */
	private RelativeLayout rlVid;
	/**
	 * vidDropped and vidExists always set these two to opposite visibility: scan is shown while no
	 * vehicle is bound, stop while one is.
	 */
	private View llScan;
	private TextView tvStop;

	/**
	 * 左侧navigation
	 */
	private DrawerLayout drawer;
	private NavAdapter adapter;
	/**
	 * Order matters: NavAdapter treats the last entry as logout by position, so new entries must
	 * go before it.
	 */
	private ArrayList<Action> actions;

	private SensorManager sensorManager;
	private BaiduMap baiduMap;
	private MyLocationData locData;
	LocationClient locationClient;
	public MyLocationListener myListener = new MyLocationListener();
	/**
	 * Previous orientation reading. A new heading is pushed only when a reading differs from the
	 * one just before by more than 1 degree, e.g. 10.0 then 10.8 is ignored, but 10.8 then 12.0 is
	 * applied.
	 */
	private Double lastX = 0.0;
	/**
	 * 定位相关
	 */
	private int currentDirection = 0;
	/**
	 * Last fix, reused by onSensorChanged so a heading change redraws the marker in place; all are
	 * 0 before the first fix.
	 */
	private double currentLat = 0.0;
	private double currentLon = 0.0;
	private float currentAccracy;
	/**
	 * While true, the next fix centers the map at zoom 18 and clears it; the locate button sets it
	 * again.
	 */
	boolean isFirstLoc = true; // 是否首次定位

	/**
	 * Last non-null fix, replayed by the locate button; stays null until the first fix, so an
	 * early tap does nothing.
	 */
	private BDLocation location;
	private MapView mapView;
	private ProgressDialog dialog;
	/**
	 * Used both to display times and to compare them in isProcessing: zero-padded 24-hour "HH:mm"
	 * strings sort in time-of-day order, e.g. "09:05" < "13:40", and the date part is dropped.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

	private long lastDrawTs = 0;
	/**
	 * 60 000 ms; the minimum spacing between automatic job-selection checks in the location
	 * listener.
	 */
	private long drawGap = 1 * 60 * 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		// Runs first because it assigns drawer, which toggleDrawer needs.
		setActionBar();
		setNavigation();
		// Assigns llScan and tvStop before the bind-state request is sent, since its reply changes
		// their visibility.
		setBottom();
		rlVid = findViewById(R.id.rl_vid);
		RecyclerView rvJob = findViewById(R.id.rv_job);
		// rvAdapter was filled from Global.jobList when the activity was constructed; later jobs
		// come in through refreshJobList.
		rvJob.setAdapter(rvAdapter);
		rvJob.setLayoutManager(new LinearLayoutManager(this));
		// 获取传感器管理服务
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		mapView = findViewById(R.id.bmapView);
		mapView.showScaleControl(false);
		mapView.showZoomControls(false); // 设置是否显示缩放控件；
		baiduMap = mapView.getMap();
		// 开启定位图层
		baiduMap.setMyLocationEnabled(true);
		// 设置定位图层的显示方式
		baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));

		// 定位初始化
		locationClient = new LocationClient(this);
		// The listener is registered before start so no fix is missed.
		locationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType(Global.locateType); // 设置坐标类型
		// Asks for a fix about every 1000 ms; each one goes through MyLocationListener.
		option.setScanSpan(1000);

		// 发起反向地理编码请求
		option.setIsNeedAddress(true);
		// The location description becomes Global.location, which the capture button requires
		// before it opens Capture.
		option.setIsNeedLocationDescribe(true);

		locationClient.setLocOption(option);
		locationClient.start();

		engine = HttpEngine.getEngine();
		requestRoles();

		requestBindState();
		requestJobs();

		// Registered here and removed in onDestroy, so the engine stops calling back into a
		// destroyed activity.
		engine.addOnMsgLoad(onMsgLoad);
		engine.requestMessages();

	}

	/**
	 * GETs the user's vehicle binding. The reply's "stat" is itself a JSON string and is parsed
	 * again. Type "drop" or a missing pId shows the unbound UI. Otherwise pId goes into Global.vid
	 * and the bound UI is shown. An empty stat changes nothing.
	 */
	private void requestBindState() {
		String url = String.format("https://api.service.example/ci/usage/users/%s/bindStat?body={\"accessToken\":\"%s\"}", Global.loginInfo.getUserId(), Global.loginInfo.getAccessToken());
		if (DEBUG) {
			// Logs only the part before '?', leaving the access token in the query out of the log.
			Log.i(TAG, "请求的绑定状态: " + url.substring(0, url.indexOf('?')));
		}
		engine.newCall(new Request.Builder().get().url(url).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if (DEBUG) {
					Log.e(TAG, "请求绑定状态时联网失败！");
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// A null result means the reply was unusable; here it is only logged.
				JSONObject jo = HttpEngine.checkResponse(response, false, null);
				if (jo == null) {
					if (DEBUG) {
						Log.e(TAG, "请求绑定状态失败！");
					}
				} else {
					if (DEBUG) {
						Log.i(TAG, "请求的绑定状态: " + jo.toString());
					}
					try {
						String stat = jo.optString("stat",null);
						if(!TextUtils.isEmpty(stat)){
							JSONObject stateJo = new JSONObject(stat);
							// OkHttp runs callbacks off the main thread, so view changes are
							// posted to the UI.
							postViewTask(() -> {
								if(stateJo.optString("type","").equals("drop")){
									vidDropped();
								}else{
									String pId = stateJo.optString("pId",null);
									if(TextUtils.isEmpty(pId)){
										vidDropped();
									}else{
										Global.vid = pId;
										vidExists();
									}
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Fetches the user's job ids, then sends one detail request per id; each detail reply appends
	 * its job on its own, so jobs appear one at a time and in reply order. "items" is a
	 * string-encoded array, and entries without a jobId are skipped.
	 */
	private void requestJobs() {
		String url = String.format("https://api.service.example/ci/rel/users/%s/jobs/?body={\"accessToken\":\"%s\"}", Global.loginInfo.getUserId(), Global.loginInfo.getAccessToken());
		if (DEBUG) {
			Log.i(TAG, "请求jobs: " + url.substring(0, url.indexOf('?')));
		}
		engine.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if (DEBUG) {
					Log.e(TAG, "请求Job列表时联网失败！");
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject jo = HttpEngine.checkResponse(response, false, null);
				if (jo == null) {
					if (DEBUG) {
						Log.e(TAG, "请求Job列表失败！");
					}
				} else {
					try {
						String items = jo.optString("items", "[]");
						JSONArray ja = new JSONArray(items);
						if (ja.length() > 0) {
							for (int i = 0; i < ja.length(); i++) {
								String jobId = ja.getJSONObject(i).optString("jobId");
								if (!TextUtils.isEmpty(jobId)) {
									requestJob(jobId);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Fetches one job and parses its areas before adding it to the shared list. Any parsing
	 * exception is caught, so a malformed job is logged and left out while the others still load.
	 */
	private void requestJob(String jobId) {
		String url = String.format("https://api.service.example/ci/job/jobs/%s?body={\"accessToken\":\"%s\"}", jobId, Global.loginInfo.getAccessToken());
		if (DEBUG) {
			Log.i(TAG, "请求单个Job详细信息: " + url.substring(0, url.indexOf('?')));
		}
		engine.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if (DEBUG) {
					Log.e(TAG, "请求单个Job详细信息时联网失败！");
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject jo = HttpEngine.checkResponse(response, false, null);
				if (jo == null) {
					if (DEBUG) {
						Log.e(TAG, "请求单个Job详细信息失败!");
					}
				} else {
					try {
						String json = jo.optString("job", "[]");
						Job job = HttpEngine.fromJson(json, Job.class);
						// areas is a JSON array serialized as a string. Each element is parsed
						// into an Area and added to areaList, which draw() reads. A job without
						// areas is listed with none.
						JSONArray ja = new JSONArray(TextUtils.isEmpty(job.areas) ? "[]" : job.areas);
						for (int i = 0; i < ja.length(); i++) {
							Area area = HttpEngine.fromJson(ja.getString(i), Area.class);
							job.areaList.add(area);
						}
						// Replies to the job requests can arrive at once on OkHttp's threads, so the
						// list is appended to and copied under its lock.
						synchronized (Global.jobList) {
							Global.jobList.add(job);
						}
						// Called after every job, so the drawer list grows as each reply lands.
						refreshJobList();
						if (DEBUG) {
							Log.i(TAG, "获取到Job详细信息: " + job);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Copies the list under its lock on the UI thread; the adapter keeps its own copy, so appends
	 * after this do not show until the next update.
	 */
	private void refreshJobList() {
		postViewTask(() -> {
			synchronized (Global.jobList) {
				rvAdapter.update(Global.jobList);
			}
		});
	}

	/**
	 * The message lists are ignored; only Global.notReadCount decides. When it is nonzero the nav
	 * rows are rebound so the count shows, and the new-message dot is made visible. This callback
	 * never hides the dot.
	 */
	private OnMsgLoad onMsgLoad = (messageList, readList, unreadList) -> postViewTask(() -> {
		if (this.ivNewMsg != null && Global.notReadCount != 0) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			this.ivNewMsg.setVisibility(View.VISIBLE);
		}
	});

	/**
	 * Starts with whatever Global.jobList holds when the activity is constructed. Later loads
	 * arrive through refreshJobList.
	 */
	private RvJobAdapter rvAdapter = new RvJobAdapter(Global.jobList);
	/**
	 * The job whose route is on the map; the location listener and selectJob compare against it.
	 */
	private Job lastDrawJob = null;

	/**
	 * Clears every overlay, then for each area with points places a start marker on the first
	 * point, an end marker on the last, and a 4-pixel red polyline through all points. A one-point
	 * area gets one marker with the start icon, since index 0 picks it first. The map then centers
	 * at zoom 18 on the first point of the first non-empty area. Nothing is drawn when job.areas
	 * is empty, even after the map was cleared.
	 */
	private void draw(Job job) {
		baiduMap.clear();
		if (DEBUG) {
			Log.i(TAG, "准备绘制!");
		}
		if (!TextUtils.isEmpty(job.areas)) {
			try {
				for (Area area : job.areaList) {
					if (area.points != null && !area.points.isEmpty()) {
						List<LatLng> points = new ArrayList<>();
						// 直接画线，首尾两点加标记
						for (int index = 0; index < area.points.size(); index++) {
							final Area.Point point = area.points.get(index);
							LatLng latLng = new LatLng(point.lat, point.lng);
							if (index == 0 || (index == area.points.size() - 1)) {
								BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(index == 0 ? R.drawable.start : R.drawable.end);
								OverlayOptions option = new MarkerOptions().position(latLng).icon(bitmap);
								baiduMap.addOverlay(option);

							}
							points.add(latLng);
						}
						// ARGB colour: alpha 0xAA (170 of 255) over pure red, so the route is
						// partly see-through.
						OverlayOptions ooPolyline = new PolylineOptions().width(4).color(0xAAFF0000).points(points);
						baiduMap.addOverlay(ooPolyline);
					}
				}
				for (Area area : job.areaList) {
					if (area.points != null && !area.points.isEmpty()) {
						final Area.Point point = area.points.get(0);
						LatLng ll = new LatLng(point.lat, point.lng);

						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(ll).zoom(18.0f);
						baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
						break;
					}
				}
				if (DEBUG) {
					Log.i(TAG, "Draw areas: " + job.areaList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Loads every role into Global.roles keyed by roleId; a repeated roleId replaces the earlier
	 * entry. A network failure is shown as a toast, and other errors are only logged.
	 */
	private void requestRoles() {
		String url = String.format("https://api.service.example/ci/user/roles/?body={\"accessToken\":\"%s\"}", Global.loginInfo.getAccessToken());
		if (DEBUG) {
			Log.i(TAG, "请求获取所有角色信息: " + url.substring(0, url.indexOf('?')));
		}
		engine.newCall(new Request.Builder().get().url(url).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				toast(R.string.http_request_failed);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject jo = HttpEngine.checkResponse(response, false, rspCode -> {
				});
				if (jo == null) {
					if (DEBUG) {
						Log.e(TAG, "获取角色信息失败!");
					}
				} else {
					try {
						String roles = jo.optString("roles", "[]");
						JSONArray ja = new JSONArray(roles);
						if (ja.length() > 0) {
							for (int i = 0; i < ja.length(); i++) {
								Role role = HttpEngine.fromJson(ja.getString(i), Role.class);
								Global.roles.put(role.roleId, role);
							}
						}
						if (DEBUG) {
							Log.i(TAG, "获取到所有的角色信息: " + Global.roles.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	private ImageView ivNewMsg;

	/**
	 * One listener serves all bottom buttons and dispatches on view id.
	 */
	private void setBottom() {
		View.OnClickListener listener = (v) -> {
			switch (v.getId()) {
			case R.id.iv_locate:
				// Replaying the last fix with isFirstLoc set recenters the map on the user.
				isFirstLoc = true;
				myListener.onReceiveLocation(location);
				break;
			case R.id.iv_website:
				jumpTo("https://www.portal.example/index.html");
				break;
			case R.id.ll_scan:
				startActivityForResult(new Intent(this, CaptureActivity.class), SCAN);
				break;
			case R.id.tv_stop:
				dropVid();
				break;
			case R.id.iv_capture:
				// Global.location is filled from the fix's description, so capture waits for the
				// first fix that has one.
				if(Global.location == null){
					toast(R.string.wait_util_located);
				}else{
					startActivity(new Intent(this,Capture.class));
				}
				break;
			case R.id.iv_setting:
				startActivity(new Intent(this,Repair.class));
				break;
			}
		};
		findViewById(R.id.iv_locate).setOnClickListener(listener);
		findViewById(R.id.iv_website).setOnClickListener(listener);
		llScan = findViewById(R.id.ll_scan);
		llScan.setOnClickListener(listener);
		tvStop = findViewById(R.id.tv_stop);
		tvStop.setOnClickListener(listener);
		findViewById(R.id.iv_capture).setOnClickListener(listener);
		findViewById(R.id.iv_setting).setOnClickListener(listener);
	}

	/**
	 * With no known vehicle only the UI is reset. Otherwise it POSTs a "drop" stat for Global.vid,
	 * and only a usable reply clears Global.vid and shows the scan button again.
	 */
	private void dropVid() {
		if (Global.vid == null) {
			vidDropped();
		} else {
			String url = String.format("https://api.service.example/ci/usage/users/%s/vehicles/%s/bindStat", Global.loginInfo.getUserId(), Global.vid);
			String json = String.format("{\"accessToken\": \"%s\",\"stat\": {\"type\": \"drop\"}}", Global.loginInfo.getAccessToken());
			RequestBody body = RequestBody.create(HttpEngine.JSON, json);
			if (DEBUG) {
				Log.i(TAG, "vid请求地址: " + url);
			}
			HttpEngine.getEngine().newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					toast(R.string.http_request_failed);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					JSONObject jo = HttpEngine.checkResponse(response, true, value -> {
					});
					if (jo != null) {
						toast("请求成功!");
						Global.vid = null;
						vidDropped();
					}
				}
			});
		}
	}

	private void vidDropped() {
		postViewTask(() -> {
			rlVid.setVisibility(View.VISIBLE);
			llScan.setVisibility(View.VISIBLE);
			tvStop.setVisibility(View.GONE);
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so any returned intent with this request code is parsed.
		if (data != null && requestCode == SCAN) {
			String result = data.getStringExtra("qrcode_result");
			if (DEBUG) {
				Log.i(TAG, "扫码结果：" + result);
			}
			
			// 二维码内容形如 vid="..."
			Pattern pattern = Pattern.compile("vid=\".+?\"");
			Matcher matcher = pattern.matcher(result);
			if (!matcher.find()) {
				toast("非有效二维码!");
			} else {
				String group = matcher.group();
				String vid = group.substring(5, group.length() - 1);
				if (DEBUG) {
					Log.i(TAG, "获取到的vid: " + vid);
				}
				if (TextUtils.isEmpty(vid)) {
					toast("非有效二维码!");
				} else {
					postVid(vid);
				}
			}
		}
	}

	/**
	 * POSTs a "get" stat that binds the scanned vehicle to the user. Code 31100 means it is
	 * already taken; a usable reply stores the id in Global.vid and shows the stop button.
	 */
	private void postVid(final String vid) {
		String url = String.format("https://api.service.example/ci/usage/users/%s/vehicles/%s/bindStat", Global.loginInfo.getUserId(), vid);
		String json = String.format("{\"accessToken\": \"%s\",\"stat\": {\"type\": \"get\"}}", Global.loginInfo.getAccessToken());
		RequestBody body = RequestBody.create(HttpEngine.JSON, json);
		if (DEBUG) {
			Log.i(TAG, "vid请求地址: " + url);
		}
		HttpEngine.getEngine().newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				toast(R.string.http_request_failed);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject jo = HttpEngine.checkResponse(response, true, (value) -> {
					if (value == ALREADY_EXISTS) {
						toast("此vid已经被占用!");
					}
				});
				if (jo != null) {
					toast("请求成功!");
					Global.vid = vid;
					vidExists();
				}
			}
		});
	}

	private void vidExists() {
		postViewTask(() -> {
			rlVid.setVisibility(View.VISIBLE);
			llScan.setVisibility(View.GONE);
			tvStop.setVisibility(View.VISIBLE);
		});
	}

	/**
	 * Opens the URL in whichever app handles ACTION_VIEW for it.
	 */
	private void jumpTo(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * Builds the three left-drawer entries; logout has no target and is recognised by being last.
	 */
	private void setNavigation() {
		actions = new ArrayList<>();
		actions.add(new Action(R.drawable.ic_about, getString(R.string.about), About.class));
		actions.add(new Action(R.drawable.ic_msg, getString(R.string.msg_center), Msg.class));
		actions.add(new Action(R.drawable.ic_logout, getString(R.string.logout), null));

		final RecyclerView rvNav = findViewById(R.id.rv_nav);
		rvNav.setLayoutManager(new LinearLayoutManager(this));
		adapter = new NavAdapter();
		rvNav.setAdapter(adapter);
	}

	/**
	 * Puts a full-width custom view into the action bar. Its left icon opens the left drawer and
	 * shows the user's avatar cropped to a circle; in DEBUG a fixed avatar URL is used instead.
	 * The job-list icon opens the right drawer only when jobs have loaded.
	 */
	private void setActionBar() {
		drawer = findViewById(R.id.drawer);
		final ActionBar actionBar = getSupportActionBar();
		Log.i(TAG, "actionBar == null? " + (actionBar == null));
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			final View customView = getLayoutInflater().inflate(R.layout.action_bar_location, null, false);
			actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			ImageView ivNav = customView.findViewById(R.id.iv_nav);
			customView.findViewById(com.google.zxing.R.id.spacer);
			ivNav.setOnClickListener(v -> {
				toggleDrawer(true);
			});
			LoginInfo.UserInfo info = Global.loginInfo.getUserInfo();
			String avatar = null;
			if (info != null) {
				avatar = info.getAvatar();
				if (DEBUG) {
					avatar = "http://cdn.images.example/avatar.jpeg";
				}
			}
			if (!TextUtils.isEmpty(avatar)) {
				Picasso.with(this).load(avatar).placeholder(R.drawable.ic_nav).error(R.drawable.ic_nav).transform(new CircleTransformation()).into(ivNav, new com.squareup.picasso.Callback.EmptyCallback() {
					@Override
					public void onSuccess() {
						// Padding is removed only once the avatar loads, so it fills the button
						// while the fallback icon keeps its spacing.
						ivNav.setPadding(0, 0, 0, 0);
					}
				});
			} else {
				ivNav.setImageResource(R.drawable.ic_nav);
			}
			customView.findViewById(R.id.iv_job_list).setOnClickListener((v) -> {
				if(Global.jobList != null && !Global.jobList.isEmpty()){
					toggleDrawer(false);
				}else{
					toast("暂无作业数据, 请稍后重试!");
				}
			});
			ivNewMsg = customView.findViewById(R.id.iv_new_msg);
		}
	}

	/**
	 * isLeft picks the START drawer, otherwise END. An open side is closed; otherwise the other
	 * side is closed first and this one opened, so at most one drawer is open.
	 */
	public void toggleDrawer(boolean isLeft){
		int gravity = Gravity.START;
		int another = Gravity.END;
		if(drawer != null) {
			if(!isLeft){
				gravity = Gravity.END;
				another = Gravity.START;
			}
			
			if (drawer.isDrawerOpen(gravity)) {
				drawer.closeDrawer(gravity);
			} else {
				if (drawer.isDrawerOpen(another)) {
					drawer.closeDrawer(another);
				}
				drawer.openDrawer(gravity);
			}
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// For the orientation sensor, index DATA_X holds the azimuth in degrees; it becomes the
		// marker's heading.
		double x = sensorEvent.values[SensorManager.DATA_X];
		if (Math.abs(x - lastX) > 1.0) {
			currentDirection = (int) x;
			locData = new MyLocationData.Builder().accuracy(currentAccracy).direction(currentDirection).latitude(currentLat).longitude(currentLon).build();
			baiduMap.setMyLocationData(locData);
		}
		lastX = x;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				Global.lng = location.getLongitude();
				Global.lat = location.getLatitude();
				Global.location = location.getLocationDescribe();
			}
			if (location == null || mapView == null) {
				return;
			}
			Location.this.location = location;
			currentLat = location.getLatitude();
			currentLon = location.getLongitude();
			currentAccracy = location.getRadius();
			locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(currentDirection).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(locData);
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());

				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(ll).zoom(18.0f);
				baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			}
			// Runs only when drawGap has passed and the drawn job is outside its time window; the
			// first in-progress job in list order is chosen. lastDrawTs starts at 0, so the first
			// fix checks at once, and the timestamp is reset even if no job matched.
			if(System.currentTimeMillis() - lastDrawTs >= drawGap && !isProcessing(lastDrawJob)){
				for(Job job:Global.jobList){
					if(isProcessing(job)){
						selectJob(job);
						break;
					}
				}
				lastDrawTs = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Redraws only when nothing is drawn yet, or when the target differs and the drawn job is no
	 * longer in progress. Picking a different job while the drawn one is in progress, or picking
	 * the same job again, leaves the map as is.
	 */
	private void selectJob(Job target){
		if(target == null){
			return;
		}
		if(lastDrawJob == null || (!lastDrawJob.equals(target) && !isProcessing(lastDrawJob))){
			lastDrawJob = target;
			draw(lastDrawJob);
		}
	}

	/**
	 * True when "now" falls strictly inside any of the job's time ranges, compared as HH:mm
	 * strings. For 08:00-12:00, "08:00" and "12:00" give false and "08:01" gives true. A range
	 * that wraps past midnight, such as 22:00-02:00, never matches.
	 */
	private boolean isProcessing(Job job){
		if(job == null || job.times == null || job.times.isEmpty()) return false;
		String now = sdf.format(System.currentTimeMillis());
		for (Time time : job.times) {
			if((now.compareTo(sdf.format(time.start))>0) && (now.compareTo(sdf.format(time.end)) < 0)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		// MapView must be told of lifecycle changes; pause and resume are forwarded here and
		// destroy in onDestroy.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
		// 为系统的方向传感器注册监听器
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onStop() {
		// 取消注册传感器监听
		sensorManager.unregisterListener(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		locationClient.stop();
		// 关闭定位图层
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		// Set to null so a location callback that arrives late returns before touching the map.
		mapView = null;
		engine.removeOnMsgLoad(onMsgLoad);
		super.onDestroy();
	}

	/**
	 * Binds the nav entries. The message entry, found by its icon, shows the unread count such as
	 * "(3)". A tap closes the left drawer; the last entry asks for confirmation and logs out, and
	 * the others open their target.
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
			boolean isMsg = action.icon == R.drawable.ic_msg;
			holder.tvExtra.setVisibility(View.GONE);
			if (isMsg) {
				if (Global.notReadCount > 0) {
					holder.tvExtra.setText(String.format(Locale.getDefault(), "(%d)", Global.notReadCount));
					holder.tvExtra.setVisibility(View.VISIBLE);
				}
			}
			holder.itemView.setOnClickListener((v) -> {
				toggleDrawer(true);
				if (position == actions.size() - 1) {
					new AlertDialog.Builder(Location.this).setMessage(R.string.sure_to_logout).setNegativeButton(android.R.string.cancel, (dlg, which) -> dlg.dismiss()).setPositiveButton(android.R.string.ok, (dlg, which) -> {
						dlg.dismiss();
						logout();
					}).show();
				} else {
					if (action.target != null) {
						startActivity(new Intent(Location.this, action.target));
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return actions.size();
		}

	}

	/**
	 * Shows a non-cancelable progress dialog and sends a DELETE for the session, with the token in
	 * the path. onLogout runs on both failure and reply, so the local logout always completes. The
	 * debug log cuts the URL at the last '/' to keep the token out.
	 */
	private void logout() {
		if (dialog == null) {
			dialog = new ProgressDialog(this);
		}
		dialog.setMessage(getString(R.string.logging_out));
		dialog.setCancelable(false);
		dialog.show();
		String url = String.format("https://api.service.example/ci/user/users/%s/sessions/%s", Global.loginInfo.getUserId(), Global.loginInfo.getAccessToken());
		if (DEBUG) {
			Log.i(TAG, "退出登录地址: " + url.substring(0, url.lastIndexOf('/')));
		}
		RequestBody body = FormBody.create(HttpEngine.JSON, "{\"accessToken\": \"" + Global.loginInfo.getAccessToken() + "\"}");
		engine.newCall(new Request.Builder().url(url).delete(body).build()).enqueue(new Callback() {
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
	 * Removes the saved account, clears Global, dismisses the dialog, and starts Login in a fresh
	 * task so this screen cannot be returned to; the start is skipped if the activity is already
	 * destroyed.
	 */
	public void onLogout() {
		postViewTask(() -> {
			PreferenceUtils.removeString("account");
			Global.clear();
			if (dialog != null) {
				dialog.setCancelable(true);
				dialog.dismiss();
			}
			if (!isDestroy()) {
				startActivity(new Intent(Location.this, Login.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
		});
	}

	private static class VH extends RecyclerView.ViewHolder {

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

	private class Action {
		int icon;
		String action;
		/**
		 * null means the entry opens no activity.
		 */
		Class<? extends BaseActivity> target;

		public Action(int icon, String action, Class<? extends BaseActivity> target) {
			this.icon = icon;
			this.action = action;
			this.target = target;
		}
	}

	/**
	 * Pager adapter for job cards; removed pages are kept in recycler and reused by
	 * instantiateItem before any new layout is inflated.
	 */
	private class JobAdapter extends PagerAdapter {

		ArrayList<Pager> recycler = new ArrayList<>();
		ArrayList<Job> jobList = new ArrayList<>();

		JobAdapter() {
		}

		public void update(List<Job> list) {
			jobList.clear();
			jobList.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return jobList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return object instanceof Pager && view == ((Pager) object).itemView;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Pager pager;
			if (recycler.isEmpty()) {
				pager = new Pager(getLayoutInflater().inflate(R.layout.item_job, container, false));
			} else {
				pager = recycler.remove(0);
			}
			final Job job = jobList.get(position);
			pager.tvName.setText(job.name);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < job.times.size(); i++) {
				Time time = job.times.get(i);
				sb.append(sdf.format(time.start)).append("-").append(sdf.format(time.end));
				// Puts two ranges per line. For three times: i=0 adds two spaces, i=1 adds a
				// newline, and the last adds spaces, giving "a-b  c-d\ne-f  ".
				if (i != job.times.size() - 1 && i % 2 == 1) {
					sb.append("\n");
				} else {
					sb.append("  ");
				}
			}
			pager.tvTime.setText(sb.toString());
			pager.tvContent.setText(job.desc);
			// draw already centers on the first point; this repeats the same move.
			pager.itemView.setOnClickListener((v) -> {
				draw(job);
				for (Area area : job.areaList) {
					if (area.points != null && !area.points.isEmpty()) {
						final Area.Point point = area.points.get(0);
						LatLng ll = new LatLng(point.lat, point.lng);

						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(ll).zoom(18.0f);
						baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
						break;
					}
				}
			});
			container.addView(pager.itemView);
			return pager;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Pager pager = (Pager) object;
			container.removeView(pager.itemView);
			recycler.add(pager);
		}
	}

	/**
	 * Drawer list of jobs holding its own copy; update ignores null so a missing list keeps the
	 * current rows.
	 */
	private class RvJobAdapter extends RecyclerView.Adapter<JobHolder> {

		private ArrayList<Job> jobList = new ArrayList<>();

		RvJobAdapter(List<Job> list) {
			update(list);
		}

		public void update(List<Job> list){
			if(list != null){
				jobList.clear();
				jobList.addAll(list);
				notifyDataSetChanged();
			}
		}

		@Override
		public JobHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new JobHolder(getLayoutInflater().inflate(R.layout.item_rv_job, parent, false));
		}

		@Override
		public void onBindViewHolder(JobHolder holder, int position) {
			final Job job = jobList.get(position);
			// Missing name, description or times show the "none" string instead.
			String none = getString(R.string.none);
			holder.tvName.setText(job.name == null ? none : job.name);
			holder.tvDesc.setText(job.desc == null ? none : job.desc);

			if (job.times != null && !job.times.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < job.times.size(); i++) {
					Time time = job.times.get(i);
					sb.append(sdf.format(time.start)).append("-").append(sdf.format(time.end)).append("  ");
				}
				holder.tvTime.setText(sb.toString());
			} else {
				holder.tvTime.setText(none);
			}
			// Row and "see" button both select the job and close the right drawer; selectJob may
			// leave the map unchanged.
			View.OnClickListener l = (v) -> {
				selectJob(job);
				toggleDrawer(false);
			};
			holder.itemView.setOnClickListener(l);
			holder.tvSee.setOnClickListener(l);
		}

		@Override
		public int getItemCount() {
			return jobList.size();
		}

	}

	/**
	 * Holds one job card's views so a recycled page can be rebound without looking them up again.
	 */
	private class Pager {
		View itemView;
		TextView tvName;
		TextView tvTime;
		TextView tvContent;

		public Pager(View itemView) {
			this.itemView = itemView;
			tvName = itemView.findViewById(R.id.tv_name);
			tvTime = itemView.findViewById(R.id.tv_time);
			tvContent = itemView.findViewById(R.id.tv_content);
		}
	}

	private class JobHolder extends RecyclerView.ViewHolder {
		TextView tvName;
		TextView tvDesc;
		MarqueeTextView tvTime;
		TextView tvSee;

		JobHolder(View itemView) {
			super(itemView);
			tvName = itemView.findViewById(R.id.tv_name);
			tvDesc = itemView.findViewById(R.id.tv_desc);
			tvTime = itemView.findViewById(R.id.tv_time);
			tvSee = itemView.findViewById(R.id.tv_see);
		}
	}
}
