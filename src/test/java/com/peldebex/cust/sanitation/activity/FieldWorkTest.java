/*
 * Drives the project list, route and map screens of a signed-in app against a Backend that setUp
 * creates after resetting Harness and tearDown shuts down. Some tests shut the backend down early
 * to check how a screen handles a failed request. Tests reach each screen by signing in through
 * Harness and tapping, then poll with Harness.idleUntil while the screen loads asynchronously.
 * scan answers the app's scanner request with a chosen code, as the scanner activity would. count
 * reads the backend's request log to prove that a refresh asked the server again.
 */
package com.peldebex.cust.sanitation.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.google.gson.JsonObject;
import com.google.zxing.activity.CaptureActivity;
import com.peldebex.cust.sanitation.Harness;
import com.peldebex.cust.sanitation.constant.Global;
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

import static com.peldebex.cust.sanitation.Harness.later;
import static com.peldebex.cust.sanitation.Harness.openLocation;
import static com.peldebex.cust.sanitation.Harness.pullToRefresh;
import static com.peldebex.cust.sanitation.Harness.row;
import static com.peldebex.cust.sanitation.Harness.rows;
import static com.peldebex.cust.sanitation.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Projects, routes and the map screen with vehicle binding. */
@RunWith(RobolectricTestRunner.class)
public class FieldWorkTest {
    /**
     * Obtained from Harness.backend after the reset; its store and request log are what the
     * assertions read.
     */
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
    public void driversProjectsMarkTheRunningTaskAndRefresh() throws Exception {
        Main main = Harness.signIn("driver5", "driver123");
        main.findViewById(R.id.ll_project).performClick();
        MyProject project = Harness.next(main, 5000);
        RecyclerView rv = project.findViewById(R.id.rv_job);
        // Formatting the date from the store's start of today keeps the expected row correct on
        // whatever day the test runs.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(backend.store().todayStart());
        // Expected rows are the sub-company, the team, then one task row whose "|"-joined fields
        // are the job-task name, the executing label, the date, the time window and the plate.
        List<String> expected = Arrays.asList("东城分公司", "东城一队",
                "东城洒水作业-全天洒水|" + project.getString(R.string.executing) + "|(" + today + ")|(00:00-23:59)|沪A10002");
        // The count and the row texts are polled together because rows fill in only after the
        // server answers; 10000 ms is the limit.
        Harness.idleUntil(() -> rv.getAdapter().getItemCount() == 3 && rows(rv).equals(expected), 10000);

        // Taking the commInfo count before the pull lets the wait below tell the refresh's request
        // apart from the first load.
        int asked = count("GET ci/user/users/u5/commInfo");
        SwipeRefreshLayout srl = project.findViewById(R.id.srl);
        pullToRefresh(srl);
        // Both conditions are needed: one more commInfo request proves the pull reached the
        // server, and a stopped spinner shows the reply was handled.
        Harness.idleUntil(() -> count("GET ci/user/users/u5/commInfo") == asked + 1 && !srl.isRefreshing(), 10000);
        assertEquals(expected, rows(rv));
    }

    @Test
    public void adminsProjectsListJobsAndAJobsRouteListsItsTasks() {
        Main main = Harness.signIn("admin", "admin123");
        main.findViewById(R.id.ll_project).performClick();
        MyProject project = Harness.next(main, 5000);
        RecyclerView rv = project.findViewById(R.id.rv_job);
        // The admin sees nine rows across both sub-companies, made of sub-company and team headers
        // followed by their jobs.
        Harness.idleUntil(() -> rv.getAdapter().getItemCount() == 9, 10000);
        assertEquals(Arrays.asList("东城分公司", "东城一队", "东城主干道清扫", "东城洒水作业", "东城二队", "东城背街清扫",
                "西城分公司", "西城清运队", "西城垃圾清运"), rows(rv));

        // Row 2 is the first job under the first team, so the route's breadcrumb joins
        // sub-company, team and job with "/".
        row(rv, 2).performClick();
        Route route = Harness.next(project, 5000);
        assertEquals("东城分公司/东城一队/东城主干道清扫", text(route.findViewById(R.id.tv_detail)));
        RecyclerView tasks = route.findViewById(R.id.rv_task);
        String morning = "沪A10001|刘强13800000004|(06:00-12:00)";
        // All five tasks use the same vehicle and driver; only the fourth differs, by its all-day
        // window.
        List<String> expected = Arrays.asList(morning, morning, morning, "沪A10001|刘强13800000004|(00:00-23:59)", morning);
        Harness.idleUntil(() -> tasks.getAdapter().getItemCount() == 5 && rows(tasks).equals(expected), 10000);
    }

    @Test
    public void routeStartsWorkOnTheTasksVehicleAndStopsIt() {
        MyProject project = u4sProjects();
        Route route = open(project);
        // A visible scan button means no work is running on this task yet.
        Harness.idleUntil(() -> route.findViewById(R.id.ll_scan).isShown(), 10000);
        // The number of histories before scanning is also the index where a newly started history
        // will appear.
        int before = backend.store().histories().size();

        // Another vehicle's code: its details and the wrong-vehicle toast, nothing stored.
        scan(route, "vid=V1002");
        // String.valueOf turns the null text from before any toast into "null", so contains can be
        // called safely while polling.
        Harness.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(route.getString(R.string.vehicle_id_incorrect)), 10000);
        // The toast names 沪A10002, which shows the app looked up the scanned vehicle before
        // refusing it.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("沪A10002"));
        assertEquals(before, backend.store().histories().size());

        scan(route, "vid=V1001");
        Harness.idleUntil(() -> route.findViewById(R.id.tv_stop).isShown() && route.findViewById(R.id.tv_finish).isShown(), 10000);
        JsonObject h = backend.store().histories().get(before);
        // The new history links job j1, task t1, user u4 and vehicle V1001 with end 0 while work
        // runs; stopping later must make end greater than 0.
        assertEquals("j1|t1|u4|V1001|0", h.get("jobId").getAsString() + "|" + h.get("taskId").getAsString() + "|"
                + h.get("userId").getAsString() + "|" + h.get("pId").getAsString() + "|" + h.get("end").getAsLong());
        // Starting work also binds V1001 to u4 in the store.
        assertEquals("u4", backend.store().bindings().get("V1001"));
        // The expected addresses come from GeoCoder.addressOf for the route's first and last
        // points, so the test does not hard-code their wording.
        String first = GeoCoder.addressOf(new LatLng(31.2304, 121.4737)), last = GeoCoder.addressOf(new LatLng(31.2356, 121.4841));
        Harness.idleUntil(() -> text(route.findViewById(R.id.tv_route)).equals(first + "——" + last), 10000);
        assertEquals(route.getString(R.string.time) + "00:00~23:59", text(route.findViewById(R.id.tv_time)));
        assertEquals("车辆限速: 20KM/H", text(route.findViewById(R.id.tv_speed)));
        assertEquals("洗扫车  沪A10001", text(route.findViewById(R.id.tv_vehicle)));

        // Back in the projects the task is marked executing; its route shows the stop button again.
        route.finish();
        // After Route closes, MyProject is resumed through Harness so its list can show the task's
        // new state.
        Harness.resume(project);
        RecyclerView rv = project.findViewById(R.id.rv_job);
        Harness.idleUntil(() -> text(row(rv, 2)).contains(project.getString(R.string.executing)), 10000);
        Route again = open(project);
        Harness.idleUntil(() -> again.findViewById(R.id.tv_stop).isShown(), 10000);
        // Stopping must set the history's end time and release the V1001 binding, which the two
        // asserts below check.
        again.findViewById(R.id.tv_stop).performClick();
        Harness.idleUntil(() -> again.findViewById(R.id.ll_scan).isShown(), 10000);
        assertTrue(backend.store().histories().get(before).get("end").getAsLong() > 0);
        assertNull(backend.store().bindings().get("V1001"));
    }

    @Test
    public void routeShowsTheScanAgainWhenStartingWorkCannotReachTheServer() {
        Route route = open(u4sProjects());
        Harness.idleUntil(() -> route.findViewById(R.id.ll_scan).isShown(), 10000);
        // With the backend shut down, the start-work request sent after the scan fails.
        backend.shutdown();
        scan(route, "vid=V1001");
        // Harness.toast waits for the request-failed message; afterwards the scan button has to
        // reappear so the user can try again.
        Harness.toast(route.getString(R.string.http_request_failed));
        Harness.idleUntil(() -> route.findViewById(R.id.ll_scan).isShown(), 5000);
    }

    @Test
    public void mapScreenShowsMyPositionAndDrawsTheChosenJob() {
        // LocationClient.setPosition sets the fix the screen will receive, and later(1100) lets
        // time pass before the map is read.
        LocationClient.setPosition(31.2321, 121.4768, "人民路公交站");
        Location location = openLocation("13800000004", "driver123");
        later(1100);
        BaiduMap map = ((MapView) location.findViewById(R.id.bmapView)).getMap();
        assertEquals(31.2321, map.getMyLocationData().latitude, 1e-9);
        assertEquals(121.4768, map.getMyLocationData().longitude, 1e-9);
        // The screen also copies the fix and its address into the Global fields.
        assertEquals("31.2321|121.4768|人民路公交站", Global.lat + "|" + Global.lng + "|" + Global.location);

        RecyclerView jobs = location.findViewById(R.id.rv_job);
        Harness.idleUntil(() -> jobs.getAdapter().getItemCount() == 2, 10000);
        location.getSupportActionBar().getCustomView().findViewById(R.id.iv_job_list).performClick();
        List<String> names = rows(jobs);
        // The order of the two jobs is not fixed, so j1's row is found by its name and the other
        // row must then be 东城洒水作业.
        int j1 = names.get(0).startsWith("东城主干道清扫") ? 0 : 1;
        assertTrue(names.get(1 - j1).startsWith("东城洒水作业"));
        row(jobs, j1).performClick();
        // Choosing a job draws three overlays in order: the start marker, the end marker, then a
        // polyline through the route's four points.
        List<OverlayOptions> overlays = map.getOverlays();
        MarkerOptions start = (MarkerOptions) overlays.get(0), end = (MarkerOptions) overlays.get(1);
        assertEquals(R.drawable.start, start.getIcon().getResId());
        assertEquals(31.2304, start.getPosition().latitude, 1e-9);
        assertEquals(R.drawable.end, end.getIcon().getResId());
        assertEquals(121.4841, end.getPosition().longitude, 1e-9);
        assertEquals(4, ((PolylineOptions) overlays.get(2)).getPoints().size());
    }

    @Test
    public void mapScreenReadsTheBindingBackReleasesItAndBindsAScannedVehicle() {
        Location location = openLocation("driver5", "driver123");
        Harness.idleUntil(() -> location.findViewById(R.id.tv_stop).isShown(), 10000);
        // Opening the map screen reads back driver5's existing binding to V1002 into Global.vid.
        assertEquals("V1002", Global.vid);

        location.findViewById(R.id.tv_stop).performClick();
        Harness.idleUntil(() -> location.findViewById(R.id.ll_scan).isShown(), 10000);
        // Tapping stop releases V1002 in the store and brings back the scan button.
        assertNull(backend.store().bindings().get("V1002"));

        scan(location, "vid=\"V1001\"");
        Harness.idleUntil(() -> location.findViewById(R.id.tv_stop).isShown(), 10000);
        // Binding the scanned vehicle stores u5 against V1001 and updates Global.vid.
        assertEquals("u5", backend.store().bindings().get("V1001"));
        assertEquals("V1001", Global.vid);
    }

    @Test
    public void mapScreenRefusesAVehicleHeldByAnotherUser() {
        Location location = openLocation("13800000004", "driver123");
        Harness.idleUntil(() -> location.findViewById(R.id.ll_scan).isShown(), 10000);
        // The map screen reads vid="PID" only.
        scan(location, "vid=V1002");
        // The unquoted code is refused with a toast and sends no bind request, which the count of
        // 1 below confirms.
        Harness.idleUntil(() -> "非有效二维码!".equals(ShadowToast.getTextOfLatestToast()), 5000);
        scan(location, "vid=\"V1002\"");
        // Exactly one bindStat request goes out, for the quoted code, and the server's reply that
        // the vid is taken is shown as a toast.
        Harness.idleUntil(() -> count("POST ci/usage/users/u4/vehicles/V1002/bindStat") == 1
                && "此vid已经被占用!".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // V1002 stays bound to u5, and u4 is left with no vehicle.
        assertEquals("u5", backend.store().bindings().get("V1002"));
        assertNull(backend.store().boundVehicle("u4"));
        assertTrue(location.findViewById(R.id.ll_scan).isShown());
    }

    @Test
    public void mapScreenToolsOpenCaptureRepairWebsiteAndAbout() {
        // Clearing Global.location makes the capture button refuse to act until a position
        // arrives.
        Global.location = null;
        Location location = openLocation("13800000004", "driver123");
        location.findViewById(R.id.iv_capture).performClick();
        Harness.idleUntil(() -> location.getString(R.string.wait_util_located).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // While no location is known, tapping capture starts no activity.
        assertNull(shadowOf(location).getNextStartedActivity());
        later(1100);
        RecyclerView nav = location.findViewById(R.id.rv_nav);
        // Taps four targets in order: capture, setting, website and the first navigation row.
        for (View v : new View[]{location.findViewById(R.id.iv_capture), location.findViewById(R.id.iv_setting),
                location.findViewById(R.id.iv_website), row(nav, 0)}) {
            v.performClick();
        }
        List<String> started = new ArrayList<>();
        // Robolectric's getNextStartedActivity returns the latest start first, so the list comes
        // out in reverse tap order. In that order the navigation row opens About, the website icon
        // opens a view intent, setting opens Repair and capture opens Capture.
        for (Intent i; (i = shadowOf(location).getNextStartedActivity()) != null; ) {
            // Explicit intents are named by their simple class name, the text after the last dot;
            // the others by their action and data.
            started.add(i.getComponent() != null ? i.getComponent().getClassName().replaceAll(".*\\.", "") : i.getAction() + " " + i.getData());
        }
        assertEquals(Arrays.asList("About", Intent.ACTION_VIEW + " https://www.portal.example/index.html", "Repair", "Capture"), started);
    }

    /** Signs in as u4 and opens MyProject from Home. */
    private static MyProject u4sProjects() {
        Main main = Harness.signIn("13800000004", "driver123");
        main.findViewById(R.id.ll_project).performClick();
        MyProject project = Harness.next(main, 5000);
        RecyclerView rv = project.findViewById(R.id.rv_job);
        // u4 sees four rows, and row 2 must be the all-day task that this file's route tests tap.
        Harness.idleUntil(() -> rv.getAdapter().getItemCount() == 4 && text(row(rv, 2)).startsWith("东城主干道清扫-全天机扫"), 10000);
        return project;
    }

    /** Taps task t1 (today's, row 2) in MyProject. */
    private static Route open(MyProject project) {
        row(project.findViewById(R.id.rv_job), 2).performClick();
        return Harness.next(project, 5000);
    }

    /** Taps the scan button and answers the scanner with the code. */
    private static void scan(Activity screen, String code) {
        screen.findViewById(R.id.ll_scan).performClick();
        // The scan button must start CaptureActivity for a result; the reply carries the code in
        // the qrcode_result extra.
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("qrcode_result", code));
    }

    private int count(String request) {
        int n = 0;
        // Counts the log entries that exactly match a "METHOD path" string.
        for (String r : backend.requests()) if (r.equals(request)) n++;
        return n;
    }
}
