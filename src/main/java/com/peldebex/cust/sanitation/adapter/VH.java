/*
 * Holder for ImageAdapter's items, whose whole item view is a bare ImageView.
 */
package com.peldebex.cust.sanitation.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

class VH extends RecyclerView.ViewHolder {

    ImageView imageView;

    VH(View itemView) {
        super(itemView);
        // The cast fails unless the item view is an ImageView.
        imageView = (ImageView) itemView;
    }
}
