/*
 * Static UI helpers that need no Context argument: toasts, string lookup, dp conversion and
 * bottom-docked dialog placement. init must run first; it stores a weakly held Context and the
 * Handler that every toast is posted to. Neither is null-checked, but once the Context is
 * collected the helpers fall back: no toast, an empty string, a fixed dp factor. Every toast
 * reuses one shared Toast instance, so a new message re-shows that same toast with new text.
 */
package com.peldebex.cust.sanitation.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.peldebex.custom.sanitation.R;

import java.lang.ref.WeakReference;

public class UiUtils {
    /**
     * Weak so this holder does not keep the Context alive; appContext returns null once it has
     * been collected.
     */
    private static WeakReference<Context> ctx;
    private static Handler handler;

    /**
     * Created on the first toast with the Context of that moment and reused for every later
     * message; touched only inside handler runnables.
     */
    private static Toast toast;

    public static void toast(String msg) {
        toast(msg, false);
    }

    public static void toast(int msg) {
        toast(msg, false);
    }

    /**
     * The work runs on the init Handler's thread, so callers on other threads are marshalled
     * there. The toast is dropped if the Context is gone.
     */
    public static void toast(String msg, boolean longTime) {
        handler.post(() -> {
            Context c = appContext();
            if (c != null) {
                if (toast == null) {
                    toast = Toast.makeText(c, msg, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                }
                toast.setDuration(longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.setText(msg);
                toast.show();
            }
        });

    }

    /**
     * Same as the String version, but takes a string resource id.
     */
    public static void toast(int msg, boolean longTime) {
        handler.post(() -> {
            Context c = appContext();
            if (c != null) {
                if (toast == null) {
                    toast = Toast.makeText(c, msg, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                }
                toast.setDuration(longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.setText(msg);
                toast.show();
            }
        });

    }

    public static void init(Context context, Handler handler) {
        UiUtils.ctx = new WeakReference<>(context);
        UiUtils.handler = handler;
    }

    public static String getString(int resId) {
        Context context = UiUtils.appContext();
        // Returns an empty string instead of failing once the Context has been collected.
        return (context == null) ? "" : context.getString(resId);
    }

    public static String getString(int resId, Object... args) {
        Context context = UiUtils.appContext();
        return (context == null) ? "" : context.getString(resId, args);
    }

    /**
     * Without a Context, assumes 2 px per dp, e.g. 8 dp gives 16. Otherwise it uses the display
     * density and truncates to int.
     */
    public static int dp2px(float dp) {
        Context context = UiUtils.appContext();
        return context == null
                ? (int) (dp * 2)
                : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Nullable
    public static Context appContext() {
        return ctx.get();
    }

    /**
     * Shows a short toast after delay milliseconds; the int parameter selects this overload over
     * the boolean one.
     */
    public static void toast(String msg, int delay) {
        handler.postDelayed(() -> UiUtils.toast(msg), delay);
    }

    /**
     * Docks the dialog at the bottom edge with the BottomAnimation style, 0.98 alpha and
     * transparent backgrounds, and lets an outside touch cancel it. alterSize stretches it to full
     * width with content height. Does nothing if the dialog has no window.
     */
    public static void setFromBottom(Dialog dialog, boolean alterSize) {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = 0.98f;
            lp.gravity = Gravity.BOTTOM;
            lp.y = 0;
            if (alterSize) {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            window.setAttributes(lp);
            window.setWindowAnimations(R.style.BottomAnimation);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setBackground(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(true);
        }
    }
}
