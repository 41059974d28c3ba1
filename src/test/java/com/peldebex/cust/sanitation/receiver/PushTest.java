/*
 * Robolectric tests of how the app handles push. Each test signs in through Harness against a test
 * backend. It then either checks what MiPushClient was told (alias, account, topics) or hands
 * MiPushClient a JSON notification and checks the screen and the backend store. Messages reach the
 * app through push(), which wraps what send() stored on the server under uri "/notify/messages/";
 * report pushes use uri "/notify/reports/". Results are polled with Harness.idleUntil and a time
 * limit rather than read at once.
 */
package com.peldebex.cust.sanitation.receiver;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldebex.cust.sanitation.Harness;
import com.peldebex.cust.sanitation.activity.Emergency;
import com.peldebex.cust.sanitation.activity.Login;
import com.peldebex.cust.sanitation.activity.Main;
import com.peldebex.cust.sanitation.dialog.ReceiveMsg;
import com.peldebex.custom.sanitation.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: registration after sign-in, pushed messages in the ReceiveMsg dialog, report pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Set anew in setUp for every test; status() and send() use it to reach the server's store,
     * and one test reads its request log.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        backend = Harness.backend();
        // ReceiveMsg holds a static field named receiveMsg, which would otherwise carry over
        // between tests in the same process; it is static, hence the null target, and setting it
        // to null gives each test a start with nothing left in it.
        Field shown = ReceiveMsg.class.getDeclaredField("receiveMsg");
        shown.setAccessible(true);
        shown.set(null, null);
    }

    @After
    public void tearDown() {
        backend.shutdown();
    }

    @Test
    public void signInRegistersTheUserIdNameAndTopicsOfTheUserSignedIn() {
        Main main = Harness.signIn("13800000004", "driver123");
        // The account 13800000004 comes out as user u4. Its expected topics are the comp, sub and
        // depart topics, a compAdmin topic, and one driver topic for each of c1, s1 and d11.
        List<String> topics = Arrays.asList("comp_c1", "sub_s1", "depart_d11", "compAdmin_c1", "driver_c1", "driver_s1", "driver_d11");
        // Alias and topics are polled for up to 5000 ms, and the wait ends only once every listed
        // topic is present.
        Harness.idleUntil(() -> "u4".equals(MiPushClient.getAlias()) && MiPushClient.getTopics().containsAll(topics), 5000);
        assertEquals("刘强", MiPushClient.getUserAccount());
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MessageReceiver")) {
            logs.add(item.msg);
        }
        List<String> expected = new ArrayList<>(Arrays.asList(main.getString(R.string.register_success),
                main.getString(R.string.set_alias_success, "u4"), main.getString(R.string.set_account_success, "刘强")));
        for (String topic : topics) {
            expected.add(main.getString(R.string.subscribe_topic_success, topic));
        }
        // containsAll ignores order and extra log lines; on failure the message shows the whole
        // log list.
        assertTrue(logs.toString(), logs.containsAll(expected));

        // Signed out once the message rows show their senders, the next user's role gives the
        // role topics.
        Harness.idleUntil(() -> main.findViewById(R.id.tv_from) != null && sendersMissing(main) == 0, 10000);
        RecyclerView nav = main.findViewById(R.id.rv_nav);
        Harness.idleUntil(() -> nav.getChildCount() > 0, 5000);
        // Taps the last entry of the nav list and accepts its confirmation dialog; the test
        // requires this to lead to Login before the second sign-in.
        nav.findViewHolderForAdapterPosition(nav.getAdapter().getItemCount() - 1).itemView.performClick();
        Harness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.next(main, 10000) instanceof Login);
        // Account east comes out as user u2, whose topics are the subAdmin ones for c1 and s1.
        Harness.signIn("east", "east123");
        Harness.idleUntil(() -> "u2".equals(MiPushClient.getAlias())
                && MiPushClient.getTopics().containsAll(Arrays.asList("subAdmin_c1", "subAdmin_s1")), 5000);
        assertEquals("李明", MiPushClient.getUserAccount());
    }

    @Test
    public void pushedMessagesShowOneByOneAndConfirmMarksEachReceived() throws Exception {
        Main main = Harness.signIn("13800000004", "driver123");
        // Two messages to u4, one from u1 and one from u3, are joined into one array so that a
        // single push carries both.
        JsonArray messages = send("admin", "admin123", "u1", "回场加油");
        messages.addAll(send("team11", "team123", "u3", "注意安全"));
        push(messages);
        Harness.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView avatar = dialog.findViewById(R.id.iv_avatar);
        // Waits until the dialog shows u1's name, the avatar is a bitmap other than the default
        // mine drawable, and the backend has logged the GET for u1's avatar file.
        Harness.idleUntil(() -> "王建国".equals(text(dialog, R.id.tv_from)) && avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != ((BitmapDrawable) main.getDrawable(R.drawable.mine)).getBitmap()
                && backend.requests().contains("GET ci/rsc/avatars/u1.png"), 5000);
        // The expected time is built with this pattern from the createUtc milliseconds the server
        // stored for the first message.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM-dd HH:mm:ss", Locale.getDefault());
        JsonObject first = messages.get(0).getAsJsonObject();
        // tv_count gives the messages still to confirm, counting the one shown: 2 here, then 1
        // after the first confirm.
        assertEquals(Arrays.asList(main.getString(R.string.receive_msg, 2), "公司管理员", sdf.format(first.get("createUtc").getAsLong()), "回场加油"),
                Arrays.asList(text(dialog, R.id.tv_count), text(dialog, R.id.tv_role), text(dialog, R.id.tv_time), text(dialog, R.id.tv_msg)));

        // Confirming moves on to the next message, from u3, and the backend then records the first
        // one as received.
        dialog.findViewById(R.id.tv_confirm).performClick();
        Harness.idleUntil(() -> "张伟".equals(text(dialog, R.id.tv_from)) && "received".equals(status("回场加油")), 5000);
        assertEquals(Arrays.asList(main.getString(R.string.receive_msg, 1), "队长", "注意安全"),
                Arrays.asList(text(dialog, R.id.tv_count), text(dialog, R.id.tv_role), text(dialog, R.id.tv_msg)));
        dialog.findViewById(R.id.tv_confirm).performClick();
        // On the last confirm the dialog must be closed at once; only the second status update is
        // waited for.
        assertFalse(dialog.isShowing());
        Harness.idleUntil(() -> "received".equals(status("注意安全")), 5000);
    }

    @Test
    public void aMessagePushedWhileNoScreenIsInFrontShowsWhenOneResumes() throws Exception {
        Main main = Harness.signIn("13800000004", "driver123");
        // With Main paused, no screen is in front when the push arrives, so no dialog may show
        // until it resumes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        push(send("admin", "admin123", "u1", "明早出车"));
        Harness.idleUntil(() -> true, 0);
        assertTrue(ShadowDialog.getLatestDialog() == null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Harness.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertEquals("明早出车", text(ShadowDialog.getLatestDialog(), R.id.tv_msg));
    }

    @Test
    public void aTappedReportPushOpensEmergencyOnReportsOrRefreshesThem() throws Exception {
        Main main = Harness.signIn("13800000004", "driver123");
        String report = "{\"uri\":\"/notify/reports/\",\"method\":\"PUT\",\"v\":1}";
        // Passes true here, where push() passes false; with true, Harness.next must find Emergency
        // started from Main.
        MiPushClient.pushNotification(RuntimeEnvironment.getApplication(), report, true);
        Emergency emergency = Harness.next(main, 5000);
        // Emergency must open on page 2 of its pager.
        assertEquals(2, ((ViewPager) emergency.findViewById(R.id.pager)).getCurrentItem());
        Harness.idleUntil(() -> Harness.describe(emergency).contains("人民路公交站旁垃圾堆积"), 5000);
        // The store's sign-in takes the phone number with a +86- prefix. The token lets the PUT
        // below store report rep9 for sub s1.
        String token = backend.store().signIn("+86-13800000004", "driver123").get("accessToken").getAsString();
        Harness.put(backend, "ci/report/reports/rep9", "{\"accessToken\":\"" + token + "\",\"report\":{\"subId\":\"s1\",\"desc\":\"井盖缺失\"}}");
        // The same push, sent while Emergency is open, must make it show rep9 without starting
        // another activity.
        MiPushClient.pushNotification(RuntimeEnvironment.getApplication(), report, true);
        Harness.idleUntil(() -> Harness.describe(emergency).contains("井盖缺失"), 5000);
        assertNull(shadowOf(emergency).getNextStartedActivity());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Pushes these messages to the app as an arrived notification. */
    private static void push(JsonArray messages) {
        // Builds {"uri":"/notify/messages/","method":"PUT","body":{"messages":[...]}} around the
        // given messages.
        JsonObject body = new JsonObject();
        body.add("messages", messages);
        JsonObject payload = new JsonObject();
        payload.addProperty("uri", "/notify/messages/");
        payload.addProperty("method", "PUT");
        payload.add("body", body);
        MiPushClient.pushNotification(RuntimeEnvironment.getApplication(), payload.toString(), false);
    }

    private String status(String content) {
        // Looks up the first stored message with exactly this content. It returns null when there
        // is none, so the waits above keep polling.
        for (JsonObject m : backend.store().messages()) {
            if (content.equals(m.get("content").getAsString())) {
                return m.get("status").getAsString();
            }
        }
        return null;
    }

    /** Posts content from user from to u4 through the server's API; returns what it stored. */
    private JsonArray send(String account, String password, String from, String content) throws Exception {
        // Signs in through the store, then PUTs to ci/user/from/<from> with that token. The
        // reply's messages array, with server fields such as createUtc, is what push() later
        // sends.
        String token = backend.store().signIn(account, password).get("accessToken").getAsString();
        return JsonParser.parseString(Harness.put(backend, "ci/user/from/" + from, "{\"accessToken\":\"" + token + "\",\"messages\":[{\"rawToId\":\"u4\","
                + "\"toType\":\"user\",\"type\":\"text\",\"title\":\"title\",\"content\":\"" + content + "\"}]}"))
                .getAsJsonObject().getAsJsonArray("messages");
    }

    /** The message rows on main's screen whose sender has not arrived yet. */
    private static int sendersMissing(Main main) {
        // A one-element array, because the lambda below can change an array slot but cannot assign
        // to a local variable.
        int[] missing = {0};
        Harness.textViews(main.getWindow().getDecorView(), tv -> {
            if (tv.getId() == R.id.tv_from && tv.length() == 0) {
                missing[0]++;
            }
        });
        return missing[0];
    }
}
