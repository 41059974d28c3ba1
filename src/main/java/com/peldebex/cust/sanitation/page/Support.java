/*
 * Placeholder page: getRoot returns a single TextView with fixed text, centered and sized 18 sp,
 * whose layout params fill the parent. It holds nothing else, so onDestroy has no work to do.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Support implements Page {
    private final TextView root;

    public Support(Context ctx, ViewGroup container) {
        root = new TextView(ctx);
        root.setText("暂无!");
        root.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        root.setGravity(Gravity.CENTER);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    @Override
    public void onDestroy() {

    }
}
