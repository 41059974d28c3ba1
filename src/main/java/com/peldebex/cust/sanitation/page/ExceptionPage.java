/*
 * A refreshable list page that adds nothing to RefreshRecycler.
 */
package com.peldebex.cust.sanitation.page;

import android.content.Context;
import android.view.ViewGroup;

public class ExceptionPage extends RefreshRecycler {
    public ExceptionPage(Context ctx, ViewGroup container) {
        super(ctx, container);
    }
}
