/*
 * Robolectric tests for the repair pages opened from Main's repair tile: the tabs of records
 * sorted by state for each role, a record's detail dialog, and the request form with its photos,
 * vehicle, place and time. Each test gets a new backend, and setUp sets a fixed position with an
 * address label, which the form's place field and the saved latitude then show. page() finds a
 * tab's list by its position in the pager, pickVehicle goes through PickVehicle and back, and
 * stored() reads an uploaded image's bytes back from the store so they can be compared with the
 * files sent. Expected row texts are the listed fields joined with single spaces by Harness.row.
 */
package com.peldebex.cust.sanitation.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.google.gson.JsonObject;
import com.peldebex.cust.sanitation.Harness;
import com.peldebex.custom.sanitation.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

/** Job 11 (repair records by role, their detail, requesting a repair) and job 12 (the repair form). */
@RunWith(RobolectricTestRunner.class)
public class RepairsTest {
    /**
     * Replaced in setUp before each test and shut down in tearDown.
     */
    private Backend backend;

    @Before
    public void setUp() {
        Harness.reset();
        backend = Harness.backend();
        // Latitude 31.2304 shows up again later in the record saved by the driver.
        LocationClient.setPosition(31.2304, 121.4737, "人民广场附近");
    }

    @After
    public void tearDown() {
        backend.shutdown();
    }

    @Test
    public void adminSeesRecordsByStateWithDetailAndRefresh() throws Exception {
        RepairManage repairs = repairs(launch("admin", "admin123"));
        ViewPager pager = repairs.findViewById(R.id.vp_content);
        TabLayout tabs = repairs.findViewById(R.id.tabs);
        // All three tab titles are compared as one joined string in pending, repairing, finished
        // order.
        assertEquals(repairs.getString(R.string.pending) + repairs.getString(R.string.repairing) + repairs.getString(R.string.finished),
                "" + tabs.getTabAt(0).getText() + tabs.getTabAt(1).getText() + tabs.getTabAt(2).getText());
        // Showing the middle tab makes the pager lay out both neighbours, so page() can find all
        // three lists.
        pager.setCurrentItem(1);
        RecyclerView pending = page(pager, 0), repairing = page(pager, 1), finished = page(pager, 2);
        // The seeded data holds three records for this company, spread across the three states.
        idleUntil(() -> count(pending) + count(repairing) + count(finished) == 3, 10000);
        // Record times are shown to the minute, so the expected text is formatted from the
        // record's stored creation time in milliseconds.
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(minutes.format(created("mt1")) + " 沪A10001 左侧扫盘磨损严重 " + repairs.getString(R.string.pending),
                row(pending, 0, R.id.tv_submit_time, R.id.tv_vehicle, R.id.tv_content, R.id.tv_state));
        assertEquals("沪A10002 " + repairs.getString(R.string.repairing), row(repairing, 0, R.id.tv_vehicle, R.id.tv_state));
        assertEquals("沪B20001 " + repairs.getString(R.string.finished), row(finished, 0, R.id.tv_vehicle, R.id.tv_state));
        // later(300) runs inside the condition so every poll lets time pass until the photo of the
        // first repairing row is drawn.
        idleUntil(() -> later(300) && ((ImageView) repairing.getChildAt(0).findViewById(R.id.iv_picture)).getDrawable() != null, 10000);
        repairing.getChildAt(0).findViewById(R.id.tv_detail).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        idleUntil(detail::isShowing, 5000);
        // Seven fields of the dialog checked as one string: reporter with phone, role, time,
        // description, company, feedback and state.
        assertEquals("陈杰(13800000005) 司机 " + minutes.format(created("mt2")) + " 水泵异响 清源环卫集团 已更换水泵密封圈, 待试车 "
                + repairs.getString(R.string.processing), row(detail.getWindow().getDecorView(), R.id.tv_from, R.id.tv_role,
                R.id.tv_time, R.id.tv_content, R.id.tv_repairer, R.id.tv_feedback, R.id.tv_permit));
        RecyclerView photos = detail.findViewById(R.id.rv_picture);
        // The detail's photo list holds this record's single photo.
        idleUntil(() -> photos.getChildCount() == 1, 5000);
        detail.findViewById(R.id.tv_call).performClick();
        // The call button starts a dial intent for the reporter's number rather than placing a
        // call.
        Intent dial = shadowOf(repairs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:13800000005", dial.getAction() + " " + dial.getData());
        // A record without photos comes in; on refresh it takes the top pending row, which showed mt1's photo.
        idleUntil(() -> later(300) && ((ImageView) pending.getChildAt(0).findViewById(R.id.iv_picture)).getDrawable() != null, 10000);
        // Signs in straight against the store to get a second driver's access token, without
        // touching the app.
        String token = backend.store().signIn("driver5", "driver123").get("accessToken").getAsString();
        // Adds record mt9 for vehicle V1002 over HTTP with only a description and no images.
        Harness.put(backend, "ci/maintain/vehicles/V1002/maintains/mt9", "{\"accessToken\":\"" + token + "\",\"maintain\":{\"desc\":\"无照片\"}}");
        // A pull on the finished tab's list; the wait below expects a second request for the
        // company's records, so one reload refreshes the pending tab as well.
        pullToRefresh((SwipeRefreshLayout) finished.getParent());
        idleUntil(() -> backend.requests().stream().filter(r -> r.contains("maintain/companies/c1")).count() == 2
                && !((SwipeRefreshLayout) finished.getParent()).isRefreshing(), 5000);
        // The new record takes the top row of the pending tab.
        idleUntil(() -> "无照片".equals(row(pending, 0, R.id.tv_content)), 5000);
        later(300);
        // After the clock has moved on, the reused row must show no picture at all rather than
        // mt1's old one.
        assertNull(((ImageView) pending.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_picture)).getDrawable());
    }

    @Test
    public void subAdminSeesOnlyItsSubCompanysRecords() {
        ViewPager pager = repairs(launch("west", "west123")).findViewById(R.id.vp_content);
        pager.setCurrentItem(1);
        RecyclerView pending = page(pager, 0), finished = page(pager, 2);
        // A sub-company admin sees one finished record and, as the next line checks, no pending
        // ones.
        idleUntil(() -> count(finished) == 1, 10000);
        assertEquals("液压管漏油 0", row(finished, 0, R.id.tv_content) + " " + count(pending));
    }

    @Test
    public void driverRequestsRepairThenAdminSeesItPending() throws Exception {
        Main main = launch("13800000004", "driver123");
        RepairManage repairs = repairs(main);
        ViewPager pager = repairs.findViewById(R.id.vp_content);
        // For this driver, tab 0 lists the driver's own requests, one of them in the seed data.
        RecyclerView mine = page(pager, 0);
        idleUntil(() -> count(mine) == 1, 10000);
        assertEquals("左侧扫盘磨损严重", row(mine, 0, R.id.tv_content));
        pager.setCurrentItem(1);
        // Tab 1 is the request form; the pager's children are taken in tab order.
        View form = pager.getChildAt(1);
        RecyclerView rv = form.findViewById(R.id.rv_pic);
        File picked = image();
        // The first photo is picked from the gallery, the second comes from the camera, and a
        // third picked one is then deleted, leaving picked then taken as the two uploads.
        add(repairs, rv, R.id.tv_pick, picked);
        Intent camera = add(repairs, rv, R.id.tv_take, null);
        // The camera intent names the file to write; a 6 by 2 PNG written there stands in for the
        // shot before the result is delivered.
        File taken = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(6, 2, BufferedImage.TYPE_INT_RGB), "png", taken);
        shadowOf(repairs).receiveResult(camera, Activity.RESULT_OK, null);
        add(repairs, rv, R.id.tv_pick, image());
        idleUntil(() -> rv.findViewHolderForAdapterPosition(2) != null, 5000);
        // Deletes the third photo at adapter position 2, so exactly two photos remain for the
        // upload.
        rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_delete).performClick();
        pickVehicle(repairs, form, "沪A10002");
        // Lets over three seconds pass so the place and time fields are filled before they are
        // read.
        later(3100);
        assertEquals("人民广场附近", text(form, R.id.tv_place));
        // Eight characters fits a time shown as HH:mm:ss.
        assertEquals(8, text(form, R.id.tv_time).length());
        ((TextView) form.findViewById(R.id.et_desc)).setText("刹车异响");
        form.findViewById(R.id.tv_submit).performClick();
        // A successful submit clears the form: one item left in the photo list, which holds no
        // photo, and an empty description.
        idleUntil(() -> rv.getAdapter().getItemCount() == 1 && text(form, R.id.et_desc).isEmpty(), 10000);
        // The new record follows the three seeded ones, so it sits at index 3.
        JsonObject m = backend.store().maintains().get(3);
        StringBuilder sent = new StringBuilder();
        for (String k : new String[]{"pId", "license", "userId", "companyId", "subId", "departId", "desc"}) sent.append(m.get(k).getAsString()).append(' ');
        // The saved record carries the chosen vehicle, the driver's ids, the description, the
        // latitude from setUp and two images.
        assertEquals("V1002 沪A10002 u4 c1 s1 d11 刹车异响 31.2304 2", sent + "" + m.getAsJsonObject("location").get("lat") + " " + m.getAsJsonArray("images").size());
        // The stored bytes must equal the files sent, in the order they were added.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), stored(m, 0));
        assertArrayEquals(Files.readAllBytes(taken.toPath()), stored(m, 1));
        pullToRefresh((SwipeRefreshLayout) mine.getParent());
        // Pulling down the driver's own list now shows the seeded record and the new one.
        idleUntil(() -> count(mine) == 2, 10000);
        // The driver signs out; the department's admin then finds the record pending.
        repairs.finish();
        // Removing the window right away keeps the finished screen from staying attached once Main
        // is resumed.
        repairs.getWindowManager().removeViewImmediate(repairs.getWindow().getDecorView()); // gone, as Android destroys it
        Harness.resume(main);
        while (shadowOf(main).getNextStartedActivity() != null) continue; // camera and gallery, long answered
        RecyclerView nav = main.findViewById(R.id.rv_nav);
        // The last drawer entry is logout; the positive button of its dialog confirms it.
        nav.findViewHolderForAdapterPosition(nav.getAdapter().getItemCount() - 1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signs in on the screen the logout opened, as an admin of the same department.
        Main team11 = Harness.signIn(Harness.next(main, 10000), "team11", "team123");
        later(1100);
        RepairManage admin = repairs(team11);
        RecyclerView pending = page((ViewPager) admin.findViewById(R.id.vp_content), 0);
        // The admin's pending tab now holds the seeded record and the new one, with the new one on
        // top.
        idleUntil(() -> count(pending) == 2, 10000);
        assertEquals("沪A10002 刹车异响", row(pending, 0, R.id.tv_vehicle, R.id.tv_content));
    }

    @Test
    public void requestNeedsPhotoTextVehicleAndPlaceInThatOrder() throws Exception {
        // An empty address keeps the place field from being filled, so the last check, waiting for
        // location, is reached.
        LocationClient.setPosition(31.2304, 121.4737, "");
        RepairManage repairs = repairs(launch("driver5", "driver123"));
        ViewPager pager = repairs.findViewById(R.id.vp_content);
        pager.setCurrentItem(1);
        View form = pager.getChildAt(1);
        // Each submit is refused with one message, in order: no photo, no description, no vehicle,
        // no place.
        form.findViewById(R.id.tv_submit).performClick();
        toast(repairs.getString(R.string.at_least_one_photo));
        add(repairs, form.findViewById(R.id.rv_pic), R.id.tv_pick, image());
        form.findViewById(R.id.tv_submit).performClick();
        toast(repairs.getString(R.string.input_can_not_be_empty));
        ((TextView) form.findViewById(R.id.et_desc)).setText("轮胎漏气");
        form.findViewById(R.id.tv_submit).performClick();
        toast("请先选择车辆!");
        pickVehicle(repairs, form, "沪A10001");
        form.findViewById(R.id.tv_submit).performClick();
        toast("请等待定位完成!");
        // No refused submit saved anything: the store still holds only the three seeded records.
        assertEquals(3, backend.store().maintains().size());
    }

    @Test
    public void requestKeepsPhotoThatCannotBeReadForAnotherTry() throws Exception {
        RepairManage repairs = repairs(launch("driver5", "driver123"));
        ViewPager pager = repairs.findViewById(R.id.vp_content);
        pager.setCurrentItem(1);
        View form = pager.getChildAt(1);
        File gone = image();
        add(repairs, form.findViewById(R.id.rv_pic), R.id.tv_pick, gone);
        // The photo's file is removed after it was added, so reading it for the upload fails.
        assertTrue(gone.delete());
        ((TextView) form.findViewById(R.id.et_desc)).setText("轮胎漏气");
        pickVehicle(repairs, form, "沪A10001");
        form.findViewById(R.id.tv_submit).performClick();
        toast(repairs.getString(R.string.operation_failure));
        // After the failure the progress dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Two items means the photo is still there besides the entry with no photo, and the
        // description is kept for another try.
        assertEquals("2 轮胎漏气", count(form.findViewById(R.id.rv_pic)) + " " + text(form, R.id.et_desc));
    }

    @Test
    public void repairFormFromMapScreenShowsPickedTimeAndCloses() throws Exception {
        Main main = launch("13800000004", "driver123");
        RecyclerView nav = main.findViewById(R.id.rv_nav);
        // Position 3 of the drawer opens the map screen, so wait until more than three rows are
        // laid out.
        idleUntil(() -> nav.getChildCount() > 3, 5000);
        nav.findViewHolderForAdapterPosition(3).itemView.performClick();
        Location location = Harness.next(main, 5000);
        // The map screen's settings button opens the repair form.
        location.findViewById(R.id.iv_setting).performClick();
        Repair repair = Harness.next(location, 5000);
        RecyclerView rv = repair.findViewById(R.id.rv_pic);
        add(repair, rv, 0, image());
        // One photo plus the entry with no photo gives two items.
        idleUntil(() -> rv.getAdapter().getItemCount() == 2, 5000);
        repair.findViewById(R.id.ll_time).performClick();
        // Idling the main looper lets the time dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog time = ShadowDialog.getLatestDialog();
        ((NumberPicker) time.findViewById(R.id.hour)).setValue(7);
        ((NumberPicker) time.findViewById(R.id.minute)).setValue(5);
        ((NumberPicker) time.findViewById(R.id.second)).setValue(30);
        time.findViewById(R.id.tv_confirm).performClick();
        // The chosen hour, minute and second are shown zero-padded to two digits each.
        assertEquals("07:05:30", text(repair.getWindow().getDecorView(), R.id.tv_time));
        repair.findViewById(R.id.tv_submit).performClick();
        // Submitting this form finishes the screen.
        assertTrue(repair.isFinishing());
    }

    private long created(String id) {
        // Creation time of a seeded record, in milliseconds, as the store holds it.
        return backend.store().maintain(id).get("createUtc").getAsLong();
    }

    private static RepairManage repairs(Main main) {
        // The Home tile may not exist right after sign-in, so wait for it before clicking.
        idleUntil(() -> main.findViewById(R.id.ll_repair) != null, 5000);
        main.findViewById(R.id.ll_repair).performClick();
        return Harness.next(main, 5000);
    }

    /** Opens PickVehicle from the form, checks the vehicle, and goes back. */
    private static void pickVehicle(RepairManage repairs, View form, String license) {
        form.findViewById(R.id.ll_car).performClick();
        PickVehicle pick = Harness.next(repairs, 5000);
        RecyclerView tree = pick.findViewById(R.id.rv_vehicle);
        // The vehicle tree loads from the server, so wait until a row with that licence is laid
        // out.
        idleUntil(() -> rowWith(tree, license) != null, 10000);
        rowWith(tree, license).performClick();
        // Finishing PickVehicle and resuming the form's screen lets the chosen licence show on the
        // form.
        pick.finish();
        Harness.resume(repairs);
        assertEquals(license, text(form, R.id.tv_car));
    }

    private byte[] stored(JsonObject record, int i) {
        // A record's images array holds image ids; the store resolves each id to the bytes it
        // received.
        return backend.store().image(record.getAsJsonArray("images").get(i).getAsString()).bytes;
    }

    /** The list of tab i (all tabs' pages are laid out while the middle one is shown). */
    private static RecyclerView page(ViewPager pager, int i) {
        // The pager adds its pages as children one by one, so wait until page i exists.
        idleUntil(() -> pager.getChildCount() > i, 5000);
        return pager.getChildAt(i).findViewById(R.id.rv_msg);
    }

    private static int count(RecyclerView rv) {
        // Counts adapter items, including rows not laid out on screen.
        return rv.getAdapter().getItemCount();
    }

    /**
     * Only rows currently laid out are searched; returns null when none matches, so callers poll
     * for it.
     */
    private static View rowWith(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Rows without a licence view are skipped, and the remaining rows are matched on their
            // licence text.
            if (row.findViewById(R.id.tv_license) != null && text.equals(text(row, R.id.tv_license))) return row;
        }
        return null;
    }
}
