package com.peldebex.cust.sanitation.page;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * A Page whose getRoot returns null and whose onDestroy does nothing.
 */
public class UploadCapture implements Page {
    @NonNull
    @Override
    public View getRoot() {
        return null;
    }

    @Override
    public void onDestroy() {

    }
}
