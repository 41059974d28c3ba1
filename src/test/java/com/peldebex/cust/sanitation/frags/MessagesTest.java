/*
 * Robolectric tests of the messages tab in Main (contacts, post, sent, unread and read pages) and
 * of the message centre opened from the drawer. The "h2000dp" qualifier gives a very tall screen,
 * so lists lay out more rows before text() falls back to "?". Tests drive the UI through helpers:
 * page selects a sub-page, pick chooses receivers in Management, pull forces a refresh, and badge
 * and centre use the drawer. send and message bypass the UI and work on the backend directly,
 * standing in for another client and for server checks. Each test gets a fresh backend.
 */
package com.peldebex.cust.sanitation.frags;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.peldebex.cust.sanitation.Harness;
import com.peldebex.cust.sanitation.activity.Main;
import com.peldebex.cust.sanitation.activity.Management;
import com.peldebex.cust.sanitation.activity.Msg;
import com.peldebex.custom.sanitation.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Messages tab (contacts, post, sent, unread, read) and the message centre from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MessagesTest {
    /**
     * Per-test server; shut down after each test, and earlier inside tests that check behaviour
     * with the server gone.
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
    public void contactsFoldByCompanyAndDepartmentAndDialAPerson() throws Exception {
        // Driver u4 signs in; the contacts page starts folded to the two companies.
        Main main = Harness.signIn("13800000004", "driver123");
        RecyclerView rv = page(main, 0).findViewById(R.id.rv_msg);
        Harness.idleUntil(() -> texts(rv, R.id.tv_name).equals(list("东城分公司", "西城分公司")), 5000);
        tap(rv, "东城分公司");
        // Opening a company lists its departments first, then the people directly under it.
        assertEquals(list("东城分公司", "东城一队", "东城二队", "王建国", "李明", "西城分公司"), texts(rv, R.id.tv_name));
        tap(rv, "东城一队");
        assertEquals(list("东城分公司", "东城一队", "张伟", "刘强", "陈杰", "东城二队", "王建国", "李明", "西城分公司"),
                texts(rv, R.id.tv_name));
        tap(rv, "刘强");
        // 刘强 is u4, so tapping him dials u4's own number, 13800000004, through ACTION_DIAL rather
        // than calling.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000004", dial.getDataString());
        // Tapping an open department again folds its people away.
        tap(rv, "东城一队");
        assertEquals(list("东城分公司", "东城一队", "东城二队", "王建国", "李明", "西城分公司"), texts(rv, R.id.tv_name));
        // With the server gone a pull ends, and the contacts stay.
        backend.shutdown();
        pull(main, 0);
        Harness.idleUntil(() -> !((SwipeRefreshLayout) page(main, 0)).isRefreshing(), 5000);
        assertEquals(list("东城分公司", "东城一队", "东城二队", "王建国", "李明", "西城分公司"), texts(rv, R.id.tv_name));
    }

    @Test
    public void adminPostsToPickedPeopleWhoFindItUnread() {
        Main main = Harness.signIn("admin", "admin123");
        View post = page(main, 1);
        TextView submit = post.findViewById(R.id.tv_submit);
        submit.performClick();
        // Empty content is checked before the receiver, so the first tap toasts the empty-input
        // message.
        assertToast(main.getString(R.string.input_can_not_be_empty));
        ((TextView) post.findViewById(R.id.et_desc)).setText("下午三点开会");
        submit.performClick();
        assertToast(main.getString(R.string.choose_receiver));
        pick(main, post, "刘强", "陈杰");
        // With several receivers, the target line shows the first name followed by "等".
        assertEquals("刘强等", ((TextView) post.findViewById(R.id.tv_target)).getText().toString());
        submit.performClick();
        // The button is disabled while the post is in flight and enabled again once it ends.
        assertFalse(submit.isEnabled());
        Harness.idleUntil(submit::isEnabled, 10000);
        assertEquals(main.getString(R.string.post), submit.getText().toString());
        assertToast("发布消息成功!");
        List<String> to = new ArrayList<>();
        for (JsonObject m : backend.store().messages()) {
            if ("下午三点开会".equals(m.get("content").getAsString()) && "u1".equals(m.get("fromId").getAsString())) {
                to.add(m.get("toId").getAsString());
            }
        }
        // One stored message per picked person, in pick order: 刘强 is u4 and 陈杰 is u5.
        assertEquals(list("u4", "u5"), to);

        // The admin's screens close, as signing out would close them, before the driver signs in.
        Harness.reset();
        RecyclerView unread = page(Harness.signIn("13800000004", "driver123"), 1).findViewById(R.id.rv_msg);
        Harness.idleUntil(() -> "下午三点开会".equals(text(unread, 0, R.id.tv_msg)), 5000);
    }

    @Test
    public void postToAnEmptyDepartmentShowsTheRefusalAndGivesTheButtonBack() {
        Main main = Harness.signIn("admin", "admin123");
        View post = page(main, 1);
        ((TextView) post.findViewById(R.id.et_desc)).setText("通知");
        // 东城二队 has no people directly assigned, so the server refuses the post.
        pick(main, post, "东城二队");
        TextView submit = post.findViewById(R.id.tv_submit);
        submit.performClick();
        Harness.idleUntil(submit::isEnabled, 10000);
        assertEquals(main.getString(R.string.post), submit.getText().toString());
        assertToast("发布消息失败!");
        // The store still holds 8 messages, so the refused post added nothing.
        assertEquals(8, backend.store().messages().size());
    }

    @Test
    public void sentListsOwnMessagesNewestFirstAndPullRefreshes() throws Exception {
        Main main = Harness.signIn("admin", "admin123");
        RecyclerView rv = page(main, 2).findViewById(R.id.rv_msg);
        // The admin's three sent messages, newest first.
        Harness.idleUntil(() -> texts(rv, R.id.tv_msg).equals(list("今天下午有大风，注意作业安全。",
                "沪A10002水泵有异响，作业完成后报修。", "请汇总东城本周作业数据。")), 5000);
        // The new message is posted through the API, so only a pull can bring it in; it must show
        // as the first of four rows.
        send("u3", "明天休息");
        pull(main, 2);
        Harness.idleUntil(() -> rv.getAdapter().getItemCount() == 4 && "明天休息".equals(text(rv, 0, R.id.tv_msg)), 5000);
        // A pull with no server ends and keeps the four rows.
        backend.shutdown();
        pull(main, 2);
        Harness.idleUntil(() -> !((SwipeRefreshLayout) page(main, 2)).isRefreshing(), 5000);
        assertEquals(4, rv.getAdapter().getItemCount());
    }

    @Test
    public void confirmMovesAnUnreadMessageToReadAndMarksItReceived() throws Exception {
        Main main = signedIn();
        RecyclerView unread = page(main, 1).findViewById(R.id.rv_msg);
        // The unread tab title carries the unread count.
        assertEquals("Unread messages(2)", unreadTab(main));
        Harness.idleUntil(() -> "张伟".equals(text(unread, 0, R.id.tv_from)), 5000);
        assertEquals(list("早班结束后请回场加水。", "今天下午有大风，注意作业安全。"), texts(unread, R.id.tv_msg));
        assertEquals("队长", text(unread, 0, R.id.tv_role));

        // Confirming the first unread row marks it "received" on the server and moves it to the
        // read page.
        unread.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_confirm).performClick();
        Harness.idleUntil(() -> "received".equals(message("u3").get("status").getAsString()), 5000);
        assertEquals("Unread messages(1)", unreadTab(main));
        assertEquals(list("今天下午有大风，注意作业安全。"), texts(unread, R.id.tv_msg));
        RecyclerView read = page(main, 2).findViewById(R.id.rv_msg);
        assertEquals(list("早班结束后请回场加水。", "上周作业考核已发布，请查看。"), texts(read, R.id.tv_msg));
        // Rows on the read page hide the confirm area.
        assertEquals(View.GONE, read.getChildAt(0).findViewById(R.id.ll_confirm).getVisibility());

        // A message sent after the first load appears only after a pull, bringing the count back
        // to 2.
        send("u4", "新消息");
        pull(main, 1);
        Harness.idleUntil(() -> "Unread messages(2)".equals(unreadTab(main))
                && "新消息".equals(text(unread, 0, R.id.tv_msg)), 5000);
    }

    @Test
    public void centreListsAllMessagesAndConfirmLowersTheBadge() {
        Main main = signedIn();
        // The drawer badge shows the same unread count as the tab, in parentheses.
        assertEquals("(2)", badge(main));
        Msg msg = centre(main);
        RecyclerView rv = msg.findViewById(R.id.rv_msg);
        Harness.idleUntil(() -> "李明".equals(text(rv, 2, R.id.tv_from)), 5000);
        // The time column is expected to be createUtc formatted with this pattern in the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM-dd HH:mm:ss", Locale.getDefault());
        String[][] rows = {{"u3", "张伟", "队长"}, {"u1", "王建国", "公司管理员"}, {"u2", "李明", "分公司管理员"}};
        for (int i = 0; i < 3; i++) {
            JsonObject m = message(rows[i][0]);
            assertEquals(list(rows[i][1], rows[i][2], sdf.format(m.get("createUtc").getAsLong()), m.get("content").getAsString()),
                    list(text(rv, i, R.id.tv_from), text(rv, i, R.id.tv_role), text(rv, i, R.id.tv_time), text(rv, i, R.id.tv_msg)));
            // The first two rows, from u3 and u1, are unread and show confirm; the third, from u2,
            // is already read and hides it.
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, confirm(rv, i).getVisibility());
        }
        confirm(rv, 1).findViewById(R.id.tv_confirm).performClick();
        Harness.idleUntil(() -> "received".equals(message("u1").get("status").getAsString())
                && confirm(rv, 1).getVisibility() == View.GONE, 5000);
        // The Msg action-bar button leaves the centre; Main is resumed so its badge and tab title
        // reload.
        msg.getSupportActionBar().getCustomView().findViewById(R.id.iv_nav).performClick();
        Harness.resume(main);
        assertEquals("(1)", badge(main));
        assertEquals("Unread messages(1)", unreadTab(main));
    }

    @Test
    public void scrollingToTheEndOfUnreadAndOfTheCentreLoadsMore() throws Exception {
        // 65 new messages plus the 2 already unread make 67; the first load shows 60, and
        // scrolling to the end loads the other 7.
        for (int i = 0; i < 65; i++) {
            send("u4", "第" + i + "条");
        }
        Main main = signedIn();
        RecyclerView unread = page(main, 1).findViewById(R.id.rv_msg);
        assertEquals(60, unread.getAdapter().getItemCount());
        unread.scrollBy(0, 1_000_000);
        Harness.idleUntil(() -> unread.getAdapter().getItemCount() == 67, 5000);

        // One more message is sent before the centre opens, so it is already in the centre's first
        // load.
        send("u4", "再来一条");
        RecyclerView rv = centre(main).findViewById(R.id.rv_msg);
        assertEquals(68, rv.getAdapter().getItemCount());
        rv.scrollBy(0, 1_000_000);
        Harness.idleUntil(() -> rv.getAdapter().getItemCount() == 69, 5000);
    }

    // ---------------------------------------------------------------- helpers

    /** Main of driver u4, once the messages tab has loaded the messages. */
    private static Main signedIn() {
        Main main = Harness.signIn("13800000004", "driver123");
        // Waits until the tabs exist and the unread tab title shows a count, so the messages have
        // arrived.
        Harness.idleUntil(() -> main.findViewById(R.id.tabs) != null && unreadTab(main).contains("("), 10000);
        return main;
    }

    private static String unreadTab(Main main) {
        // Tab 1 is the unread tab; its text is read as shown, count included.
        return String.valueOf(((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).getText());
    }

    /** Selects the messages tab and its page i; returns the page's view once laid out. */
    private static View page(Main main, int i) {
        // Taps the messages entry, then waits for the messages ViewPager to be created.
        main.findViewById(R.id.ll_msg).performClick();
        Harness.idleUntil(() -> main.findViewById(R.id.vp_msg) != null, 5000);
        ViewPager vp = main.findViewById(R.id.vp_msg);
        // The page is set without smooth scrolling so it lands in one step.
        vp.setCurrentItem(i, false);
        // A one-element array lets the polling lambda hand back the view it finds.
        View[] found = new View[1];
        Harness.idleUntil(() -> {
            for (int k = 0; k < vp.getChildCount(); k++) {
                View v = vp.getChildAt(k);
                // The shown page is the laid-out child whose left edge equals both the pager's
                // scroll position and i times the pager width; for i = 2 and width 480 that is the
                // child at left 960.
                if (v.getWidth() > 0 && v.getLeft() == vp.getScrollX() && v.getLeft() == i * vp.getWidth()) {
                    found[0] = v;
                }
            }
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    /** Opens Management from the post page, checks the named rows and goes back. */
    private static void pick(Main main, View post, String... names) {
        post.findViewById(R.id.ll_target).performClick();
        Management management = Harness.next(main, 5000);
        RecyclerView rv = management.findViewById(R.id.rv_person);
        for (String name : names) {
            Harness.idleUntil(() -> texts(rv, R.id.tv_name).contains(name), 5000);
            // The row index comes from the row's position in the name list, and its radio button
            // is tapped.
            rv.findViewHolderForAdapterPosition(texts(rv, R.id.tv_name).indexOf(name)).itemView.findViewById(R.id.rb).performClick();
        }
        // ll_left in the Management action bar goes back; Main is resumed so the post page shows
        // the chosen receivers.
        management.getSupportActionBar().getCustomView().findViewById(R.id.ll_left).performClick();
        Harness.resume(main);
    }

    /** Pulls page i down to refresh, as the swipe gesture would. */
    private static void pull(Main main, int i) throws Exception {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) page(main, i);
        // setRefreshing(true) only shows the spinner and does not run the refresh listener, so
        // pullToRefresh is called to trigger the load.
        srl.setRefreshing(true);
        Harness.pullToRefresh(srl);
    }

    /** Opens the drawer by its button; returns the message entry's badge, "" when hidden. */
    private static String badge(Main main) {
        main.getSupportActionBar().getCustomView().findViewById(R.id.iv_nav).performClick();
        RecyclerView nav = main.findViewById(R.id.rv_nav);
        // Row 2 is the message entry, so the drawer must have more than two rows and a finished
        // layout before it is read.
        Harness.idleUntil(() -> nav.getChildCount() > 2 && !nav.isLayoutRequested(), 5000);
        TextView extra = nav.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_extra);
        return extra.getVisibility() == View.VISIBLE ? extra.getText().toString() : "";
    }

    private static Msg centre(Main main) {
        // Opens the drawer; the badge text itself is not needed here.
        badge(main);
        ((RecyclerView) main.findViewById(R.id.rv_nav)).findViewHolderForAdapterPosition(2).itemView.performClick();
        Msg msg = Harness.next(main, 5000);
        RecyclerView rv = msg.findViewById(R.id.rv_msg);
        // Returns once the centre list has at least one row.
        Harness.idleUntil(() -> rv.getChildCount() > 0, 5000);
        return msg;
    }

    private static View confirm(RecyclerView rv, int row) {
        return rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.ll_confirm);
    }

    private static void tap(RecyclerView rv, String name) {
        rv.findViewHolderForAdapterPosition(texts(rv, R.id.tv_name).indexOf(name)).itemView.performClick();
        // Waits for the fold or unfold to be laid out before the names are read again.
        Harness.idleUntil(() -> !rv.isLayoutRequested() && !rv.hasPendingAdapterUpdates(), 5000);
    }

    /** The texts of view id in every row ("?" for a row not laid out). */
    private static List<String> texts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(text(rv, i, id));
        }
        return out;
    }

    private static String text(RecyclerView rv, int row, int id) {
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(row);
        // Rows outside the laid-out range give "?", so list comparisons fail instead of throwing.
        return h == null ? "?" : ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    private static void assertToast(String text) {
        // Polls until the latest toast has the expected text.
        Harness.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** The stored message from user from to u4. */
    private JsonObject message(String from) {
        for (JsonObject m : backend.store().messages()) {
            if (from.equals(m.get("fromId").getAsString()) && "u4".equals(m.get("toId").getAsString())) {
                return m;
            }
        }
        return null;
    }

    /** u1 posts content to user toId through the server's API, as another client would. */
    private void send(String toId, String content) throws Exception {
        // Signs in through the store directly for a fresh admin token, without touching the app's
        // session.
        String token = backend.store().signIn("admin", "admin123").get("accessToken").getAsString();
        // The body carries one text message to a single user, addressed by rawToId with toType
        // "user".
        String body = "{\"accessToken\":\"" + token + "\",\"messages\":[{\"rawToId\":\"" + toId
                + "\",\"toType\":\"user\",\"type\":\"text\",\"title\":\"title\",\"content\":\"" + content + "\"}]}";
        Harness.put(backend, "ci/user/from/u1", body);
    }
}
