package com.peldebex.cust.sanitation.frags;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldebex.cust.sanitation.activity.DataCenter;
import com.peldebex.cust.sanitation.activity.Emergency;
import com.peldebex.cust.sanitation.activity.Management;
import com.peldebex.cust.sanitation.activity.MyProject;
import com.peldebex.cust.sanitation.activity.RepairManage;
import com.peldebex.cust.sanitation.activity.Vehicles;
import com.peldebex.cust.sanitation.constant.Global;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;

/**
 * Home tab with six tiles that each open an activity. The person and data tiles also require the
 * user to be an admin.
 */
public class Home extends BaseFrag implements View.OnClickListener {
    private View root;
    private ImageView ivCover;
    private LinearLayout llEmergency;
    private LinearLayout llProject;
    private LinearLayout llVehicle;
    private LinearLayout llPerson;
    private LinearLayout llRepair;
    private LinearLayout llData;
    private TextView tvEmergencyCount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated once and kept in root. A later onCreateView returns the same views
        // and listeners without looking them up again.
        if (root == null) {
            root = inflater.inflate(R.layout.frag_home, container, false);
            ivCover = root.findViewById(R.id.iv_cover);
            llEmergency = root.findViewById(R.id.ll_emergency);
            tvEmergencyCount = root.findViewById(R.id.tv_emergency_count);
            llProject = root.findViewById(R.id.ll_project);
            llVehicle = root.findViewById(R.id.ll_vehicle);
            llPerson = root.findViewById(R.id.ll_person);
            llRepair = root.findViewById(R.id.ll_repair);
            llData = root.findViewById(R.id.ll_data);

            // Every tile shares this fragment as its click listener, and onClick tells them apart
            // by view id.
            LinearLayout[] layouts = {llEmergency, llProject, llVehicle, llPerson, llRepair, llData};

            for (LinearLayout layout : layouts) {
                layout.setOnClickListener(this);
            }
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        // Stays null when a non-admin taps a restricted tile or the id matches no case, so no
        // activity is started.
        Class<? extends Activity> clazz = null;
        switch (v.getId()) {
            case R.id.ll_emergency:
                clazz = Emergency.class;
                break;

            case R.id.ll_project:
                clazz = MyProject.class;
                break;

            case R.id.ll_vehicle:
                clazz = Vehicles.class;
                break;

            case R.id.ll_person:
                // For non-admins, break leaves clazz null, so only the toast is shown.
                if (!Global.isAdmin()) {
                    UiUtils.toast(getString(R.string.no_permission));
                    break;
                }
                clazz = Management.class;
                break;

            case R.id.ll_repair:
                clazz = RepairManage.class;
                break;

            case R.id.ll_data:
                if (!Global.isAdmin()) {
                    UiUtils.toast(getString(R.string.no_permission));
                    break;
                }
                clazz = DataCenter.class;
                break;
        }

        if (clazz != null) {
            startActivity(new Intent(getContext(), clazz));
        }
    }
}
