/*
 * Robolectric tests for capturing a report, either from Main's capture tab or from the Capture
 * screen reached through the map screen, and for the Emergency screen's warning and report lists
 * with the report detail dialog. Each test gets a new backend and the same fixed position and
 * address label from setUp. The capture tests add photos through Harness, submit, then check the
 * record the store saved, its image bytes, its timestamp and how the form resets or stays after a
 * failure. The Emergency tests find each list by its adapter's enclosing page class and refresh it
 * by pulling down. They also open a report's detail dialog and check what its buttons change in
 * the store and in the row.
 */
package com.peldebex.cust.sanitation.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.google.gson.JsonObject;
import com.peldebex.cust.sanitation.Harness;
import com.peldebex.cust.sanitation.frags.CaptureFrag;
import com.peldebex.cust.sanitation.page.CaptureList;
import com.peldebex.cust.sanitation.page.Warning;
import com.peldebex.custom.sanitation.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

import backend.Backend;

import static com.peldebex.cust.sanitation.Harness.add;
import static com.peldebex.cust.sanitation.Harness.idleUntil;
import static com.peldebex.cust.sanitation.Harness.image;
import static com.peldebex.cust.sanitation.Harness.later;
import static com.peldebex.cust.sanitation.Harness.launch;
import static com.peldebex.cust.sanitation.Harness.pullToRefresh;
import static com.peldebex.cust.sanitation.Harness.row;
import static com.peldebex.cust.sanitation.Harness.text;
import static com.peldebex.cust.sanitation.Harness.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9 (capture a report) and job 10 (Emergency: warnings, reports, report detail). */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private Backend backend;

    @Before
    public void setUp() {
        Harness.reset();
        backend = Harness.backend();
        // The form's place shows this address, and saved reports carry latitude 31.2304.
        LocationClient.setPosition(31.2304, 121.4737, "人民广场附近");
    }

    @After
    public void tearDown() {
        backend.shutdown();
    }

    @Test
    public void captureTabUploadsReportThenPhotosAndResets() throws Exception {
        Main main = launch("13800000004", "driver123");
        View form = captureTab(main);
        RecyclerView rv = form.findViewById(R.id.rv_pic);
        // The place field shows the address from setUp, and the time field eight characters.
        assertEquals("人民广场附近", text(form, R.id.tv_place));
        assertEquals(8, text(form, R.id.tv_time).length());
        File picked = image();
        // Picked, taken and picked again, then the third photo at position 2 is deleted, so the
        // two uploads are picked then taken.
        add(main, rv, R.id.tv_pick, picked);
        Intent camera = add(main, rv, R.id.tv_take, null);
        // The camera intent names the file to write; a 6 by 2 PNG written there is what gets
        // delivered with the result.
        File taken = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(6, 2, BufferedImage.TYPE_INT_RGB), "png", taken);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        add(main, rv, R.id.tv_pick, image());
        idleUntil(() -> rv.findViewHolderForAdapterPosition(2) != null, 5000);
        rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_delete).performClick();
        ((TextView) form.findViewById(R.id.et_desc)).setText("垃圾桶满了");
        // Read before the click, so it is the lower bound for the report's creation time.
        long submitted = System.currentTimeMillis();
        form.findViewById(R.id.tv_submit).performClick();
        toast(main.getString(R.string.upload_finish));
        // The new report follows the three seeded ones, at index 3.
        JsonObject report = backend.store().reports().get(3);
        assertStampedSince(submitted, report);
        assertEquals("垃圾桶满了 u4 s1 31.2304 2", report.get("desc").getAsString() + " " + report.get("userId").getAsString()
                + " " + report.get("subId").getAsString() + " " + report.get("lat") + " " + report.getAsJsonArray("images").size());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), stored(report, 0));
        assertArrayEquals(Files.readAllBytes(taken.toPath()), stored(report, 1));
        // After upload the form resets to one item, which holds no photo, and an empty
        // description.
        idleUntil(() -> rv.getAdapter().getItemCount() == 1 && text(form, R.id.et_desc).isEmpty(), 5000);
    }

    @Test
    public void captureFormNeedsPhotoAndTextAndHoldsNinePhotos() throws Exception {
        Main main = launch("13800000004", "driver123");
        View form = captureTab(main);
        RecyclerView rv = form.findViewById(R.id.rv_pic);
        ((TextView) form.findViewById(R.id.et_desc)).setText("有垃圾");
        // Text without a photo is refused first.
        form.findViewById(R.id.tv_submit).performClick();
        toast(main.getString(R.string.at_least_one_photo));
        ((TextView) form.findViewById(R.id.et_desc)).setText("");
        // Nine photos fill the list: with nine the count is nine, so no further item is shown, and
        // the last holder is a photo with its delete button visible.
        for (int i = 0; i < 9; i++) add(main, rv, R.id.tv_pick, image());
        idleUntil(() -> rv.getAdapter().getItemCount() == 9, 5000);
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.iv_delete).getVisibility());
        form.findViewById(R.id.tv_submit).performClick();
        // Photos without text are refused next.
        toast(main.getString(R.string.input_can_not_be_empty));
        // Neither refusal sent anything to the sub-company endpoint, and the store still has three
        // reports.
        assertFalse(backend.requests().toString().contains("subCompanies/"));
        assertEquals(3, backend.store().reports().size());
    }

    @Test
    public void captureFromMapScreenAsksBeforeLeavingAndUploads() throws Exception {
        Main main = launch("13800000004", "driver123");
        Capture capture = captureScreen(main);
        File picked = image();
        add(capture, capture.findViewById(R.id.rv_pic), 0, picked);
        // The back button in the action bar asks first, because a photo has been added that was
        // not uploaded.
        capture.getSupportActionBar().getCustomView().findViewById(R.id.iv_nav).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(capture.getString(R.string.exit_without_upload), text(ask.getWindow().getDecorView(), android.R.id.message));
        // The negative button keeps the screen open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(capture.isFinishing());
        ((TextView) capture.findViewById(R.id.et_desc)).setText("路边有积水");
        long submitted = System.currentTimeMillis();
        capture.findViewById(R.id.tv_submit).performClick();
        // A successful upload finishes the Capture screen.
        idleUntil(capture::isFinishing, 10000);
        toast(capture.getString(R.string.upload_finish));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), stored(backend.store().reports().get(3), 0));
        assertStampedSince(submitted, backend.store().reports().get(3));
    }

    @Test
    public void photosThatCannotBeReadStayForAnotherTry() throws Exception {
        Main main = launch("13800000004", "driver123");
        View form = captureTab(main);
        RecyclerView rv = form.findViewById(R.id.rv_pic);
        File gone = image();
        add(main, rv, R.id.tv_pick, gone);
        // The photo's file is removed after adding it, so the upload cannot read it.
        assertTrue(gone.delete());
        ((TextView) form.findViewById(R.id.et_desc)).setText("垃圾桶满了");
        form.findViewById(R.id.tv_submit).performClick();
        toast(main.getString(R.string.operation_failure));
        // On failure the progress dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Two items: the photo still listed plus the entry with no photo, and the text is kept.
        assertEquals("2 垃圾桶满了", rv.getAdapter().getItemCount() + " " + text(form, R.id.et_desc));
        // The map screen's form likewise stays open with the photo.
        Capture capture = captureScreen(main);
        File lost = image();
        add(capture, capture.findViewById(R.id.rv_pic), 0, lost);
        assertTrue(lost.delete());
        ((TextView) capture.findViewById(R.id.et_desc)).setText("路边有积水");
        // The same failure toast was shown before, so the last toast is cleared to be sure a new
        // one comes from this submit.
        ShadowToast.reset();
        capture.findViewById(R.id.tv_submit).performClick();
        toast(capture.getString(R.string.operation_failure));
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || capture.isFinishing());
    }

    /** The report carries the time it was sent: not before submitted, not in the future. */
    private static void assertStampedSince(long submitted, JsonObject report) {
        long created = report.get("createUtc").getAsLong();
        // The failure message shows both times so an early or late stamp can be read off.
        assertTrue(submitted + " <= " + created, created >= submitted && created <= System.currentTimeMillis());
    }

    @Test
    public void emergencyListsSupportWarningsAndReportsAndRefreshes() throws Exception {
        Emergency emergency = emergency("admin", "admin123");
        TabLayout tabs = emergency.findViewById(R.id.tabs);
        ViewPager pager = emergency.findViewById(R.id.pager);
        // The pager's first page is a plain TextView showing the empty-list text, not a list.
        assertEquals("暂无!", ((TextView) pager.getChildAt(0)).getText().toString());
        RecyclerView warnings = list(pager, Warning.class);
        // Waits for all three warnings and for the joined phone and vehicle text to pass 12
        // characters, so the first row's fields are filled and do not just hold the separator.
        idleUntil(() -> warnings.getAdapter().getItemCount() == 3 && row(warnings, 0, R.id.tv_phone, R.id.tv_vehicle).length() > 12, 10000);
        // The tab title carries the number of warnings in brackets.
        assertEquals(emergency.getString(R.string.warning) + "(3)", tabs.getTabAt(1).getText().toString());
        // The first warning is dated 7,200,000 ms, two hours, before the store's load time and is
        // shown by date only.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(backend.store().loadUtc() - 7_200_000) + " 车辆超速 洗扫车 沪A10001 刘强 13800000004",
                row(warnings, 0, R.id.tv_time, R.id.tv_type, R.id.tv_vehicle, R.id.tv_license, R.id.tv_name, R.id.tv_phone));
        warnings.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_call).performClick();
        Intent dial = shadowOf(emergency).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:13800000004", dial.getAction() + " " + dial.getData());
        // After a pull on the warnings, the backend must see a second request for them and the
        // spinner must stop.
        pullToRefresh((SwipeRefreshLayout) warnings.getParent());
        idleUntil(() -> backend.requests().stream().filter(r -> r.contains("exceptions")).count() == 2
                && !((SwipeRefreshLayout) warnings.getParent()).isRefreshing(), 5000);
        RecyclerView reports = list(pager, CaptureList.class);
        // Two seeded reports, waiting until the first row's name has been filled in.
        idleUntil(() -> reports.getAdapter().getItemCount() == 2 && row(reports, 0, R.id.tv_name).length() > 0, 10000);
        assertEquals(emergency.getString(R.string.capture_readily) + "(2)", tabs.getTabAt(2).getText().toString());
        assertEquals("人民路公交站旁垃圾堆积 " + emergency.getString(R.string.reported) + " 刘强 司机",
                row(reports, 0, R.id.tv_desc, R.id.tv_state, R.id.tv_name, R.id.tv_role));
        // The first report's photo must be drawn before new reports come in.
        idleUntil(() -> later(300) && ((ImageView) reports.getChildAt(0).findViewById(R.id.iv_picture)).getDrawable() != null, 10000);
        // Another driver of the sub company reports meanwhile; pulling down shows it, and the count.
        String token = backend.store().signIn("driver5", "driver123").get("accessToken").getAsString();
        // Adds report rep9 over HTTP for sub-company s1 with a description only.
        Harness.put(backend, "ci/report/reports/rep9", "{\"accessToken\":\"" + token + "\",\"report\":{\"subId\":\"s1\",\"desc\":\"新上报\"}}");
        pullToRefresh((SwipeRefreshLayout) reports.getParent());
        // The new report is added as the third row, after the two seeded ones.
        idleUntil(() -> reports.getAdapter().getItemCount() == 3 && row(reports, 2, R.id.tv_name).length() > 0, 10000);
        assertEquals("新上报 陈杰", row(reports, 2, R.id.tv_desc, R.id.tv_name));
        // The tab's count follows the refresh, from 2 to 3.
        assertEquals(emergency.getString(R.string.capture_readily) + "(3)", tabs.getTabAt(2).getText().toString());
        // With the server gone a pull on the warnings ends too.
        backend.shutdown();
        // With the backend shut down, a pull on the warnings must still stop its spinner within
        // five seconds.
        pullToRefresh((SwipeRefreshLayout) warnings.getParent());
        idleUntil(() -> !((SwipeRefreshLayout) warnings.getParent()).isRefreshing(), 5000);
    }

    @Test
    public void reportRowsWithoutPhotosShowNone() throws Exception {
        Emergency emergency = emergency("admin", "admin123");
        RecyclerView reports = list((ViewPager) emergency.findViewById(R.id.pager), CaptureList.class);
        // Both seeded rows must show their photos, so the views reused below hold drawables at
        // first.
        idleUntil(() -> later(300) && reports.getChildCount() == 2 && ((ImageView) reports.getChildAt(1).findViewById(R.id.iv_picture)).getDrawable() != null, 10000);
        // Eight reports without photos come in.
        String token = backend.store().signIn("driver5", "driver123").get("accessToken").getAsString();
        for (int i = 0; i < 8; i++) {
            // Eight reports with no images, each under its own id.
            Harness.put(backend, "ci/report/reports/new" + i, "{\"accessToken\":\"" + token + "\",\"report\":{\"subId\":\"s1\",\"desc\":\"无照片\"}}");
        }
        pullToRefresh((SwipeRefreshLayout) reports.getParent());
        // Two seeded reports plus eight new ones.
        idleUntil(() -> reports.getAdapter().getItemCount() == 10, 10000);
        // Scrolling down binds them on views that showed the first two reports' photos.
        for (int i = 2; i < 10; i++) {
            View row = row(reports, i);
            later(300);
            // Each new row, once time has passed, must show no picture rather than a seeded
            // report's photo.
            assertNull("row " + i, ((ImageView) row.findViewById(R.id.iv_picture)).getDrawable());
        }
    }

    @Test
    public void adminMarksTheTappedReportAndItsRowShowsIt() {
        Emergency emergency = emergency("admin", "admin123");
        RecyclerView reports = list((ViewPager) emergency.findViewById(R.id.pager), CaptureList.class);
        Dialog detail = detail(reports, 0);
        // The expected location text comes from the geocoder for the report's coordinates, and the
        // time from the report's stored creation time to the second.
        assertEquals("刘强 司机 " + GeoCoder.addressOf(new LatLng(31.2321, 121.4768)) + " 人民路公交站旁垃圾堆积 "
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(backend.store().report("rep1").get("createUtc").getAsLong()),
                row(detail.getWindow().getDecorView(), R.id.tv_name, R.id.tv_role, R.id.tv_location, R.id.tv_content, R.id.tv_time));
        RecyclerView photos = detail.findViewById(R.id.rv_picture);
        // The report has two photos, and the first must be drawn before it is tapped.
        idleUntil(() -> later(300) && photos.getChildCount() == 2 && ((ImageView) photos.getChildAt(0)).getDrawable() != null, 10000);
        photos.getChildAt(0).performClick();
        // Tapping a photo opens a second dialog on top of the detail, which is then closed.
        idleUntil(() -> ShadowDialog.getLatestDialog() != detail && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ShadowDialog.getLatestDialog().dismiss();
        detail.findViewById(R.id.tv_process).performClick();
        // The process button sets the report's status to working in the store, and the row's state
        // follows.
        idleUntil(() -> "working".equals(backend.store().report("rep1").get("status").getAsString()), 5000);
        idleUntil(() -> emergency.getString(R.string.processing).equals(row(reports, 0, R.id.tv_state)), 5000);
        // The ok button on the second report sets its status to clear, and its row then shows
        // processed.
        detail(reports, 1).findViewById(R.id.tv_ok).performClick();
        idleUntil(() -> "clear".equals(backend.store().report("rep2").get("status").getAsString()), 5000);
        idleUntil(() -> emergency.getString(R.string.processed).equals(row(reports, 1, R.id.tv_state)), 5000);
    }

    @Test
    public void nonAdminSeesNoProcessButtons() {
        Emergency emergency = emergency("13800000004", "driver123");
        RecyclerView reports = list((ViewPager) emergency.findViewById(R.id.pager), CaptureList.class);
        // For a driver the detail dialog hides the whole block of process buttons.
        assertEquals(View.GONE, detail(reports, 0).findViewById(R.id.ll_process).getVisibility());
    }

    private static View captureTab(Main main) {
        ((ViewPager) main.findViewById(R.id.vp_main)).setCurrentItem(2);
        // A one-element array lets the lambda below hand back the fragment's view, as a lambda may
        // only use effectively final locals.
        View[] form = new View[1];
        idleUntil(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CaptureFrag && (form[0] = f.getView()) != null), 5000);
        return form[0];
    }

    /** Opens the map screen from Main's drawer, then Capture from its capture button. */
    private static Capture captureScreen(Main main) {
        RecyclerView nav = main.findViewById(R.id.rv_nav);
        // Position 3 of the drawer opens the map screen, so wait until more than three rows are
        // laid out.
        idleUntil(() -> nav.getChildCount() > 3, 5000);
        nav.findViewHolderForAdapterPosition(3).itemView.performClick();
        Location location = Harness.next(main, 5000);
        location.findViewById(R.id.iv_capture).performClick();
        return Harness.next(location, 5000);
    }

    private static Emergency emergency(String account, String password) {
        Main main = launch(account, password);
        // The Home tile may not exist right after sign-in, so wait for it before clicking.
        idleUntil(() -> main.findViewById(R.id.ll_emergency) != null, 5000);
        main.findViewById(R.id.ll_emergency).performClick();
        Emergency emergency = Harness.next(main, 5000);
        ((ViewPager) emergency.findViewById(R.id.pager)).setCurrentItem(2);
        // Tab 2, the reports tab, is selected, so the pager lays out its pages around it for
        // list() to find.
        return emergency;
    }

    private byte[] stored(JsonObject report, int i) {
        // A report's images array holds image ids, resolved by the store to the bytes it received.
        return backend.store().image(report.getAsJsonArray("images").get(i).getAsString()).bytes;
    }

    private static Dialog detail(RecyclerView reports, int row) {
        // The row may not be bound yet, so wait for its holder before clicking it.
        idleUntil(() -> reports.findViewHolderForAdapterPosition(row) != null, 10000);
        reports.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The joined name and location text matches the pattern when it starts or ends with a
        // space, that is while one of the two is still empty: a name with no location yet gives a
        // text ending in a space.
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing() && !row(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView(), R.id.tv_name, R.id.tv_location).matches(" .*|.* "), 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static RecyclerView list(ViewPager pager, Class<?> page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView rv = pager.getChildAt(i).findViewById(R.id.rv_msg);
            // Every page's list has the same view id, so the page is told apart by the class that
            // encloses its adapter's class.
            if (rv != null && rv.getAdapter().getClass().getEnclosingClass() == page) return rv;
        }
        // Fails the test when no page's list belongs to the requested page class.
        throw new AssertionError("no page " + page);
    }
}
