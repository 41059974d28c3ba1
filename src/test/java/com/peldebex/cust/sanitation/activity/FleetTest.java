/*
 * Drives the vehicle tree, staff tree, work detail and data center screens opened from Main,
 * against a Backend that is created and shut down around each test. Tests sign in through Harness,
 * then tap or check tree rows and wait for asynchronous loads with Harness.idleUntil. Screens are
 * compared by rows flattened through the local rows and text helpers, which mark plate rows on or
 * off by their colour. Some tests change the store or shut the backend down partway through to
 * check refresh and failure handling. count reads the request log to show whether a screen asked
 * the server again.
 */
package com.peldebex.cust.sanitation.activity;

import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.gson.JsonObject;
import com.peldebex.cust.sanitation.Harness;
import com.peldebex.custom.sanitation.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.Backend;

import static com.peldebex.cust.sanitation.Harness.pullToRefresh;
import static com.peldebex.cust.sanitation.Harness.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Vehicles, staff, work details and the data center, run from Main. */
@RunWith(RobolectricTestRunner.class)
public class FleetTest {
    private Backend backend;

    @Before
    public void setUp() {
        Harness.reset();
        backend = Harness.backend();
    }

    @After
    public void tearDown() {
        backend.shutdown();
    }

    @Test
    public void vehiclesTreeMarksACheckedVehicleAndOpensItsWork() {
        Main main = Harness.signIn("admin", "admin123");
        main.findViewById(R.id.ll_vehicle).performClick();
        Vehicles screen = Harness.next(main, 5000);
        RecyclerView rv = screen.findViewById(R.id.rv_vehicle);
        // Eleven rows: sub-company and team headers, each followed by its vehicles.
        Harness.idleUntil(() -> rv.getAdapter().getItemCount() == 11, 10000);
        // Header counts read online over total; for example 东城分公司 has 沪A10001 and 沪A10002 on and
        // 沪A10003 off, giving (2/3).
        assertEquals(Arrays.asList("东城分公司|(2/3)", "东城一队|(2/2)", "沪A10001 on", "沪A10002 on", "东城二队|(0/1)",
                "沪A10003 off", "西城分公司|(1/2)", "西城清运队|(1/1)", "沪B20001 on", "西城维修班|(0/0)", "沪B20002 off"),
                rows(rv));

        // Checking row 2 selects V1001 and puts its marker on the map.
        check(row(rv, 2));
        MapView mapView = screen.findViewById(R.id.map);
        // Once a row is checked, both the map and the list must have a height greater than zero.
        assertTrue(mapView.getHeight() > 0 && rv.getHeight() > 0);
        BaiduMap map = mapView.getMap();
        JsonObject fix = backend.store().vehicle("V1001").getAsJsonArray("gps").get(0).getAsJsonObject();
        // The expected position is the store's first GPS fix converted by CoordinateConverter from
        // GPS coordinates, so it is compared in map coordinates.
        LatLng at = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(fix.get("lat").getAsDouble(), fix.get("lng").getAsDouble())).convert();
        MarkerOptions marker = (MarkerOptions) map.getOverlays().get(0);
        assertEquals(1, map.getOverlays().size());
        assertEquals(at.latitude, marker.getPosition().latitude, 1e-9);
        assertEquals(at.longitude, marker.getPosition().longitude, 1e-9);
        // The marker is rotated by the fix's d value, and the map is centred on the marker.
        assertEquals(fix.get("d").getAsFloat(), marker.getRotate(), 1e-6);
        assertEquals(at.latitude, map.getMapStatus().target.latitude, 1e-9);

        // V2002's tracker reported no position: a toast, and V1001's marker stays.
        check(row(rv, 10));
        Harness.idleUntil(() -> "暂无定位信息.".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(marker, map.getOverlays().get(0));

        // Tapping a vehicle row, rather than checking it, opens that vehicle's WorkDetail.
        row(rv, 2).performClick();
        WorkDetail detail = Harness.next(screen, 5000);
        assertEquals("沪A10001", ((TextView) detail.findViewById(R.id.tv_target)).getText().toString());
        RecyclerView list = detail.findViewById(R.id.rv_list);
        // The wait also requires "Lat" in row 8, so the checks run only once that last row's
        // content has arrived.
        Harness.idleUntil(() -> list.getAdapter().getItemCount() == 9 && text(row(list, 8)).contains("Lat"), 10000);
        // A vehicle's work names the driver.
        assertEquals(detail.getString(R.string.driver), ((TextView) row(list, 1).findViewById(R.id.tv1)).getText().toString());
        assertEquals("刘强13800000004", ((TextView) row(list, 8).findViewById(R.id.tv1)).getText().toString());
    }

    @Test
    public void staffTreeShowsRolePhoneAndVehicleAndOpensAPersonsWork() {
        // Fourteen rows: headers with online/total counts, then people given as name, role, phone
        // and, for a driver with a vehicle, its plate.
        Management screen = staffTree();
        RecyclerView rv = screen.findViewById(R.id.rv_person);
        assertEquals(Arrays.asList("东城分公司|(1/5)", "东城一队|(1/3)", "张伟|队长|13900000003",
                "刘强|司机|13800000004|沪A10001", "陈杰|司机|13800000005|沪A10002", "东城二队|(0/0)",
                "王建国|公司管理员|13900000001", "李明|分公司管理员|13900000002", "西城分公司|(0/3)", "西城清运队|(0/1)",
                "周勇|司机|13800000008|沪B20001", "西城维修班|(0/1)", "赵磊|维修工|13800000006", "孙丽|分公司管理员|13900000007"),
                rows(rv));

        // Row 3 is 刘强 (u4), and his WorkDetail must request u4's job histories.
        row(rv, 3).performClick();
        WorkDetail detail = Harness.next(screen, 5000);
        assertEquals("刘强13800000004", ((TextView) detail.findViewById(R.id.tv_target)).getText().toString());
        Harness.idleUntil(() -> backend.requests().contains("GET ci/statistic/users/u4/jobHistories"), 5000);
    }

    @Test
    public void staffTreeRefreshShowsNewCountsAndEndsWhenTheServerIsGone() throws Exception {
        Management screen = staffTree();
        RecyclerView rv = screen.findViewById(R.id.rv_person);
        // 刘强 starts his task on his phone meanwhile; pulling down counts him at work.
        String token = backend.store().signIn("+86-13800000004", "driver123").get("accessToken").getAsString();
        // Sending a PUT to task t1's histories, keyed by the current time, starts u4's work on
        // V1001 directly on the server.
        Harness.put(backend, "ci/usage/companies/c1/subCompanies/s1/departments/d11/jobs/j1/jobTasks/t1/histories/"
                + System.currentTimeMillis(), "{\"accessToken\":\"" + token + "\",\"jobHistory\":{\"pId\":\"V1001\"}}");
        SwipeRefreshLayout srl = screen.findViewById(R.id.srl);
        pullToRefresh(srl);
        Harness.idleUntil(() -> !srl.isRefreshing(), 10000);
        // After the pull u4 counts as at work: 东城分公司 goes from (1/5) to (2/5) and 东城一队 from (1/3)
        // to (2/3).
        assertEquals(Arrays.asList("东城分公司|(2/5)", "东城一队|(2/3)"), rows(rv).subList(0, 2));
        // With the server gone, a second pull must still stop its spinner within the wait.
        backend.shutdown();
        pullToRefresh(srl);
        Harness.idleUntil(() -> !srl.isRefreshing(), 10000);
    }

    @Test
    public void workDetailListsAPersonsWorkByDayWithVehicleAndRefreshes() throws Exception {
        Management staff = staffTree();
        RecyclerView tree = staff.findViewById(R.id.rv_person);
        row(tree, 3).performClick();
        WorkDetail detail = Harness.next(staff, 5000);
        RecyclerView rv = detail.findViewById(R.id.rv_list);
        Harness.idleUntil(() -> rv.getAdapter().getItemCount() == 9 && text(row(rv, 8)).contains("Lat"), 10000);

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long today = backend.store().todayStart();
        // Each day group is a date row, a header row of the four column labels, then a row with
        // the time span, plate, team and place.
        String head = String.join("|", detail.getString(R.string.time_), detail.getString(R.string.vehicle),
                detail.getString(R.string.project), detail.getString(R.string.location));
        // The place joins the addresses of the route's two ends with "--".
        String where = GeoCoder.addressOf(new LatLng(31.2304, 121.4737)) + "--" + GeoCoder.addressOf(new LatLng(31.2356, 121.4841));
        // Three days are listed, oldest first and ending yesterday, each date being todayStart
        // minus whole days of 86,400,000 ms.
        List<String> expected = Arrays.asList(
                day.format(today - 3 * 86_400_000L), head, "06:10-11:30|沪A10001|东城一队|" + where,
                day.format(today - 2 * 86_400_000L), head, "06:02-11:55|沪A10001|东城一队|" + where,
                day.format(today - 86_400_000L), head, "06:05-11:40|沪A10001|东城一队|" + where);
        assertEquals(expected, rows(rv));

        SwipeRefreshLayout srl = detail.findViewById(R.id.srl);
        pullToRefresh(srl);
        Harness.idleUntil(() -> !srl.isRefreshing(), 10000);
        // Two jobHistories requests, the first load plus the pull, show that the refresh went to
        // the server.
        assertEquals(2, count("GET ci/statistic/users/u4/jobHistories"));
        assertEquals(expected, rows(rv));

        // Without the server the pull ends too, and the rows stay.
        backend.shutdown();
        pullToRefresh(srl);
        // Harness.toast waits for the request-failed message before the spinner is checked.
        Harness.toast(detail.getString(R.string.http_request_failed));
        Harness.idleUntil(() -> !srl.isRefreshing(), 5000);
        assertEquals(expected, rows(rv));
    }

    @Test
    public void dataCenterShowsDailyRowsAndTotalPerVehicleAndPerPerson() {
        Main main = Harness.signIn("admin", "admin123");
        main.findViewById(R.id.ll_data).performClick();
        DataCenter screen = Harness.next(main, 5000);
        RecyclerView vehicles = screen.findViewById(R.id.rv_vehicle);
        Harness.idleUntil(() -> vehicles.getAdapter().getItemCount() == 11, 10000);
        // Row 2 of the vehicle tree is 沪A10001, and tapping it loads that vehicle's statistics on
        // the same page.
        row(vehicles, 2).performClick();
        // pageOf walks up to the page inside the ViewPager, so that page's rv_stat and tv_target
        // are read rather than another page's.
        View page = pageOf(vehicles);
        RecyclerView stat = page.findViewById(R.id.rv_stat);
        // Nine rows: a header, seven daily rows and a total.
        Harness.idleUntil(() -> stat.getAdapter().getItemCount() == 9, 10000);
        assertEquals("沪A10001", ((TextView) page.findViewById(R.id.tv_target)).getText().toString());
        SimpleDateFormat day = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
        long today = backend.store().todayStart();
        assertEquals("时间|工作时长|工作里程|工作油耗|油费消耗", text(row(stat, 0)));
        // Daily dates use the yyyy年MM月dd日 pattern; row 1 is seven days before today and row 7 is
        // yesterday.
        assertEquals(day.format(today - 7 * 86_400_000L) + "|05小时40分钟|28.90KM|11.30L|90.40元", text(row(stat, 1)));
        assertEquals(day.format(today - 86_400_000L) + "|05小时35分钟|28.40KM|11.20L|89.60元", text(row(stat, 7)));
        // The total shows every hour of its daily rows' sum, which is over a day.
        int minutes = 0;
        // Splitting a work time such as "05小时40分钟" on runs of non-digits gives 05 and 40, which
        // adds 5*60+40 = 340 minutes.
        for (int i = 1; i <= 7; i++) {
            String[] workTime = text(row(stat, i)).split("\\|")[1].split("\\D+");
            minutes += Integer.parseInt(workTime[0]) * 60 + Integer.parseInt(workTime[1]);
        }
        // 1993 minutes is 33*60 + 13, which matches the 33小时13分钟 shown in the total row.
        assertEquals(1993, minutes);
        assertEquals("总计|33小时13分钟|169.50KM|66.60L|532.80元", text(row(stat, 8)));

        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView people = screen.findViewById(R.id.rv_person);
        // The second tab lists the 14-row staff tree.
        Harness.idleUntil(() -> people.getAdapter().getItemCount() == 14, 10000);
        // The page's stat list and target label are looked up once and reused across the checks
        // below.
        RecyclerView userStat = pageOf(people).findViewById(R.id.rv_stat);
        TextView target = pageOf(people).findViewById(R.id.tv_target);
        check(row(people, 3));
        // 刘强 has eight rows (header, six days, total), while 陈杰 below has seven.
        Harness.idleUntil(() -> userStat.getAdapter().getItemCount() == 8, 10000);
        assertEquals("刘强13800000004", target.getText().toString());
        assertEquals("总计|33小时13分钟|169.50KM|66.60L|532.80元", text(row(userStat, 7)));
        check(row(people, 4));
        Harness.idleUntil(() -> userStat.getAdapter().getItemCount() == 7, 10000);
        assertEquals("陈杰13800000005", target.getText().toString());
        assertEquals("总计|18小时55分钟|110.40KM|39.80L|318.40元", text(row(userStat, 6)));
        check(row(people, 3));
        Harness.idleUntil(() -> userStat.getAdapter().getItemCount() == 8, 10000);
        assertEquals("刘强13800000004", target.getText().toString());
        // Returning to 刘强 still leaves a single recentDaily request, so his earlier reply is shown
        // again without asking the server.
        assertEquals(1, count("GET ci/statistic/users/u4/recentDaily"));
    }

    @Test
    public void subAdminSeesOwnSubCompanysVehiclesAndWorkWithoutRecordsToasts() {
        // The east sub-company admin sees only 东城分公司's six rows.
        Main main = Harness.signIn("east", "east123");
        main.findViewById(R.id.ll_vehicle).performClick();
        Vehicles screen = Harness.next(main, 5000);
        RecyclerView rv = screen.findViewById(R.id.rv_vehicle);
        Harness.idleUntil(() -> rv.getAdapter().getItemCount() == 6, 10000);
        assertEquals(Arrays.asList("东城分公司|(2/3)", "东城一队|(2/2)", "沪A10001 on", "沪A10002 on", "东城二队|(0/1)",
                "沪A10003 off"), rows(rv));
        // V1003's tracker comes online; pulling down shows it and the new counts.
        backend.store().setOnline("V1003", true);
        SwipeRefreshLayout srl = screen.findViewById(R.id.srl);
        pullToRefresh(srl);
        Harness.idleUntil(() -> !srl.isRefreshing(), 10000);
        // After the pull V1003 shows as on, and the counts become (3/3) for 东城分公司 and (1/1) for
        // 东城二队.
        assertEquals(Arrays.asList("东城分公司|(3/3)", "东城一队|(2/2)", "沪A10001 on", "沪A10002 on", "东城二队|(1/1)",
                "沪A10003 on"), rows(rv));
        // Row 5 is 沪A10003, which has no work records, so WorkDetail shows the no-records toast
        // and an empty list.
        row(rv, 5).performClick();
        WorkDetail detail = Harness.next(screen, 5000);
        Harness.idleUntil(() -> "暂无记录".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(0, ((RecyclerView) detail.findViewById(R.id.rv_list)).getAdapter().getItemCount());
    }

    /** Signs in as the company admin and opens Management once its 14 staff rows are shown. */
    private static Management staffTree() {
        Main main = Harness.signIn("admin", "admin123");
        main.findViewById(R.id.ll_person).performClick();
        Management screen = Harness.next(main, 5000);
        RecyclerView rv = screen.findViewById(R.id.rv_person);
        Harness.idleUntil(() -> rv.getAdapter().getItemCount() == 14, 10000);
        return screen;
    }

    private int count(String request) {
        int n = 0;
        // Counts the log entries that exactly match a "METHOD path" string.
        for (String r : backend.requests()) if (r.equals(request)) n++;
        return n;
    }

    /** Checks a tree row's radio button as a user taps it. */
    private static void check(View row) {
        // The radio button has to be visible before it is tapped, so a row without one fails here.
        assertEquals(View.VISIBLE, row.findViewById(R.id.rb).getVisibility());
        row.findViewById(R.id.rb).performClick();
    }

    /** The Statistics page (child of the pager) holding the view. */
    private static View pageOf(View v) {
        while (!(v.getParent() instanceof ViewPager)) v = (View) v.getParent();
        // v is now the direct child of the pager, that is, the page holding the original view.
        return v;
    }

    /** Every row's texts, as text(View) here gives them. */
    private static List<String> rows(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Uses row together with the local text, so plate rows are labelled by their colour.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(text(row(rv, i)));
        return out;
    }

    /** The shown texts of a row joined by "|"; a plate row gives "plate on|off" by its colour. */
    private static String text(View v) {
        TextView license = v.findViewById(R.id.tv_license);
        if (license != null) {
            // Green text reads as on, and any other colour reads as off.
            return license.getText() + (license.getCurrentTextColor() == Color.GREEN ? " on" : " off");
        }
        // Rows without a tv_license fall back to Harness.text.
        return Harness.text(v);
    }
}
