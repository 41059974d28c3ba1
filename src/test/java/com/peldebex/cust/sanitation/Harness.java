package com.peldebex.cust.sanitation;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.peldebex.cust.sanitation.activity.Login;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.utils.PreferenceUtils;
import com.peldebex.custom.sanitation.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric as Android would: idles the paused main looper while the app's
 * background threads work, and opens the activities it starts.
 */
public class Harness {

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();
    private static final Set<Activity> STOPPED = new HashSet<>();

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
        STOPPED.clear();
        try {
            Field init = PreferenceUtils.class.getDeclaredField("init");
            init.setAccessible(true);
            init.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PreferenceUtils.init(RuntimeEnvironment.getApplication());
        Global.clear();
        Global.commInfo = null;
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

    /**
     * Types account and password into a new Login and taps sign-in; returns the screen it opens.
     */
    public static <T extends Activity> T signIn(String account, String password) {
        Login login = start(Login.class);
        ((TextView) login.findViewById(R.id.et_account)).setText(account);
        ((TextView) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
        return next(login, 20000);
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
     * Waits until from starts another activity, then creates, starts and resumes it; from goes
     * to the background, or away if it finished.
     */
    public static <T extends Activity> T next(Activity from, long timeoutMs) {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        ActivityController<?> previous = CONTROLLERS.get(from);
        if (previous != null) {
            previous.pause().stop();
            if (from.isFinishing()) {
                previous.destroy();
                CONTROLLERS.remove(from);
            } else {
                // Android lays out no window of a stopped screen; Robolectric would.
                from.getWindowManager().removeViewImmediate(from.getWindow().getDecorView());
                STOPPED.add(from);
            }
        }
        return start(started[0]);
    }

    /**
     * Brings back a screen that went to the background.
     */
    public static void resume(Activity activity) {
        STOPPED.remove(activity);
        activity.getWindowManager().addView(activity.getWindow().getDecorView(), activity.getWindow().getAttributes());
        CONTROLLERS.get(activity).restart().resume();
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0) {
                sb.append("\n  ").append(tv.getText());
            } else if (tv.getHint() != null) {
                sb.append("\n  [").append(tv.getHint()).append("]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb);
            }
        }
    }
}
