package com.peldebex.cust.sanitation.activity;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.utils.UiUtils;

/**
 * Base of every activity. Like BaseFrag, it runs posted work on the main thread and drops view
 * work once the activity is destroyed.
 */
public class BaseActivity extends AppCompatActivity {
    public static final boolean DEBUG = Global.DEBUG;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed = false;

    /**
     * Hides the status bar and the action bar.
     */
    protected void fullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public boolean isDestroy() {
        return destroyed;
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Silently drops r after onDestroy.
     */
    public void postViewTask(Runnable r) {
        if (!destroyed) {
            handler.post(r);
        }
    }

    public void toast(int msg) {
        UiUtils.toast(msg);
    }

    public void toast(String msg) {
        UiUtils.toast(msg);
    }

    public void toast(String msg, boolean longTime) {
        UiUtils.toast(msg, longTime);
    }
}
