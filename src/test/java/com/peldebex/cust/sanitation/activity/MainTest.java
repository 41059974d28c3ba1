/*
 * Robolectric tests that sign in through Harness against a new backend per test and drive Main's
 * header, bottom tabs, drawer, scan button and Home tiles, checking the screens each one opens.
 * setUp resets the harness before obtaining a backend, and tearDown restores the default time
 * zone, which one test changes, before shutting that backend down. Each step that opens a screen
 * follows the same pattern: click, take the started activity with Harness.next, check it, then
 * finish it and call Harness.resume so the next click starts from Main again. Shared helpers check
 * the Mine and About screens and wait for Picasso pictures, and tasks() reaches Store's private
 * task map so a test can move task times before signing in.
 */
package com.peldebex.cust.sanitation.activity;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.peldebex.cust.sanitation.Harness;
import com.peldebex.cust.sanitation.entity.Job;
import com.peldebex.cust.sanitation.entity.JobTask;
import com.peldebex.cust.sanitation.frags.CaptureFrag;
import com.peldebex.cust.sanitation.frags.Home;
import com.peldebex.cust.sanitation.utils.HttpEngine;
import com.peldebex.custom.sanitation.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import backend.Backend;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Main's tabs, header, drawer, scan button and Home tiles, and the About and Mine screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Replaced in setUp for every test, and replaced again inside
     * scanOpensRouteForTheTaskRunningNow after the zone change, so tearDown always shuts down the
     * backend currently in use.
     */
    private Backend backend;
    /**
     * Read when JUnit builds the instance, which happens once per test method, so it holds the
     * zone in force before any test changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        Harness.reset();
        backend = Harness.backend();
    }

    @After
    public void tearDown() {
        // Put back first, so a zone set by one test cannot shift task windows or dates in the
        // tests that follow.
        TimeZone.setDefault(zone);
        backend.shutdown();
    }

    @Test
    public void headerAndTabsShowTheirFragmentsAndTitle() {
        Main main = Harness.signIn("admin", "admin123");
        View bar = main.getSupportActionBar().getCustomView();
        // The avatar counts as loaded only once Picasso has delivered a drawable, and the next
        // line checks that the backend was asked for this user's avatar file.
        assertPicture(bar.findViewById(R.id.iv_nav));
        assertTrue(backend.requests().contains("GET ci/rsc/avatars/u1.png"));
        assertEquals("王建国 (公司管理员)", ((TextView) bar.findViewById(R.id.tv_user)).getText().toString());
        // The company name arrives after sign-in has returned, so it is polled for up to ten
        // seconds rather than read at once.
        Harness.idleUntil(() -> "清源环卫集团".contentEquals(((TextView) bar.findViewById(R.id.tv_company)).getText()), 10000);

        ViewPager pager = main.findViewById(R.id.vp_main);
        // tabs, labels and frags are parallel arrays: index i is the tab row, its label, its
        // fragment type and the expected pager position.
        int[] tabs = {R.id.ll_home, R.id.ll_msg, R.id.ll_recommend, R.id.ll_mine};
        int[] labels = {R.id.tv_home, R.id.tv_msg, R.id.tv_recommend, R.id.tv_mine};
        Class<?>[] frags = {Home.class, com.peldebex.cust.sanitation.frags.Msg.class, CaptureFrag.class,
                com.peldebex.cust.sanitation.frags.Mine.class};
        // Visits the tabs out of order, moving both left and right, and ends by selecting Mine a
        // second time, so re-selecting the current tab is covered as well.
        for (int i : new int[]{2, 1, 3, 0, 3}) {
            main.findViewById(tabs[i]).performClick();
            // An always-true condition with a zero timeout, used only so the click's queued work
            // gets one idle pass before the checks.
            Harness.idleUntil(() -> true, 0);
            assertEquals(i, pager.getCurrentItem());
            // The action bar title copies the label of the tab just selected.
            assertEquals(((TextView) main.findViewById(labels[i])).getText(),
                    ((TextView) bar.findViewById(R.id.tv_title)).getText());
            assertTrue(main.findViewById(labels[i]).isSelected());
            // fragment() returns null when no fragment of that type has a view yet, so a tab whose
            // fragment never showed fails here with a NullPointerException.
            assertTrue(fragment(main, frags[i]).isVisible());
        }
        // The loop's last visit selected Mine, so its fragment has a view to check.
        View mine = fragment(main, com.peldebex.cust.sanitation.frags.Mine.class).getView();
        assertMine(mine, "王建国", "13900000001");
        mine.findViewById(R.id.ll_about).performClick();
        assertAbout(Harness.next(main, 5000));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        Main main = Harness.signIn("team11", "team123");
        RecyclerView nav = main.findViewById(R.id.rv_nav);
        // The drawer binds its rows after the screen opens, so wait until at least one row is laid
        // out before reading holders by position.
        Harness.idleUntil(() -> nav.getChildCount() > 0, 5000);
        // All five drawer labels are checked in order, but only the first four are clicked below;
        // the last entry, logout, is not clicked in this test.
        int[] labels = {R.string.mine, R.string.about, R.string.msg_center, R.string.location, R.string.logout};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(main.getString(labels[i]), ((TextView) nav.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.tv_action)).getText());
        }
        // Parallel to the first four labels above.
        Class<?>[] targets = {Mine.class, About.class, Msg.class, Location.class};
        for (int i = 0; i < targets.length; i++) {
            nav.findViewHolderForAdapterPosition(i).itemView.performClick();
            Activity opened = Harness.next(main, 5000);
            assertEquals(targets[i], opened.getClass());
            if (opened instanceof Mine) {
                // The Mine activity shows the same name, account and avatar views as the Mine tab,
                // so assertMine serves both.
                assertMine(opened.getWindow().getDecorView(), "张伟", "13900000003");
                opened.findViewById(R.id.ll_about).performClick();
                assertAbout(Harness.next(opened, 5000));
            } else if (opened instanceof About) {
                assertAbout(opened);
            } else if (opened instanceof Msg) {
                RecyclerView rv = opened.findViewById(R.id.rv_msg);
                Harness.idleUntil(() -> rv.getChildCount() > 0, 10000);
                // The message list loads from the endpoint for this user's own messages, which the
                // backend records as a request.
                assertTrue(backend.requests().contains("GET ci/user/to/u3"));
            } else {
                // The map screen's drawer holds the message centre too.
                RecyclerView locNav = opened.findViewById(R.id.rv_nav);
                Harness.idleUntil(() -> locNav.getChildCount() > 0, 5000);
                // On the map screen's drawer, position 1 holds the message centre, whereas
                // position 1 in Main's drawer is About.
                assertEquals(main.getString(R.string.msg_center), ((TextView) locNav
                        .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_action)).getText());
                locNav.findViewHolderForAdapterPosition(1).itemView.performClick();
                assertEquals(Msg.class, Harness.next(opened, 5000).getClass());
            }
            // Finishing the opened screen and resuming Main lets the next drawer click start from
            // Main.
            opened.finish();
            Harness.resume(main);
        }
    }

    @Test
    public void scanOpensRouteForTheTaskRunningNow() {
        // t1 runs all day, but a task runs strictly inside its HH:mm window: keep clear of midnight.
        backend.shutdown();
        // The offset is floorMod(23 - h, 24) - 11 for the current UTC hour h, which puts local
        // time near noon: h = 5 gives +7 and h = 15 gives -3, each landing on hour 12, and the
        // offset always stays between -11 and +12.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(
                Math.floorMod(12 - Instant.now().atOffset(ZoneOffset.UTC).getHour() + 11, 24) - 11)));
        // A new backend is started after the default zone has changed, so it runs under the new
        // zone.
        backend = Harness.backend();
        Main main = Harness.signIn("13800000004", "driver123");
        main.findViewById(R.id.ll_scan).performClick();
        Route route = Harness.next(main, 5000);
        // Route receives the job and the task as JSON strings in its intent extras, parsed back
        // here with HttpEngine.fromJson.
        assertEquals("j1", HttpEngine.fromJson(route.getIntent().getStringExtra("job"), Job.class).jobId);
        assertEquals("t1", HttpEngine.fromJson(route.getIntent().getStringExtra("task"), JobTask.class).taskId);
        // Harness.describe gives the Route screen's text, which must include the job's name as the
        // store holds it.
        assertTrue(Harness.describe(route).contains(backend.store().job("j1").get("name").getAsString()));
    }

    @Test
    public void scanWithoutTaskRunningNow() throws Exception {
        // u4's tasks all tomorrow: the toast, then the project list.
        JsonObject t1 = tasks().get("t1");
        // The task's JsonObject is the store's own entry, so adding 86,400,000 ms to its start and
        // end times moves it to the next day before the driver signs in.
        for (String key : new String[]{"startUtc", "endUtc"}) {
            t1.addProperty(key, t1.get(key).getAsLong() + 24 * 3600 * 1000L);
        }
        Main main = Harness.signIn("13800000004", "driver123");
        main.findViewById(R.id.ll_scan).performClick();
        // With no task running, the scan opens the project list and leaves the toast checked on
        // the next line.
        assertEquals(MyProject.class, Harness.next(main, 5000).getClass());
        assertEquals("当前时间无作业", ShadowToast.getTextOfLatestToast());

        // An admin has no tasks at all: only a toast.
        main = Harness.signIn("admin", "admin123");
        // A second sign-in on the same test, this time as an account with no tasks.
        main.findViewById(R.id.ll_scan).performClick();
        // The toast for this case comes after a server answer, so it is polled for rather than
        // read right away.
        Harness.idleUntil(() -> "暂无作业信息!".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void homeTilesForAdminOpenAllSix() {
        Main main = Harness.signIn("admin", "admin123");
        View home = fragment(main, Home.class).getView();
        // Parallel to targets: the tile at index i must open the activity class at index i.
        int[] tiles = {R.id.ll_emergency, R.id.ll_project, R.id.ll_vehicle, R.id.ll_person, R.id.ll_repair, R.id.ll_data};
        Class<?>[] targets = {Emergency.class, MyProject.class, Vehicles.class, Management.class, RepairManage.class,
                DataCenter.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Activity opened = Harness.next(main, 5000);
            assertEquals(targets[i], opened.getClass());
            if (opened instanceof DataCenter) {
                TabLayout tabs = opened.findViewById(R.id.tabs);
                // The data centre screen has exactly two tabs, vehicles first and staff second.
                assertEquals(2, tabs.getTabCount());
                assertEquals(main.getString(R.string.vehicle), tabs.getTabAt(0).getText());
                assertEquals(main.getString(R.string.person_management), tabs.getTabAt(1).getText());
            }
            opened.finish();
            Harness.resume(main);
        }
    }

    @Test
    public void homeTilesForDriverRefuseStaffAndData() {
        Main main = Harness.signIn("driver5", "driver123");
        View home = fragment(main, Home.class).getView();
        for (int tile : new int[]{R.id.ll_person, R.id.ll_data}) {
            // Clearing the last toast makes the wait below see only the toast raised by this tile.
            ShadowToast.reset();
            home.findViewById(tile).performClick();
            Harness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
            assertEquals(main.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
            // A refused tile shows the no-permission toast and starts no activity.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // The four tiles a driver may still open, in the same order as their targets.
        int[] tiles = {R.id.ll_emergency, R.id.ll_project, R.id.ll_vehicle, R.id.ll_repair};
        Class<?>[] targets = {Emergency.class, MyProject.class, Vehicles.class, RepairManage.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Activity opened = Harness.next(main, 5000);
            assertEquals(targets[i], opened.getClass());
            opened.finish();
            Harness.resume(main);
        }
    }

    private static void assertMine(View root, String name, String phone) {
        assertEquals(name, ((TextView) root.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(phone, ((TextView) root.findViewById(R.id.tv_account)).getText().toString());
        assertPicture(root.findViewById(R.id.iv_avatar));
    }

    /** The loaded picture, not the error one. Picasso hands pictures over in batches 200 ms apart: let the clock run. */
    private static void assertPicture(ImageView view) {
        Harness.idleUntil(() -> {
            // Each poll moves the main looper's clock ahead 250 ms, more than the 200 ms batch
            // interval, so a waiting batch is delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Matches on the simple class name, so an error or placeholder drawable of another
            // class does not pass.
            return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        }, 10000);
    }

    private static void assertAbout(Activity about) {
        assertEquals(About.class, about.getClass());
        assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.tv_product)).getText());
        // The version shown is compared as the exact text 1.0.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        // The bottom line must end with a space and the current year taken from the device
        // calendar.
        assertTrue(((TextView) about.findViewById(R.id.tv_bottom)).getText().toString()
                .endsWith(" " + Calendar.getInstance().get(Calendar.YEAR)));
    }

    private static Fragment fragment(Main main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // A fragment without a view is skipped, so an instance that exists but was never laid
            // out is not returned; null comes back when none matches.
            if (type.isInstance(f) && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, JsonObject> tasks() throws ReflectiveOperationException {
        // Reads Store's private tasks field by reflection and returns that map itself, so changes
        // to its JsonObjects reach the running backend.
        Field tasks = Store.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        return (Map<String, JsonObject>) tasks.get(backend.store());
    }
}
