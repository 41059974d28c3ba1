/*
 * Caches the arrow icon, name and state texts and radio button of one company row, so an adapter
 * can bind them without repeated lookups.
 */
package com.peldebex.cust.sanitation.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldebex.custom.sanitation.R;

public class CompanyHolder extends RecyclerView.ViewHolder {

    public ImageView ivArrow;
    public TextView tvName;
    public TextView tvState;
    public RadioButton rb;

    public CompanyHolder(View itemView) {
        super(itemView);
        ivArrow = itemView.findViewById(R.id.iv_arrow);
        tvName = itemView.findViewById(R.id.tv_name);
        tvState = itemView.findViewById(R.id.tv_state);
        rb = itemView.findViewById(R.id.rb);
    }

    /**
     * Returns the row layout whose ids the constructor looks up; inflate this one for this holder.
     */
    public static int layout() {
        return R.layout.item_company;
    }
}
