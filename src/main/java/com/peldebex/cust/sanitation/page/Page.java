/*
 * A screen part exposing its root view and a teardown hook.
 */
package com.peldebex.cust.sanitation.page;

import android.support.annotation.NonNull;
import android.view.View;

public interface Page {
    @NonNull
    View getRoot();
    void onDestroy();
}
