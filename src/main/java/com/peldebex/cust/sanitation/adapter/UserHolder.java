/*
 * Caches the views of one user row, so an adapter binds them without repeated lookups: avatar, a
 * detail block with name, role, phone and vehicle texts, a state icon and a radio button.
 */
package com.peldebex.cust.sanitation.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldebex.custom.sanitation.R;

public class UserHolder extends RecyclerView.ViewHolder {

    public ImageView ivAvatar;
    public LinearLayout llDetail;
    public TextView tvName;
    public TextView tvRole;
    public TextView tvPhone;
    public TextView tvVehicle;
    public ImageView ivState;
    public RadioButton rb;

    public UserHolder(View itemView) {
        super(itemView);
        ivAvatar = itemView.findViewById(R.id.iv_avatar);
        llDetail = itemView.findViewById(R.id.ll_detail);
        tvName = itemView.findViewById(R.id.tv_name);
        tvRole = itemView.findViewById(R.id.tv_role);
        tvPhone = itemView.findViewById(R.id.tv_phone);
        tvVehicle = itemView.findViewById(R.id.tv_vehicle);
        ivState = itemView.findViewById(R.id.iv_state);
        rb = itemView.findViewById(R.id.rb);
    }

    /**
     * Returns the layout holding the ids looked up in the constructor; a holder built on another
     * layout gets null fields.
     */
    public static int layout() {
        return R.layout.item_user;
    }
}
