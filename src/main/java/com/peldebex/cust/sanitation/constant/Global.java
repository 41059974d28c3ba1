/*
 * Holds the process-wide state of the signed-in session in static fields: the login, the role
 * table, message and company caches, and the last location fix. Small helpers derive the token,
 * user id, role and the first sub-company and department from loginInfo and commInfo, falling back
 * to an empty string or the all-zero UUID string when those are unset. clear resets the per-user
 * part on sign-out. Each location fix is written into lng, lat and location before it is passed to
 * the registered listeners, and message notifications reach the App only after setApp has been
 * called.
 */
package com.peldebex.cust.sanitation.constant;

import android.content.Context;
import android.support.annotation.Nullable;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.peldebex.cust.sanitation.App;
import com.peldebex.cust.sanitation.entity.Department;
import com.peldebex.cust.sanitation.entity.Job;
import com.peldebex.cust.sanitation.entity.LoginInfo;
import com.peldebex.cust.sanitation.entity.Message;
import com.peldebex.cust.sanitation.entity.Role;
import com.peldebex.cust.sanitation.entity.SubCompany;
import com.peldebex.cust.sanitation.entity.UserCommInfo;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Global static memories and methods
 */
public class Global {
    private static final String TAG = Global.class.getSimpleName();

    public static final boolean DEBUG = false;

    /**
     * 登录Info
     */
    public static LoginInfo loginInfo = null;
    /** 坐标系 */
    public static String locateType = "bd09ll";
    /** 经度 */
    public static double lng = 0;
    /** 纬度 */
    public static double lat = 0;
    /** 街道信息 */
    public static String location = null;
    /** 角色 id -> Role */
    public static HashMap<String, Role> roles = new HashMap<>();
    /** 消息列表 */
    public static ArrayList<Message> messageList = new ArrayList<>();
    /** 已读列表 */
    public static ArrayList<Message> readList = new ArrayList<>();
    /** 未读列表 */
    public static ArrayList<Message> unreadList = new ArrayList<>();
    /** 工作列表 */
    public static ArrayList<Job> jobList = new ArrayList<>();
    /** 分公司列表 */
    public static ArrayList<SubCompany> subList = new ArrayList<>();
    /** 部门列表 */
    public static ArrayList<Department> departList = new ArrayList<>();
    /** 未读消息数目 */
    public static int notReadCount = 0;
    /** 拍照请求编码 */
    public static final int TAKE_PICTURE = 1002;
    /** 选择本地图片编码 */
    public static final int PICK_LOCAL_PICTURE = 1001;
    /** 消息请求次数 */
    public static int msgReqTimes = 2;
    /** 车辆 id */
    public static String vid = null;
    /** 发送的消息列表 */
    public static ArrayList<Message> sentList = new ArrayList<>();
    /** 成员列表 */
    public static ArrayList<LoginInfo.UserInfo> personList = new ArrayList<>();
    /** 获取当前用户的常用信息 <br>
     * 主要是获取分公司和部门的数据 */
    public static UserCommInfo commInfo = null;
    /** 消息监听列表 */
    public static ArrayList<OnMsg> onMsgLsnrs = new ArrayList<>();
    /**
     * Replaced by each startLocate call; stopLocate stops only the client stored here.
     */
    public static LocationClient locationClient;

    /**
     * 重置数据
     */
    public static void clear() {
        // roles, onMsgLsnrs and the location fields are left as they are. commInfo, the cached role
        // and roleType belong to the user signed in, so the next user's are looked up again.
        loginInfo = null;
        commInfo = null;
        role = null;
        roleType = null;
        messageList.clear();
        jobList.clear();
        readList.clear();
        unreadList.clear();
        subList.clear();
        departList.clear();
        notReadCount = 0;
        // Back to its initial value of 2.
        msgReqTimes = 2;
        vid = null;
        sentList.clear();
        personList.clear();
        // Listeners added during the session stop getting fixes, but the location client keeps
        // running until stopLocate.
        locationListeners.clear();
    }

    /**
     * First sub-company in commInfo, or the all-zero UUID string when commInfo is unset or its
     * list is null or empty.
     */
    public static String subId() {
        return commInfo != null && commInfo.subCompanies != null && !commInfo.subCompanies.isEmpty() ?
                commInfo.subCompanies.get(0).subId : new UUID(0, 0).toString();
    }

    /**
     * Same rule over commInfo.departments: the first entry's departId, or the zero-UUID fallback.
     */
    public static String departId() {
        return commInfo != null && commInfo.departments != null && !commInfo.departments.isEmpty() ?
                commInfo.departments.get(0).departId : new UUID(0, 0).toString();
    }

    /**
     * 拼装一个uri，统一拼装规则
     *
     * @param uri uri base
     *
     * @return uri with body.accessToken
     */
    public static String makeUrl(String uri) {
        // A null uri gives an empty string; otherwise loginInfo must be set. Example:
        // makeUrl("ci/x") with token t gives ci/x?body={"accessToken":"t"}.
        return uri == null ? "" : uri + "?body={\"accessToken\":\"" + loginInfo.getAccessToken() + "\"}";
    }



    /**
     * 是否管理员
     *
     * @return true - admin，false - not
     */
    public static boolean isAdmin() {
        // False when signed out or when the user's role id is not in roles, so the answer depends
        // on roles having been loaded.
        boolean isAdmin = false;
        if (loginInfo != null) {
            Role role = roles.get(loginInfo.getUserInfo().getRoleId());
            if (role != null) isAdmin = role.isAdmin();
        }
        return isAdmin;
    }

    /**
     * 登录token
     *
     * @return token or empty
     */
    public static String token() {
        // Empty string when signed out.
        return loginInfo == null ? "" : loginInfo.getAccessToken();
    }

    /**
     * 登录用户 id
     *
     * @return user id or zero UUID
     */
    public static String userId() {
        // When signed out, gives the all-zero UUID string, the same fallback subId and departId
        // use.
        return loginInfo == null ? new UUID(0, 0).toString() : loginInfo.getUserId();
    }



    /**
     * app全局引用，收到消息后需要分发
     */
    private static WeakReference<App> weakApp;

    /**
     * 设置全局app引用，便于分发消息
     *
     * @param app app
     */
    public static void setApp(App app) {
        // Held weakly so this static field does not keep the App alive; once the App is collected
        // the notify methods do nothing.
        weakApp = new WeakReference<>(app);
    }

    /**
     * 收到消息后分发
     *
     * @param messageList 消息列表
     */
    public static void notifyMessage(List<Message> messageList) {
        // No-op before setApp or after the App has been collected; the list is handed to App.push
        // as given.
        if (weakApp != null) {
            App app = weakApp.get();
            if (app != null) app.push(messageList);
        }
    }

    /**
     * 收到新的上报消息后，分发
     */
    public static void notifyReport() {
        // Same guard as notifyMessage.
        if (weakApp != null) {
            App app = weakApp.get();
            if (app != null) app.report();
        }
    }

    /**
     * 通知消息已读
     * @param message 消息
     */
    public static void notifyMessageRead(Message message) {
        // One unread message fewer; like the messages tab's count it stops at zero.
        if (notReadCount > 0) notReadCount--;
        // Listeners run in registration order on the caller's thread.
        for (OnMsg lsnr : onMsgLsnrs) lsnr.onMsg(message);
    }

    /**
     * 获取指定的部门，如果本地没有缓存则null
     *
     * @param departId 部门 id
     * @param subId 分公司 id
     * @param companyId 公司 id
     *
     * @return department or null
     */
    @Nullable
    public static Department getDepartment(String departId, String subId, String companyId) {
        // Builds a probe holding the three ids and finds it with indexOf, which compares through
        // Department.equals; the first equal cached entry is returned.
        Department depart = new Department();
        depart.companyId = companyId;
        depart.subId = subId;
        depart.departId = departId;
        int index = departList.indexOf(depart);
        return index == -1 ? null : departList.get(index);
    }

    /**
     * 获取指定的分公司，如果没有缓存则null
     *
     * @param subId 分公司 id
     * @param companyId 公司 id
     *
     * @return sub company or null
     */
    @Nullable
    public static SubCompany getSubCompany(String subId, String companyId) {
        // Same probe lookup over subList, with the sub-company and company ids compared through
        // SubCompany.equals.
        SubCompany sub = new SubCompany();
        sub.subId = subId;
        sub.companyId = companyId;
        int index = subList.indexOf(sub);
        return index == -1 ? null : subList.get(index);
    }

    /**
     * 当前用户的角色名称和类型缓存
     */
    private static String role;
    /**
     * Filled by getRoleType under the same caching rule as role, and reset by clear.
     */
    private static String roleType;
    /**
     * Resolves the signed-in user's role id through roles to that role's name.
     */
    public static String getRole() {
        // Cached after the first successful lookup until clear(). Empty results are not cached,
        // so the lookup runs again next time.
        if (role != null) return role;
        if (roles == null) return "";
        if (loginInfo == null) return "";
        LoginInfo.UserInfo userInfo = loginInfo.getUserInfo();
        if (userInfo == null) return "";
        Role r = roles.get(userInfo.getRoleId());
        if (r == null) return "";
        role = r.name;
        return role;
    }
    /**
     * Same path as getRole, but yields the role's type.
     */
    public static String getRoleType() {
        if (roleType != null) return roleType;
        if (roles == null) return "";
        if (loginInfo == null) return "";
        LoginInfo.UserInfo userInfo = loginInfo.getUserInfo();
        if (userInfo == null) return "";
        Role r = roles.get(userInfo.getRoleId());
        if (r == null) return "";
        roleType = r.type;
        return roleType;
    }

    /**
     * Returns an empty string for a null or unknown id, where getRole(String) returns null.
     */
    public static String getRoleName(String roleId) {
        if (roleId == null) return "";
        else if (roles == null) return "";
        else {
            Role r = roles.get(roleId);
            if (r == null) return "";
            else return r.name;
        }
    }

    /**
     * Plain lookup with no caching; null for a null or unknown id.
     */
    public static Role getRole(String roleId) {
        if (roleId == null) return null;
        if (roles == null) return null;
        return roles.get(roleId);
    }

    /**
     * 收到消息
     */
    public interface OnMsg {
        /**
         * Called by notifyMessageRead with the message just marked read.
         */
        void onMsg(Message msg);
    }

    /**
     * Fed by the callback that startLocate registers, in insertion order; emptied by clear.
     */
    private static List<BDAbstractLocationListener> locationListeners = new ArrayList<>();
    /**
     * No duplicate check: a listener added twice receives each fix twice.
     */
    public void addLocationListener(BDAbstractLocationListener l) {
        locationListeners.add(l);
    }
    /**
     * Removes one occurrence only.
     */
    public void removeLocationListener(BDAbstractLocationListener l) {
        locationListeners.remove(l);
    }
    /**
     * Does nothing unless App.ctx holds a live context. Each call builds and starts a new client
     * with its own callback, so locationClient ends up pointing at the newest one.
     */
    public static void startLocate() {
        if (App.ctx != null) {
            Context context = App.ctx.get();
            if (context != null) {
                locationClient = new LocationClient(context);
                locationClient.registerLocationListener(new BDAbstractLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation bdLocation) {
                        // The globals are written before the fan-out, so listeners that read lng,
                        // lat or location see this fix.
                        Global.lng = bdLocation.getLongitude();
                        Global.lat = bdLocation.getLatitude();
                        Global.location = bdLocation.getLocationDescribe();
                        for (BDAbstractLocationListener l : locationListeners) {
                            l.onReceiveLocation(bdLocation);
                        }
                    }
                });

                LocationClientOption option = new LocationClientOption();
                option.setOpenGps(true);
                // Coordinate type comes from locateType, which is bd09ll unless changed before
                // this call.
                option.setCoorType(locateType);
                // Requests a fix every 1000 ms.
                option.setScanSpan(1000);
                option.setIsNeedAddress(true);
                // Asks for the address and the location description that fill Global.location.
                option.setIsNeedLocationDescribe(true);
                locationClient.setLocOption(option);

                locationClient.start();
            }
        }
    }
    public static void stopLocate() {
        // Does nothing before the first startLocate.
        if (locationClient != null) locationClient.stop();
    }

    /**
     * Binds push to this user: the alias is the user id, the account is the user name, then one
     * subscription per topic; topics must not be null. Skipped when there is no app context.
     */
    public static void initMiPush(String userId, String userName, ArrayList<String> topics) {
        Context context = UiUtils.appContext();
        if (context != null) {
            MiPushClient.setAlias(context, userId, null);
            MiPushClient.setUserAccount(context, userName, null);
            for (String topic : topics) MiPushClient.subscribe(context, topic, null);
        }
    }
}
