package com.peldebex.cust.sanitation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.peldebex.cust.sanitation.activity.Location;
import com.peldebex.cust.sanitation.activity.Login;
import com.peldebex.cust.sanitation.activity.Main;
import com.peldebex.cust.sanitation.activity.Splash;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.utils.PreferenceUtils;
import com.peldebex.custom.sanitation.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Drives the app under Robolectric as Android would: idles the paused main looper while the app's
 * background threads work, and opens the activities it starts.
 */
public class Harness {

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /**
     * Closes what an earlier test left open, points PreferenceUtils, which keeps the first context
     * it is given, at this test's application, and clears the session that an earlier test left.
     */
    public static void reset() {
        // Screens an earlier test left open would still be laid out with this test's state.
        for (ActivityController<?> controller : CONTROLLERS.values()) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already paused, stopped or destroyed.
            }
        }
        CONTROLLERS.clear();
        try {
            Field init = PreferenceUtils.class.getDeclaredField("init");
            init.setAccessible(true);
            init.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PreferenceUtils.init(RuntimeEnvironment.getApplication());
        Global.clear();
        MiPushClient.reset();
        LocationClient.resetPosition();
    }

    /**
     * Starts the backend stand-in with its starting data and points the app's server setting at
     * it.
     */
    public static Backend backend() {
        Backend backend = Backend.start();
        PreferenceUtils.putString("server", backend.url());
        return backend;
    }

    /** PUTs json to path on the backend stand-in, as another client would; returns the reply. */
    public static String put(Backend backend, String path, String json) throws IOException {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(backend.url() + path)
                .put(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute()) {
            return r.body().string();
        }
    }

    /**
     * Types account and password into a new Login and taps sign-in; returns the screen it opens.
     */
    public static <T extends Activity> T signIn(String account, String password) {
        return signIn(start(Login.class), account, password);
    }

    /**
     * Types account and password into login and taps sign-in; returns the screen it opens.
     */
    public static <T extends Activity> T signIn(Login login, String account, String password) {
        ((TextView) login.findViewById(R.id.et_account)).setText(account);
        ((TextView) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
        return next(login, 20000);
    }

    /** Signs in and opens the map screen from Main's drawer entry labelled "location". */
    public static Location openLocation(String account, String password) {
        Main main = signIn(account, password);
        RecyclerView nav = main.findViewById(R.id.rv_nav);
        idleUntil(() -> nav.getChildCount() > 0, 5000);
        for (int i = 0; ; i++) {
            if (text(row(nav, i)).startsWith(main.getString(R.string.location))) {
                row(nav, i).performClick();
                return next(main, 5000);
            }
        }
    }

    /**
     * The app as started: Splash (which starts locating), Login, then Main with a fix.
     */
    public static Main launch(String account, String password) {
        Main main = signIn(next(start(Splash.class), 10000), account, password);
        later(1100);
        return main;
    }

    /**
     * Idles the main looper until cond holds; fails after timeoutMs.
     */
    public static void idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The clock moves as the real one does, so delayed work (Picasso's batches) happens.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the clock run on by ms (Picasso hands images over on a delay; fixes and refreshes are
     * timed). Returns true, so that it can stand first in a condition.
     */
    public static boolean later(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }

    /**
     * Idles until the latest toast reads text; fails after 10 s.
     */
    public static void toast(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /**
     * Waits until from starts another activity, then creates, starts and resumes it; from goes
     * to the background, or away if it finished.
     */
    public static <T extends Activity> T next(Activity from, long timeoutMs) {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        if ((started[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // Android finishes every screen of the task first.
            for (ActivityController<?> controller : CONTROLLERS.values()) {
                controller.get().finish();
            }
        }
        ActivityController<?> previous = CONTROLLERS.get(from);
        if (previous != null) {
            previous.pause().stop();
            if (from.isFinishing()) {
                previous.destroy();
                CONTROLLERS.remove(from);
            } else {
                // Android lays out no window of a stopped screen; Robolectric would.
                from.getWindowManager().removeViewImmediate(from.getWindow().getDecorView());
            }
        }
        return start(started[0]);
    }

    /**
     * Brings back a screen that went to the background.
     */
    public static void resume(Activity activity) {
        activity.getWindowManager().addView(activity.getWindow().getDecorView(), activity.getWindow().getAttributes());
        CONTROLLERS.get(activity).restart().resume();
    }

    /**
     * Presses Back on activity; if it closes, brings back the screens still open under it and
     * returns them (none when Back leaves the app).
     */
    public static List<Activity> back(Activity activity) {
        activity.onBackPressed();
        List<Activity> left = new ArrayList<>();
        if (activity.isFinishing()) {
            CONTROLLERS.remove(activity).pause().stop().destroy();
            for (Activity under : new ArrayList<>(CONTROLLERS.keySet())) {
                if (!under.isFinishing()) {
                    left.add(under);
                    resume(under);
                }
            }
        }
        return left;
    }

    /**
     * Creates, starts and resumes the activity that intent names.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * The activity's class and the texts of its shown views, the action bar's included.
     */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==");
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        textViews(view, tv -> {
            if (tv.getText().length() > 0) {
                sb.append("\n  ").append(tv.getText());
            } else if (tv.getHint() != null) {
                sb.append("\n  [").append(tv.getHint()).append("]");
            }
        });
    }

    /**
     * Hands each shown text view under view, in layout order, to action.
     */
    public static void textViews(View view, Consumer<TextView> action) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            action.accept((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                textViews(group.getChildAt(i), action);
            }
        }
    }

    /**
     * The shown, non-empty texts under view joined by "|".
     */
    public static String text(View view) {
        List<String> texts = new ArrayList<>();
        textViews(view, tv -> {
            if (tv.getText().length() > 0) {
                texts.add(tv.getText().toString());
            }
        });
        return String.join("|", texts);
    }

    /**
     * The text of the text view id under root.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The texts of the text views ids under root, joined by " ".
     */
    public static String row(View root, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(sb.length() > 0 ? " " : "").append(text(root, id));
        }
        return sb.toString();
    }

    /**
     * The texts of the text views ids in the list's row at adapter position row, joined by " "; ""
     * while that row is not laid out.
     */
    public static String row(RecyclerView rv, int row, int... ids) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(row);
        return holder == null ? "" : row(holder.itemView, ids);
    }

    /**
     * The row at adapter position i, scrolled into view.
     */
    public static View row(RecyclerView rv, int i) {
        rv.scrollToPosition(i);
        idleUntil(() -> rv.findViewHolderForAdapterPosition(i) != null, 5000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Every row's shown texts, as text(View) gives them; each row is scrolled into view in turn.
     */
    public static List<String> rows(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(text(row(rv, i)));
        }
        return out;
    }

    /**
     * Pulls the layout down as the swipe gesture would: the pull ends in its listener.
     */
    public static void pullToRefresh(SwipeRefreshLayout srl) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new 4x4 PNG file, deleted when the JVM exits.
     */
    public static File image() throws IOException {
        File f = File.createTempFile("photo", ".png");
        f.deleteOnExit();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /**
     * Taps the photo list's add tile, then (if not 0) take or pick in its dialog; answers a pick
     * with the file. Returns the intent the host started.
     */
    public static Intent add(Activity host, RecyclerView rv, int choice, File file) {
        idleUntil(() -> rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1) != null, 5000);
        rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1).itemView.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        if (choice != 0) {
            ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        }
        ShadowActivity.IntentForResult started;
        do {
            started = Shadows.shadowOf(host).getNextStartedActivityForResult();
        } while (started.requestCode < 0);
        if (file != null) {
            Shadows.shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        return started.intent;
    }
}
