/*
 * Sends the app's REST requests through one shared OkHttpClient and turns the replies into entity
 * objects, Global state and cached values. Every request made with this client passes an
 * interceptor that can redirect it to the host in the "server" preference, and calls made through
 * newCall also carry an Accept-Language header. checkResponse and checkResult map HTTP, body and
 * rspCode failures to integer codes with optional toasts. The request methods then parse the
 * checked object with org.json and Gson, and for network replies they call back on OkHttp's
 * callback thread. Several lookups keep LruCache or map caches: some end on a hit, while others
 * deliver the hit and then refetch. Methods that build URLs from Global.loginInfo need it set
 * before they run.
 */
package com.peldebex.cust.sanitation.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.LruCache;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.entity.Company;
import com.peldebex.cust.sanitation.entity.Department;
import com.peldebex.cust.sanitation.entity.GpsInfo;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.entity.Message;
import com.peldebex.cust.sanitation.entity.Model;
import com.peldebex.cust.sanitation.entity.Role;
import com.peldebex.cust.sanitation.entity.SubCompany;
import com.peldebex.cust.sanitation.entity.UserCommInfo;
import com.peldebex.cust.sanitation.entity.Vehicle;
import com.peldebex.cust.sanitation.response.OnBooleanResponse;
import com.peldebex.cust.sanitation.response.OnCompany;
import com.peldebex.cust.sanitation.response.OnDepart;
import com.peldebex.cust.sanitation.response.OnGpsInfo;
import com.peldebex.cust.sanitation.response.OnIntegerResponse;
import com.peldebex.cust.sanitation.response.OnJsonObject;
import com.peldebex.cust.sanitation.response.OnModels;
import com.peldebex.cust.sanitation.response.OnMsgLoad;
import com.peldebex.cust.sanitation.response.OnUserInfo;
import com.peldebex.cust.sanitation.response.OnVehicle;
import com.peldebex.custom.sanitation.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpEngine {
    private static final String TAG = HttpEngine.class.getSimpleName();
    public static final MediaType JSON = MediaType.parse("application/json");
    /**
     * The codes 0 to 5 are passed to OnIntegerResponse and OnResult callbacks. Server rspCode
     * values other than 0 arrive on the same callbacks, so a caller sees local and server codes
     * together as plain ints.
     */
    private static final int NO_RESPONSE_CODE = 2;
    private static final int WRONG_STATUS = 3;
    private static final int REQUEST_FAILED = 4;
    private static final int BODY_EMPTY = 5;
    private static final int BODY_FORMAT_ERROR = 1;
    private static final int SUCCESS = 0;
    /**
     * Eagerly created instance returned by getEngine, and used directly by requestMessages,
     * requestSubIds, requestRoles, requestVehicle and getLatestJob. Because the constructor is
     * public, another instance would hold its own caches, subIds set and loading flag.
     */
    private static HttpEngine engine = new HttpEngine();
    private static Gson gson = new Gson();

    private Handler handler;
    private OkHttpClient client;
    private Retrofit gsonRetrofit;
    private Retrofit scalarsRetrofit;
    /**
     * Filled only by requestSubIds and never cleared in this class, so once it is non-empty it
     * answers every later call without a request.
     */
    private HashSet<String> subIds;
    /**
     * Keeps requestMessages to one message request in flight. compareAndSet sets it, and it is
     * cleared in onFailure and in each branch of onResponse.
     */
    private AtomicBoolean loading;
    private List<OnMsgLoad> onMsgLoads;
    /**
     * sizeOf is not overridden, so these LruCaches count entries: 1024 users and 256 of each other
     * type. LruCache.put throws NullPointerException for a null key or value.
     */
    private LruCache<String, LoginInfo.UserInfo> userInfoCache;
    private LruCache<String, Company> companyCache;
    private LruCache<String, SubCompany> subCompanyCache;
    private LruCache<String, Department> departCache;
    private LruCache<String, GpsInfo> gpsInfoLruCache;
    private LruCache<String, Vehicle> vehicleCache;
    /**
     * Unbounded map that requestModels replaces wholesale rather than updating.
     */
    private HashMap<String, Model> modelCache;

    public static HttpEngine getEngine() {
        return engine;
    }

    /**
     * The interceptor runs toServer on every request, including calls made through either Retrofit
     * instance, because both share this client. Reads time out after one minute and writes after
     * five. Retrofit calls do not go through newCall, so they get no Accept-Language header from
     * it.
     */
    public HttpEngine() {
        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient.Builder()
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(chain -> chain.proceed(toServer(chain.request())))
                .build();
        // The two Retrofit instances share the base URL, client and Rx call adapter. They differ
        // only in the converter, and create chooses between them.
        gsonRetrofit = new Retrofit.Builder()
                .baseUrl("https://api.fleet-service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();
        scalarsRetrofit = new Retrofit.Builder()
                .baseUrl("https://api.fleet-service.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                // 将Observable变为支持RxJava的Observable
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();
        subIds = new HashSet<>();
        loading = new AtomicBoolean(false);
        // Screens add listeners on the main thread while a reply notifies them on OkHttp's thread.
        onMsgLoads = new CopyOnWriteArrayList<>();
        userInfoCache = new LruCache<>(1024);
        companyCache = new LruCache<>(256);
        subCompanyCache = new LruCache<>(256);
        departCache = new LruCache<>(256);
        gpsInfoLruCache = new LruCache<>(256);
        vehicleCache = new LruCache<>(256);
        modelCache = new HashMap<>(128);
    }

    /**
     * With the preference "server" set to a base URL, the request goes to that scheme, host and
     * port, keeping its path and query.
     */
    private static Request toServer(Request request) {
        // The preference is read on every request, so changing it affects the next call without
        // rebuilding the client.
        String server = PreferenceUtils.getString("server", null);
        // HttpUrl.parse returns null for text that is not an http or https URL, so an unset or
        // malformed preference leaves the request untouched.
        HttpUrl base = server == null ? null : HttpUrl.parse(server);
        if (base == null) {
            return request;
        }
        // Only scheme, host and port come from the preference; any path in it is dropped. For
        // example, a preference with scheme http, host h and port 8080 sends a request for
        // /ci/user/roles/ on the built-in host to http on h:8080, with the same path and query.
        HttpUrl url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
        return request.newBuilder().url(url).build();
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * 创建一个新的Call, 此方法会附加语言Header
     *
     * @param request 请求数据
     * @return 请求Call
     */
    public Call newCall(Request request) {
        // Only a default locale of exactly zh-CN gives "zh". zh-TW, plain zh and every other
        // locale send "en". addHeader appends, so a request that already has Accept-Language ends
        // up with two values.
        Request newRequest = request.newBuilder().addHeader("Accept-Language",
                Locale.CHINA.equals(Locale.getDefault()) ? "zh" : "en").build();
        return client.newCall(newRequest);
    }

    /**
     * true selects the scalars converter, so service methods can take or return String bodies.
     * false lets Gson map bodies to objects. Both return Rx-capable services on the shared client.
     */
    public <T> T create(Class<T> tClass, boolean isScalars) {
        return isScalars ? scalarsRetrofit.create(tClass) : gsonRetrofit.create(tClass);
    }

    /**
     * 用Gson将JSON字符串转为对象
     *
     * @param json     包含原数据的json字符串
     * @param classOfT 字段类型
     * @param <T>      字段类型
     * @return 转化的对象
     * @throws JsonSyntaxException 转化错误
     */
    public static <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        // Gson returns null for an empty string, so callers that pass an optString result for a
        // missing key get null rather than an exception.
        return gson.fromJson(json, classOfT);
    }

    /**
     * Shorthand that always toasts errors.
     */
    public static JSONObject checkResponse(Response response, OnIntegerResponse onError) {
        return checkResponse(response, true, onError);
    }

    /**
     * 检查并获取Response中的包含的body Json
     *
     * @param response 请求响应
     * @param onError  错误回调
     * @return Response响应的Body
     */
    public static JSONObject checkResponse(Response response, boolean toast, OnIntegerResponse onError) {
        // A null callback is replaced by a no-op so the error paths below can call it
        // unconditionally.
        if (onError == null) {
            onError = value -> {
            };
        }
        JSONObject json = null;
        // isSuccessful is true for statuses 200 to 299. Any other status is reported as
        // WRONG_STATUS (3) without reading the body, and the response is closed here because
        // nothing else consumes it.
        if (!response.isSuccessful()) {
            // 请求失败
            if (toast) {
                UiUtils.toast(String.format(UiUtils.getString(R.string.http_wrong_status),
                        response.code(), response.message()));
            }
            onError.onResponse(WRONG_STATUS);
            Log.e(TAG, "Http请求错误, 状态码: " + response.code() + ", 信息: " + response.message());
            response.close();
        } else {
            String body = null;
            try {
                // string() reads the whole body and closes it. If reading throws, body stays null
                // and checkResult reports BODY_EMPTY (5).
                body = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
            }
            json = checkResult(body, toast, onError);
        }
        return json;
    }


    /**
     *  检查并获取Response中的包含的body Json
     * @param body body内容
     * @param toast 是否toast
     * @param onError 错误回调
     * @return Response Body Json
     */
    @Nullable
    public static JSONObject checkResult(String body, boolean toast, OnIntegerResponse onError) {
        // Returns the parsed object only when its rspCode is 0; every other case calls onError
        // once and returns null. For example, {"rspCode":0,"items":[]} returns the object without
        // calling onError. {"rspCode":7,"errDispMsg":"m"} toasts m, reports 7 and returns null.
        // {"items":[]} reports NO_RESPONSE_CODE (2), and text that is not a JSON object reports
        // BODY_FORMAT_ERROR (1).
        JSONObject json;
        if (onError == null) {
            onError = rspCode -> {
            };
        }
        if (body == null) {
            if (toast) {
                UiUtils.toast(UiUtils.getString(R.string.response_body_empty), true);
            }
            onError.onResponse(BODY_EMPTY);
            json = null;
        } else {
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                e.printStackTrace();
                if (toast) {
                    UiUtils.toast(UiUtils.getString(R.string.response_body_format_error), true);
                }
                onError.onResponse(BODY_FORMAT_ERROR);
                return null;
            }
            // Integer.MIN_VALUE marks an absent or non-numeric rspCode. optInt also accepts
            // numeric strings, so a string "0" counts as success.
            int rspCode = json.optInt("rspCode", Integer.MIN_VALUE);
            if (rspCode == Integer.MIN_VALUE) {
                if (toast) {
                    UiUtils.toast(UiUtils.getString(R.string.no_response_code), true);
                }
                onError.onResponse(NO_RESPONSE_CODE);
                json = null;
            } else if (rspCode != SUCCESS) {
                // errDispMsg supplies the toast text, with a generic message when the server sends
                // none; the full body is logged.
                String msg = json.optString("errDispMsg", UiUtils.getString(R.string.unknown_error));
                if (toast) {
                    UiUtils.toast(msg, true);
                }
                onError.onResponse(rspCode);
                Log.e(TAG, "状态码: " + rspCode + ", 信息: " + body);
                json = null;
            }
        }

        return json;
    }

    /**
     * 获取Messages列表
     *
     * @return 是否有新消息
     */
    public boolean requestMessages() {
        // A count of 0 adds no limit parameter.
        return requestMessages(0);
    }

    /**
     * 获取指定数量的Messages列表
     *
     * @param count 指定的Message数量
     * @return 是否有新消息
     */
    public boolean requestMessages(int count) {
        boolean requested = false;
        // Only the caller whose compareAndSet succeeds starts a request. A call made while one is
        // in flight returns false and sends nothing.
        if (loading.compareAndSet(false, true)) {
            requested = true;
            // The count is reset before the request is sent, so readers see 0 until the reply is
            // counted. After a failure it stays 0.
            Global.notReadCount = 0;
            String urlModel = "https://api.fleet-service.example/ci/user/to/%s?body={\"accessToken\":\"%s\"}";
            // A count of zero or less fetches without a limit. For example, count 20 appends
            // &limit=20 after the body parameter.
            if (count > 0) {
                urlModel = urlModel + "&limit=" + count;
            }
            // The user id fills the path, and the token goes into the JSON body text inside the
            // query string.
            String url = String.format(urlModel, Global.loginInfo.getUserId(), Global.loginInfo.getAccessToken());
            getEngine().newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loading.set(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // checkResponse does not toast here; a single pull_messages_failed toast
                    // covers status, body and rspCode failures.
                    JSONObject json = checkResponse(response, false, null);
                    if (json == null) {
                        UiUtils.toast(R.string.pull_messages_failed);
                        loading.set(false);
                    } else {
                        try {
                            // optString returns the array's JSON text, which is parsed again here.
                            // A missing key yields an empty array, so all three lists end up
                            // empty.
                            JSONArray array = new JSONArray(json.optString("messages", "[]"));
                            ArrayList<Message> messageList = new ArrayList<>();
                            ArrayList<Message> readList = new ArrayList<>();
                            ArrayList<Message> unreadList = new ArrayList<>();
                            if (array.length() > 0) {
                                Message message;
                                for (int i = 0; i < array.length(); i++) {
                                    String msg = array.getString(i);
                                    message = fromJson(msg, Message.class);
                                    // Only status "received", in any letter case, counts as read;
                                    // any other status, including null, counts as unread. For
                                    // statuses received, sent and null, the lists hold 1 read and
                                    // 2 unread messages, and notReadCount becomes 2.
                                    if (!"received".equalsIgnoreCase(message.status)) {
                                        Global.notReadCount++;
                                        unreadList.add(message);
                                    } else {
                                        readList.add(message);
                                    }
                                    messageList.add(message);
                                }
                            }
                            // Global.messageList is refilled in place, while readList and
                            // unreadList are replaced by new lists. References held to the old
                            // read or unread lists keep their previous contents.
                            Global.messageList.clear();
                            Global.messageList.addAll(messageList);
                            Global.readList = readList;
                            Global.unreadList = unreadList;

                            // Listeners run on OkHttp's callback thread, not the main thread, and
                            // receive the same list objects just stored in Global.
                            notifyMessageLoad(messageList, readList, unreadList);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            UiUtils.toast(R.string.json_parse_error);
                        } finally {
                            // The finally also runs when Gson throws a JsonSyntaxException, which
                            // is not caught here, so the flag is cleared before that exception
                            // leaves the callback.
                            loading.set(false);
                        }
                    }

                }
            });
        }
        return requested;
    }

    /**
     * The list allows duplicates, so a listener added twice is notified twice; remove drops one
     * occurrence.
     */
    public void addOnMsgLoad(OnMsgLoad onMsgLoad) {
        onMsgLoads.add(onMsgLoad);
    }

    public void removeOnMsgLoad(OnMsgLoad onMsgLoad) {
        onMsgLoads.remove(onMsgLoad);
    }

    private void notifyMessageLoad(ArrayList<Message> messageList, ArrayList<Message> readList, ArrayList<Message> unreadList) {
        // Iteration runs over a snapshot, so listeners added or removed during notification do not
        // change the current pass.
        for (OnMsgLoad onMsgLoad : onMsgLoads) {
            onMsgLoad.onLoad(messageList, readList, unreadList);
        }
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * 获取当前用户所有的subId
     *
     * @param onResult subId回调
     */
    public void requestSubIds(OnResult onResult) {
        // A non-empty subIds is served directly with code 0, and the caller receives the live set.
        // An empty set always triggers a new request, whose set is handed on with code 0 too.
        if (!subIds.isEmpty()) {
            if (onResult != null) {
                onResult.onResult(SUCCESS, subIds);
            }
            return;
        }
        String url = String.format("https://api.fleet-service.example/ci/rel/users/%s/subCompanies/?body={\"accessToken\":\"%s\"}",
                Global.loginInfo.getUserId(), Global.loginInfo.getAccessToken());
        // Every call made while the set is empty sends its own request. Two overlapping calls both
        // add into the same set, where duplicate ids collapse.
        getEngine().newCall(new Request.Builder().get().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (onResult != null) {
                    onResult.onResult(REQUEST_FAILED, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A failing status, body or rspCode passes its code to onResult with a null set.
                // checkResponse then returns null, so nothing else runs.
                JSONObject json = checkResponse(response, false, code -> {
                    if (code != SUCCESS) {
                        if (onResult != null) {
                            onResult.onResult(code, null);
                        }
                    }
                });
                if (json != null) {
                    String itemStr = json.optString("items", "[]");
                    try {
                        JSONArray array = new JSONArray(itemStr);
                        // An empty items array reports success with the still-empty set, so the
                        // next call requests again.
                        if (array.length() == 0) {
                            if (onResult != null) onResult.onResult(SUCCESS, subIds);
                            return;
                        }

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // An item without subId adds an empty string, which still makes the
                            // set non-empty.
                            String subId = object.optString("subId", "");
                            subIds.add(subId);
                        }
                        if (onResult != null) onResult.onResult(SUCCESS, subIds);
                    } catch (JSONException e) {
                        // A JSONException ends the callback without calling onResult. Ids added
                        // before the bad item stay in the set.
                        e.printStackTrace();
                    }

                }
            }
        });

    }

    /**
     * 获取当前车队所有的子公司集合
     */
    public void listAllSubs(String companyId, final OnBooleanResponse onResult) {
        String url = String.format(Locale.getDefault(), "https://api.fleet-service.example/ci/company/companies/%s/subCompanies?body={\"accessToken\":\"%s\"}",
                companyId, Global.token());
        // SimpleCallback(false) suppresses status and rspCode toasts. A network failure still
        // toasts and never reaches onResult, so onResult is called only when a response arrives.
        newCall(new Request.Builder().get().url(url).build()).enqueue(new SimpleCallback(false) {
            @Override
            public void onResponse(JSONObject body) {
                if (body == null) {
                    if (onResult != null) {
                        onResult.onResponse(false);
                    }
                    Log.d(TAG, "请求所有子公司信息失败!");
                } else {
                    // 获取用户所有子公司信息
                    Global.subList = parseList(body.optJSONArray("subCompanies"), SubCompany.class);
                    // A missing or non-array subCompanies value still reports true, because
                    // parseList turns a null array into an empty list.
                    if (onResult != null) {
                        onResult.onResponse(true);
                    }
                    Log.d(TAG, "所有子公司信息: " + Global.subList.toString());
                }
            }
        });
    }

    /**
     * Follows the same flow as listAllSubs but fills Global.departList from the departments array.
     * A network failure toasts and skips onResult, and a missing array gives an empty list with
     * true.
     */
    public void listAllDeparts(String companyId, final OnBooleanResponse onResult) {
        String url = String.format(Locale.getDefault(), "https://api.fleet-service.example/ci/company/companies/%s/departments?body={\"accessToken\":\"%s\"}",
                companyId, Global.token());
        newCall(new Request.Builder().get().url(url).build()).enqueue(new SimpleCallback(false) {
            @Override
            public void onResponse(JSONObject body) {
                if (body == null) {
                    if (onResult != null) {
                        onResult.onResponse(false);
                    }
                    Log.d(TAG, "请求所有部门信息失败!");
                } else {
                    // 获取公司所有部门信息
                    Global.departList = parseList(body.optJSONArray("departments"), Department.class);
                    if (onResult != null) {
                        onResult.onResponse(true);
                    }
                    Log.d(TAG, "所有部门信息: " + Global.departList.toString());
                }
            }
        });
    }

    public void requestCommInfo(boolean toast, OnBooleanResponse onResult) {
        // Delegates with skipCache false, so a cached commInfo answers at once and is also
        // refreshed.
        requestCommInfo(toast, false, onResult);
    }

    /**
     * 获取用户公司信息
     *
     * @param toast     是否toast
     * @param onResult  获取结果回调
     */
    public void requestCommInfo(boolean toast, final boolean skipCache, OnBooleanResponse onResult) {
        if (onResult == null) {
            onResult = bool -> {
            };
        }
        // The method does not return here. With a cached commInfo and skipCache false, onResult
        // gets true now and again, true or false, when the request ends.
        if (!skipCache && Global.commInfo != null) {
            onResult.onResponse(true);
        }

        // url
        String url = String.format("https://api.fleet-service.example/ci/user/users/%s/commInfo?body={\"accessToken\":\"%s\"}",
                Global.loginInfo.getUserId(), Global.loginInfo.getAccessToken());
        final OnBooleanResponse onBool = onResult;
        newCall(new Request.Builder().get().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (toast) {
                    UiUtils.toast(R.string.http_request_failed);
                }
                if (e != null) {
                    e.printStackTrace();
                }
                onBool.onResponse(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Error codes are dropped, so any failure reaches the caller only as false.
                JSONObject result = checkResponse(response, toast, code -> {

                });
                if (result == null) {
                    onBool.onResponse(false);
                } else {
                    // The org.json object goes through its text into Gson, and the result replaces
                    // any cached commInfo.
                    Global.commInfo = fromJson(result.toString(), UserCommInfo.class);

                    // 初始化小米Push
                    ArrayList<String> topics = new ArrayList<>();
                    // Push topics are built from the company, the first sub-company and the first
                    // department. When either list is empty or starts with null, new UUID(0, 0)
                    // supplies that id.
                    String companyId = Global.loginInfo.userInfo.companyId;
                    topics.add("comp_" + companyId);
                    String subId;
                    if (Global.commInfo.subCompanies.isEmpty() ||
                            Global.commInfo.subCompanies.get(0) == null) {
                        subId = new UUID(0, 0).toString();
                    } else {
                        subId = Global.commInfo.subCompanies.get(0).subId;
                    }
                    topics.add("sub_" + subId);

                    // 检查用户有多个部门时
                    String departId;
                    if (Global.commInfo.departments.isEmpty() ||
                            Global.commInfo.departments.get(0) == null) {
                        departId = new UUID(0, 0).toString();
                    } else {
                        departId = Global.commInfo.departments.get(0).departId;
                    }
                    topics.add("depart_" + departId);

                    // For role driver with company C, sub-company S and department D, the topics
                    // are comp_C, sub_S, depart_D, compAdmin_C, driver_C, driver_S and driver_D.
                    // Role admin gives comp_C, sub_S, depart_D, compAdmin_C and admin. compAdmin_
                    // with the company id is added for every role.
                    String role = Global.getRoleType();
                    topics.add("compAdmin_" + companyId);
                    if ("admin".equals(role)) {
                        topics.add("admin");
                    }

                    if ("compAdmin".equals(role) || "subAdmin".equals(role) ||
                            "departAdmin".equals(role) || "driver".equals(role)) {
                        topics.add(role + "_" + companyId);
                    }

                    if ("subAdmin".equals(role) ||
                            "departAdmin".equals(role) || "driver".equals(role)) {
                        topics.add(role + "_" + subId);
                    }

                    if ("driver".equals(role) || "departAdmin".equals(role)) {
                        topics.add(role + "_" + departId);
                    }

                    // Push is initialized only after commInfo is stored, and onResult(true)
                    // follows it.
                    Global.initMiPush(Global.loginInfo.getUserId(), Global.loginInfo.getUserInfo().getName(), topics);
                    onBool.onResponse(true);
                }
            }
        });
    }

    /**
     * A cache hit calls back synchronously on the caller's thread without a request. A miss calls
     * back later on OkHttp's thread with the user, or with null for a network, status, rspCode,
     * missing-key or parse failure.
     */
    public void requestUserInfo(final String userId, OnUserInfo onUserInfo) {
        if (onUserInfo == null) {
            onUserInfo = userInfo -> {
            };
        }
        final OnUserInfo callback = onUserInfo;
        LoginInfo.UserInfo user = userInfoCache.get(userId);
        if (user != null) {
            callback.onResponse(user);
        } else {
            final String url = String.format("https://api.fleet-service.example/ci/user/users/%s?body={\"accessToken\":\"%s\"}",
                    userId, Global.loginInfo.getAccessToken());
            newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onResponse(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    JSONObject jo = checkResponse(response, false, null);
                    if (jo == null) {
                        callback.onResponse(null);
                    } else {
                        try {
                            String userStr = jo.optString("user", null);
                            if (userStr == null) {
                                callback.onResponse(null);
                            } else {
                                LoginInfo.UserInfo info = fromJson(userStr, LoginInfo.UserInfo.class);
                                // The entry is keyed by the id inside the returned user, not by
                                // the userId argument. A reply whose id differs leaves later
                                // lookups for the argument missing the cache.
                                userInfoCache.put(info.getUserId(), info);
                                callback.onResponse(info);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResponse(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks only at the cache and returns null on a miss; entries come from requestCompanyInfo.
     */
    public Company getCacheCompany(String companyId) {
        return companyCache.get(companyId);
    }

    /**
     * Uses the same cache-then-request flow as requestUserInfo. A hit answers synchronously; a
     * miss answers on OkHttp's thread with the company or null.
     */
    public void requestCompanyInfo(String companyId, OnCompany onCompany) {
        final OnCompany callback;
        if (onCompany != null) {
            callback = onCompany;
        } else {
            callback = company -> {
            };
        }
        Company company = companyCache.get(companyId);
        if (company != null) {
            callback.onResponse(company);
        } else {
            final String url = String.format("https://api.fleet-service.example/ci/company/companies/%s?body={\"accessToken\":\"%s\"}",
                    companyId, Global.loginInfo.getAccessToken());
            newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onResponse(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    JSONObject jo = checkResponse(response, false, null);
                    if (jo == null) {
                        callback.onResponse(null);
                    } else {
                        try {
                            String companyStr = jo.optString("company", null);
                            if (companyStr == null) {
                                callback.onResponse(null);
                            } else {
                                Company company = fromJson(companyStr, Company.class);
                                // Keyed by the companyId inside the reply, not by the argument.
                                companyCache.put(company.companyId, company);
                                callback.onResponse(company);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResponse(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * 缓存子公司信息
     *
     * @param subCompanies 子公司信息
     */
    public void cache(List<SubCompany> subCompanies) {
        // Each sub-company needs a non-null subId, because LruCache.put throws
        // NullPointerException for a null key. An existing entry with the same subId is replaced.
        for (SubCompany sub : subCompanies) {
            subCompanyCache.put(sub.subId, sub);
        }
    }

    /**
     * 缓存子公司信息
     *
     * @param subCompany 子公司信息
     */
    public void cache(SubCompany subCompany) {
        // The same key rule applies to a single sub-company.
        subCompanyCache.put(subCompany.subId, subCompany);
    }

    /**
     * 缓存部门信息
     *
     * @param depart 部门信息
     */
    public void cache(Department depart) {
        // departId must be non-null. The entry replaces any cached department with that id, and
        // requestDepart serves it first.
        departCache.put(depart.departId, depart);
    }

    public void requestDepart(String companyId, String subId, String departId, OnDepart onDepart) {
        // Delegates with skipCache false, so a cached department is delivered and then fetched
        // again.
        requestDepart(companyId, subId, departId, false, onDepart);
    }

    /**
     * 请求部门信息
     *
     * @param companyId 公司ID
     * @param subId     子公司ID
     * @param departId  部门ID
     * @param onDepart  回调
     */
    public void requestDepart(String companyId, String subId, String departId, boolean skipCache, final OnDepart onDepart) {
        // When a department is cached, skipCache=true stops after the cached callback.
        // skipCache=false also refetches, so onDepart may be called twice.
        Department data = departCache.get(departId);
        if (data != null) {
            if (onDepart != null) {
                onDepart.onResponse(data);
            }
            if (skipCache) return;
        }
        // The URL nests company, sub-company and department ids, but departCache is keyed by
        // departId alone.
        String url = String.format(Locale.getDefault(), "https://api.fleet-service.example/ci/company/companies/%s/subCompanies/%s/departments/%s?body={\"accessToken\":\"%s\"}",
                companyId, subId, departId, Global.token());
        newCall(new Request.Builder().get().url(url).build()).enqueue(new SimpleCallback(true) {
            @Override
            public void onResponse(JSONObject body) {
                // When the response fails, onDepart is not called. Only SimpleCallback's toast
                // reports it.
                if (body != null) {
                    // A missing "department" gives an empty string, which Gson turns into null.
                    // That null is passed to onDepart and is not cached.
                    Department departBean = fromJson(body.optString("department"), Department.class);
                    if (departBean != null) {
                        // Keyed by the departId in the reply; LruCache would throw for a null id.
                        departCache.put(departBean.departId, departBean);
                    }
                    if (onDepart != null) {
                        onDepart.onResponse(departBean);
                    }
                }
            }
        });
    }

    /**
     * Status and rspCode errors are reduced to false. toast controls only the checkResponse
     * toasts; a network failure is not toasted here.
     */
    public void requestRoles(final OnBooleanResponse onResponse, boolean toast) {
        final String url = String.format("https://api.fleet-service.example/ci/user/roles/?body={\"accessToken\":\"%s\"}", Global.loginInfo.getAccessToken());
        engine.newCall(new Request.Builder().get().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (onResponse != null) {
                    onResponse.onResponse(false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jo = checkResponse(response, toast, code -> {

                });
                if (jo == null) {
                    if (onResponse != null) {
                        onResponse.onResponse(false);
                    }
                } else {
                    String str = jo.toString();
                    parseRoles(str, success -> {
                        if (success) {
                            // The raw reply text is stored under "roles" only after it parses, so
                            // the stored text is always in a form parseRoles accepts.
                            PreferenceUtils.putString("roles", str);
                        }
                        if (onResponse != null) {
                            onResponse.onResponse(success);
                        }
                    });
                }
            }
        });
    }

    /**
     * 解析角色
     * @param roleJson 角色Json
     * @param onResponse 回调
     */
    public void parseRoles(String roleJson, OnBooleanResponse onResponse) {
        if (roleJson == null) {
            if (onResponse != null) {
                onResponse.onResponse(false);
            }
        } else {
            try {
                // Expects an object whose roles key is an array; a missing key yields an empty map
                // and true. Global.roles is replaced, not merged, and a repeated roleId keeps the
                // last entry. Only JSONException is caught, so a JsonSyntaxException from Gson
                // propagates to the caller.
                JSONArray array = new JSONArray(new JSONObject(roleJson).optString("roles", "[]"));
                HashMap<String, Role> roleMap = new HashMap<>();
                if (array.length() > 0) {
                    Role bean;
                    for (int i = 0; i < array.length(); i++) {
                        String item = array.getString(i);
                        bean = fromJson(item, Role.class);
                        roleMap.put(bean.roleId, bean);
                    }
                }
                Global.roles = roleMap;
                if (onResponse != null) {
                    onResponse.onResponse(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (onResponse != null) {
                    onResponse.onResponse(false);
                }
            }
        }
    }

    /**
     * 用Gson解析JsonArray, 取代原先手动解析的麻烦
     *
     * @param array  JsonArray
     * @param tClass json对应的字段类型
     * @param <T>    字段类型
     * @return 返回该类型的ArrayList
     */
    public static <T> ArrayList<T> parseList(JSONArray array, Class<? extends T> tClass) {
        ArrayList<T> objList = new ArrayList<>();
        // A null array gives an empty list. A JSONException stops the loop and returns the items
        // parsed so far, but a JsonSyntaxException is not caught. Object elements come back from
        // getString as JSON text, which Gson then maps.
        if (array != null) try {
            for (int i = 0; i < array.length(); i++) {
                String temp = array.getString(i);
                T obj = fromJson(temp, tClass);
                objList.add(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return objList;
    }

    /**
     * 用Gson解析JsonObject, 取代原先手动解析
     *
     * @param obj    JsonObject
     * @param vClass json对应字段类型
     * @param <V>    映射值的类型
     * @return 该类型的HashMap
     */
    public static <V> HashMap<String, V> parseMap(JSONObject obj, Class<? extends V> vClass) {
        HashMap<String, V> map = new HashMap<>();
        if (obj != null) try {
            Iterator<String> iterator = obj.keys();
            if (iterator.hasNext()) {
                String key;
                V value;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    // getJSONObject throws for a value that is not an object. Because any
                    // Exception is caught, that stops the loop and returns the entries added so
                    // far. The keys are the object's own top-level keys.
                    value = fromJson(obj.getJSONObject(key).toString(), vClass);
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 根据车ID获取GPS信息
     *
     * @param pid   车ID
     * @param toast 是否提示信息
     */
    public void requestGpsInfo(String pid, boolean toast, OnGpsInfo onGpsInfo) {
        // A cached value is delivered first, and a request is always sent. onInfo can be called
        // twice: once with the cached value and once with the fresh value or null. A network
        // failure only toasts and skips the second call.
        final OnGpsInfo onInfo = onGpsInfo != null ? onGpsInfo : info -> {
        };
        GpsInfo gpsInfo = gpsInfoLruCache.get(pid);
        if (gpsInfo != null) {
            onInfo.onResponse(gpsInfo);
        }
        String url = String.format(Locale.getDefault(), "https://api.fleet-service.example/ci/status/vehicles/%s?body={\"accessToken\":\"%s\"}",
                pid, Global.token());
        newCall(new Request.Builder().url(url).get().build()).enqueue(new SimpleCallback(toast) {
            @Override
            public void onResponse(JSONObject body) {
                if (body == null) {
                    onInfo.onResponse(null);
                } else {
                    JSONArray array = body.optJSONArray("gpsInfo");
                    if (array == null || array.length() == 0) {
                        onInfo.onResponse(null);
                    } else {
                        try {
                            // Only the first gpsInfo element is used, and it is cached under the
                            // pid argument. A reply with three entries caches the first; an empty
                            // or missing array reports null and keeps the old cache entry.
                            GpsInfo gpsInfo = fromJson(array.getString(0), GpsInfo.class);
                            gpsInfoLruCache.put(pid, gpsInfo);
                            onInfo.onResponse(gpsInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onInfo.onResponse(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * As in requestGpsInfo, a cache hit is delivered and then refreshed, so onResult can run
     * twice.
     */
    public void requestVehicle(String pId, OnVehicle onResult) {
        Vehicle data = vehicleCache.get(pId);
        if (data != null && onResult != null) {
            onResult.onResponse(data);
        }
        String url = String.format(Locale.getDefault(), "https://api.fleet-service.example/ci/property/vehicles/%s?body={\"accessToken\":\"%s\"}",
                pId, Global.loginInfo.getAccessToken());

        engine.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (onResult != null) {
                    onResult.onResponse(null);
                }
                if (e != null) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Codes are dropped and nothing runs when object is null, so a failing status,
                // body or rspCode produces no callback.
                JSONObject object = checkResponse(response, false, code -> {
                });
                if (object != null) {
                    // A missing property key gives an empty string, which Gson turns into a null
                    // vehicle. The caller then gets null, and the cache is left as it was.
                    String propertyStr = object.optString("property");
                    try {
                        // The callback runs before the cache is updated.
                        Vehicle vehicle = fromJson(propertyStr, Vehicle.class);
                        if (onResult != null) {
                            onResult.onResponse(vehicle);
                        }
                        if (vehicle != null) {
                            vehicleCache.put(vehicle.pId, vehicle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (onResult != null) {
                            onResult.onResponse(null);
                        }
                    }

                }
            }
        });
    }

    /**
     * onJson receives the whole checked response object. A network failure toasts and passes null.
     * Status, body and rspCode errors toast through checkResponse and skip onJson.
     */
    public void getLatestJob(OnJsonObject onResult) {
        final OnJsonObject onJson = onResult != null ? onResult : json -> {
        };
        final String url = String.format(Locale.getDefault(), "https://api.fleet-service.example/ci/usage/users/%s/histories/latest?body={\"accessToken\":\"%s\"}",
                Global.loginInfo.getUserId(), Global.loginInfo.getAccessToken());
        engine.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                UiUtils.toast(R.string.http_request_failed);
                e.printStackTrace();
                onJson.onResponse(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject object = checkResponse(response, true, code -> {
                });
                if (object != null) {
                    onJson.onResponse(object);
                }
            }
        });
    }

    /**
     * 获取车型信息
     *
     * @param toast  是否toast
     * @param onResult 回调对象
     */
    public void requestModels(boolean toast, boolean skipCache, OnModels onResult) {
        // The cache answers only when it is non-empty and skipCache is false. An empty server
        // result leaves an empty map, so the next call fetches again.
        if (!modelCache.isEmpty() && !skipCache) {
            if (onResult != null) {
                onResult.onResponse(modelCache);
            }
            return;
        }

        String url = String.format(Locale.getDefault(), "https://api.fleet-service.example/ci/property/models?body={\"accessToken\": \"%s\"}", Global.token());
        newCall(new Request.Builder().get().url(url).build()).enqueue(new SimpleCallback(toast) {
            @Override
            public void onResponse(JSONObject body) {
                // Status, body and rspCode errors give the callback null. A network failure only
                // toasts and skips it.
                if (body == null) {
                    if (onResult != null) {
                        onResult.onResponse(null);
                    }
                } else {
                    // Models are keyed by modelId, and a later duplicate replaces an earlier one.
                    // The callback receives the same map object that is now held as modelCache.
                    ArrayList<Model> modelList = parseList(body.optJSONArray("models"), Model.class);
                    HashMap<String, Model> map = new HashMap<>();
                    for (Model model : modelList) {
                        map.put(model.modelId, model);
                    }
                    modelCache = map;
                    if (onResult != null) {
                        onResult.onResponse(map);
                    }
                }
            }
        });
    }

    /**
     * Reduces OkHttp's two callbacks to one. Any response goes through checkResponse with no error
     * callback and arrives as the parsed object or null, so subclasses cannot tell which error
     * occurred.
     */
    public abstract static class SimpleCallback implements Callback {
        private boolean toast = false;

        public SimpleCallback(boolean toast) {
            this.toast = toast;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // This toast ignores the toast flag, so every network failure is shown, and the
            // subclass's onResponse is not called.
            UiUtils.toast(R.string.http_request_failed);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Runs on OkHttp's callback thread, so the abstract onResponse does too.
            onResponse(checkResponse(response, toast, null));
        }

        public abstract void onResponse(JSONObject body);
    }

    /**
     * code is 0 for a cached or fetched set, REQUEST_FAILED on network failure, or the checkResponse code, in
     * which case subIds is null.
     */
    public interface OnResult {
        /**
         * 获取subId集合的回调
         *
         * @param code   状态码
         * @param subIds subId集合
         */
        void onResult(int code, HashSet<String> subIds);
    }
}
