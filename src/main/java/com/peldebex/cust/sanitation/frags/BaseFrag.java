/*
 * Base fragment that posts work to the main thread through one Handler. postViewTask drops work
 * once the view has been destroyed, and onDestroyView also clears anything still queued. postTask
 * posts whatever the view state.
 */
package com.peldebex.cust.sanitation.frags;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFrag extends Fragment {
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reset in onViewCreated, so a fragment whose view is recreated accepts view tasks again.
     */
    private boolean isDestroyed = false;

    protected int getColor(@ColorRes int id) {
        return getResources().getColor(id);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isDestroyed = false;

    }

    @Override
    public void onDestroyView() {
        isDestroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    public void postViewTask(Runnable r) {
        if (!isDestroyed) {
            handler.post(r);
        }
    }

    public void postTask(Runnable r) {
        handler.post(r);
    }
}
