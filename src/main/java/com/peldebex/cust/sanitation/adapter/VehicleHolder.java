/*
 * Caches the license, type and driver texts and the radio button of one vehicle row for an adapter
 * to bind.
 */
package com.peldebex.cust.sanitation.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldebex.custom.sanitation.R;

public class VehicleHolder extends RecyclerView.ViewHolder {

    public TextView tvLicense;
    public TextView tvType;
    public TextView tvDriver;
    public RadioButton rb;

    public VehicleHolder(View itemView) {
        super(itemView);
        tvLicense = itemView.findViewById(R.id.tv_license);
        tvType = itemView.findViewById(R.id.tv_type);
        tvDriver = itemView.findViewById(R.id.tv_driver);
        rb = itemView.findViewById(R.id.rb);
    }

    /**
     * Returns the matching row layout, so an adapter can inflate it for this holder.
     */
    public static int layout() {
        return R.layout.item_vehicle;
    }
}
