/*
 * Reserves a strip under each row and paints it light grey, spanning the list's width inside its
 * padding.
 */
package com.peldebex.cust.sanitation.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.peldebex.cust.sanitation.utils.UiUtils;

/**
 * A thin grey line under each row.
 */
public class Decoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    /**
     * On low-density screens 1 dp can round to 0 px, and the max keeps the line at least 1 px
     * high.
     */
    private final int height = Math.max(1, UiUtils.dp2px(1));

    public Decoration() {
        paint.setColor(Color.LTGRAY);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The rectangle covers exactly the strip that getItemOffsets left below the child.
            c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
                    child.getBottom() + height, paint);
        }
    }
}
